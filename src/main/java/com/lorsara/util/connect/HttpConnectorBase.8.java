package com.lorsara.util.connect;
import android.os.Handler;
import android.os.Message;

import com.lorsara.util.LOG;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

abstract public class HttpConnectorBase
					implements HttpConnectHandler, LoginErrorHandler {
	
	static boolean DEBUG;
	static boolean DEBUG_RX;
	static boolean DEBUG_TX;
	
	private static HashMap<String, HttpConnectorBase> registrationMap
										= new HashMap<String, HttpConnectorBase>();
	
	private static Handler mProcHandler = null;
	private static Thread mHandlerThread = null;
	private static boolean workOn = false;

	private static PJTunnelCenter mTunnelCenter;
	private static HttpEvent currentProcEvent = null;
	private static Handler procEventCallback = null;
	private static ArrayList<HttpEvent> procEventQueue
										= new ArrayList<HttpEvent>();
	private static ArrayList<String> mEventLog = new ArrayList<String>();
	
	private static HashMap<HttpEvent, Thread> mCheckAliveTasks
											= new HashMap<HttpEvent, Thread>();
	
	private static boolean allrejected = false;
	
	/**
	 * Runs one event to completion on the calling thread and returns its resultOk. It returns
	 * false right away when stopped, when the device is not alive, or on cancel without pause.
	 * Every path past the workOn check adds one entry to mEventLog.
	 */
	private static boolean handleHttpEvent(HttpEvent evt) {
		String log, tmp, msg;
		HttpConnectHandler hdlr;
		
		if (!workOn) {
			return false;
		}
		
		if (DEBUG) LOG.d("HttpConnectorBase", "handle http event: "
							+(evt.handler==null?"null":evt.handler.getDeviceId()));
		log = "start "+evt.tag+" at "+(new Date(System.currentTimeMillis()));
		
		// Once taken off the queue, the event is no longer seen by the queue scan in
		// cancelAllProcs.
		synchronized (procEventQueue) { procEventQueue.remove(evt); }
		hdlr = evt.handler;
		
		// This loop only runs again for a paused event. The pause resets its result flags and the
		// whole prepare/send cycle is redone.
		while (workOn) {
			if (evt.isPaused()) {
				tmp = "paused event "+evt.tag+" for "
						+(hdlr!=null?hdlr.getDeviceId():"(unknown)");
				log += "\n"+tmp;
				if (DEBUG) LOG.i("HttpConnectorBase", tmp);
				
				// clear result state
				evt.procOnPaused();
				evt.alldone = false;
				evt.resultOk = false;
				evt.cancelled = false;
			}
			
			if (hdlr != null && !hdlr.isDeviceAlive()) {
				tmp = "handle HTTP event: "+evt.tag+" for "+hdlr.getDeviceId()
								+" but not alive!";
				log += "\n"+tmp;
				if (DEBUG) LOG.e("HttpConnectorBase", tmp);
				mEventLog.add(log);
				return false;
			}
			
			// Cancelled while paused is treated as an interrupted wait. It falls through to the
			// pause check and runs again instead of ending.
			if (evt.isCancelled()) {
				// aborted without own pause
				if (!evt.isPaused()) {
					tmp = "HTTP event "+evt.tag+"is canceled";
					if (DEBUG) LOG.d("HttpConnectorBase", tmp);
					
					log += "\n"+tmp;
					evt.procOnCancelled();
					mEventLog.add(log);
					return false;
				}
				
				// pending wait interrupted
			}
			else {
				try {
					// prepare
					tmp = "HTTP event "+evt.tag
							+(hdlr==null?"":(" for "+hdlr.getDeviceTag()));
					if (DEBUG) LOG.d("HttpConnectorBase", tmp);
					log += "\n"+tmp;
					
					if (DEBUG_TX) {
						msg = "request: "+(evt.request==null
												? "(null)" : ("\n"+evt.request));
						LOG.d("HttpConnectorBase", msg);
						log += "\n"+msg;
					}
					
					// After setAllRejected(true), prepare is skipped and the retry loop below does
					// not start.
					if (!allrejected) {
						tmp = "HTTP event "+evt.tag
							+(hdlr==null?"":(" for "+hdlr.getDeviceTag()
												+" prepare now..."));
						if (DEBUG) LOG.d("HttpConnectorBase", tmp);
						log += "\n"+tmp;
						
						evt.prepare();
					}
					
					// begin process
					if (!evt.alldone)
						evt.resultOk = false;
					
					int tries = 0;
					while (workOn &&
							(hdlr==null || hdlr.isDeviceAlive()) &&
							!allrejected &&
							!evt.isCancelled() && !evt.alldone) {
						if (hdlr == null) {
							if (evt.tryTime > 1) {
								tmp = "HTTP event "+evt.tag
										+" has no HTTP handler, op aborted.";
								if (DEBUG) LOG.w("HttpConnectorBase", tmp);
								log += "\n"+tmp;
							}
							break;
						}
						
						tmp = "HTTP event "+evt.tag+" for "+hdlr.getDeviceTag()
								+" ("+tries+") ...";
						if (DEBUG) LOG.d("HttpConnectorBase", tmp);
						log += "\n"+tmp;
						
						if (!TransferAgent.withFakeResults) {
							msg = hdlr.getHostUrls().getApiUrl();
							if (msg == null || msg.length() == 0) {
								// With tryTime <= 1 a missing host ends the event at once.
								// Otherwise it waits 300 ms per try, so tryTime 3 gives at most 3
								// waits, about 900 ms.
								if (evt.tryTime <= 1)
									break;
								
								tmp = "HTTP event "+evt.tag+" for "+hdlr.getDeviceTag()
										+" ("+tries+") has no agent/host, retry later...";
								if (DEBUG) LOG.w("HttpConnectorBase", tmp);
								log += "\n"+tmp;
								tries++;
								
								try{ Thread.sleep(300); }
								catch (Exception ex) {
									if (DEBUG) LOG.printStackTrace("HttpConnectorBase", ex);
									log += "\n"+ex.toString();
									break;
								}
								if (tries >= evt.tryTime)
									break;
								continue;
							}
							tmp = "HTTP event "+evt.tag+" for "+hdlr.getDeviceTag()
												+" ("+tries+") host: "+msg;
							if (DEBUG) LOG.d("HttpConnectorBase", tmp);
							log += "\n"+tmp;
						}
						
						// CheckAlive is sent as a Login request
						if (evt.tag.equals("CheckAlive")) {
							tmp = "Login";
						}
						else tmp = evt.tag;
						
						// request and response handling
						try {
							if (hdlr.sendHttpRequest(evt.requestType, tmp, evt.path,
											evt.request, evt.sockTimeout, evt.connTimeout,
											evt.waittimeout)) {
								
								// block until response
								hdlr.waitForHttpResponse(tmp);
							}
							else {
								if (DEBUG) log += "\nHTTP event "+evt.tag
									+" for "+hdlr.getDeviceTag()+" HTTP request failed!";
							}
							// The request is stopped after both a successful wait and a failed
							// send.
							hdlr.stopHttpRequest(tmp);
						} catch (Exception ex) {
							if (DEBUG) LOG.printStackTrace("HttpConnectorBase", ex);
							log += "\n"+ex.toString();
						}
						
						// the highest priority
						if (!workOn)
							break;
						if (!hdlr.isDeviceAlive())
							break;
						if (allrejected)
							break;
						if (evt.isCancelled())
							break;
						
						// response
						tmp = hdlr.getHttpResult(tmp);
						msg = "HTTP event "+evt.tag+" for "
								+hdlr.getDeviceTag()+" result: "+tmp;
						if (DEBUG) LOG.d("HttpConnectorBase", msg);
						log += "\n"+msg;
						
						if (DEBUG_RX) {
							msg = hdlr.getHttpResponseData();
							msg = "HTTP event "+evt.tag+" response: "
									+(msg==null?"(null)":("\n"+msg));
							LOG.d("HttpConnectorBase", msg);
							log += "\n"+msg;
						}
						
						// Only an exact "OK" is success. Any result containing "ERROR" stops the
						// retries without success.
						if (tmp.equals("OK")) {
							evt.resultOk = true;
							break;
						}
						if (tmp.contains("ERROR")) {
							break;
						}
						
						// onLoginError gets one chance to recover. If the login error is still
						// present afterwards, retrying stops.
						if (evt.errorHandler != null) {
							if (evt.errorHandler.isLoginError(true)) {
								if (DEBUG) log += "\nHTTP event "
										+evt.tag+" onLoginError";
								evt.errorHandler.onLoginError(evt, false);
							}
							
							if (!workOn)
								break;
							if (!hdlr.isDeviceAlive())
								break;
							if (evt.isCancelled())
								break;
							
							if (evt.errorHandler.isLoginError(false))
								break;
						}
						
						// response with error
						if (evt.tryTime < 1)
							break;
						if (DEBUG) log += "\nHTTP event "+evt.tag
										+" going retry ("+tries+")";
						tries++;

						if (tries >= evt.tryTime)
							break;
					} // while (tries)
				} catch (Exception ex) {
					if (DEBUG) LOG.printStackTrace("HttpConnectorBase", ex);
					log += "\n"+ex.toString();
				}
			}
			
			if (!evt.isPaused())
				break;
		}
		
		// send back last state
		boolean paused = evt.isPaused();
		boolean cancelled = evt.isCancelled();
		// do/while(false) lets each early break jump to the final summary log.
		do {
			if ((hdlr != null && !hdlr.isDeviceAlive()) ||
				(cancelled && !paused) ||
				!workOn) {
				// skip event callback
				// but not skip event cancel
				if (cancelled && !paused)
					evt.procOnCancelled();
				break;
			}
			
			try {
				log += "\nHTTP event "+evt.tag+" post()...";
				
				Object result = evt.post();
				boolean rooted = evt.rooted;
				if (!rooted) {
					// A non-rooted event whose handler is no longer the current procEventCallback
					// gets its result dropped rather than delivered.
					if (evt.callback.get() != procEventCallback
								|| procEventCallback == null) {
						evt.switched = true; // miss the callback
					}
				}
				
				// Checked again because post() may have taken time.
				if ((hdlr != null && !hdlr.isDeviceAlive()) ||
					(cancelled && !paused) ||
					!workOn) {
					if (cancelled && !paused)
						evt.procOnCancelled();
				}
				else if (evt.switched) {
					msg = "HTTP event "+evt.tag
							+(hdlr==null?"":(" for "+hdlr.getDeviceTag()))
							+" cannot send back message: "+evt.callbackId;
					if (DEBUG) LOG.i("HttpConnectorBase", msg);
					log += "\n"+msg;
				}
				else if (evt.callback != null) {
					msg = "HTTP event "+evt.tag
							+(hdlr==null?"":(" for "+hdlr.getDeviceTag()))
							+" sends back message: "+evt.callbackId;
					if (DEBUG) LOG.d("HttpConnectorBase", msg);
					log += "\n"+msg;
					
					final Message mesgObj = new Message();
					mesgObj.what = evt.callbackId;
					mesgObj.obj = result;

					Handler target = evt.callback.get();
					// If get() returns null, the result is dropped without an error log.
					if (target != null && !target.sendMessage(mesgObj)) {
						msg = "ERROR send message for "+evt.tag
								+(hdlr==null?"":(" for "+hdlr.getDeviceTag()))
								+" failed!";
						LOG.e("HttpConnectorBase", msg);
						log += "\n"+msg;
					}
				}
			} catch (Exception ex) {
				if (DEBUG) LOG.printStackTrace("HttpConnectorBase", ex);
				log += "\n"+ex.toString();
				
				try {
					if ((hdlr != null && !hdlr.isDeviceAlive()) ||
						(cancelled && !paused) ||
						!workOn) {
						if (cancelled && !paused)
							evt.procOnCancelled();
					}
					else if (evt.switched) {
						msg = "HTTP event "+evt.tag
								+(hdlr==null?"":(" for "+hdlr.getDeviceTag()))
								+" cannot send back exception message: "
								+evt.callbackId;
						if (DEBUG) LOG.i("HttpConnectorBase", msg);
						log += "\n"+msg;
					}
					else if (evt.callback != null) {
						msg = "HTTP event "+evt.tag
								+(hdlr==null?"":(" for "+hdlr.getDeviceTag()))
								+" sends exception message: "
								+evt.callbackId;
						if (DEBUG) LOG.d("HttpConnectorBase", msg);
						log += "\n"+msg;
						
						final Message mesgObj = new Message();
						mesgObj.what = evt.callbackId;
						// A null obj tells the receiver that post() threw.
						mesgObj.obj = null;

						Handler target = evt.callback.get();
						if (target != null && !target.sendMessage(mesgObj)) {
							msg = "ERROR send exception message for "+evt.tag
									+(hdlr==null?"":(" for "+hdlr.getDeviceTag()))
									+" failed!";
							LOG.e("HttpConnectorBase", msg);
							log += "\n"+msg;
						}
					}
				} catch (Exception e) {
					if (DEBUG) LOG.printStackTrace("HttpConnectorBase", e);
					log += "\n"+ex.toString();
				}
			}
		} while (false);
		
		msg = (cancelled&&!paused)? ("HTTP event "+evt.tag
										+(hdlr==null?"":(" for "+hdlr.getDeviceTag()))
										+(workOn?" canceled":" quited"))
									:("HTTP event: "+evt.tag
										+(hdlr==null?"":(" for "+hdlr.getDeviceTag()))
										+(evt.resultOk?" done.":" failed."));
		if (DEBUG) LOG.d("HttpConnectorBase", msg);
		log += "\n"+msg;
		mEventLog.add(log);
		
		/* clear old log */ {
			if (mEventLog.size() > 100000+1000) {
				// Trims back below the limit. For example, size 101001 gives delsize 2001, which
				// leaves 99000 entries.
				int delsize = mEventLog.size() - 100000 + 1000;
				boolean debug = DEBUG;

				if (debug)
					LOG.d("HttpConnectorBase", "delete "+delsize+" old log messages...");
				
				for (int i=0 ; i<delsize; i++) {
					mEventLog.remove(0);
				}
			}
		}
		
		return evt.resultOk;
	}
	
	/**
	 * Queues evt for the proc thread. It needs mHandlerThread set first. It polls every 100 ms
	 * until mProcHandler exists and gives up if work stops or evt is cancelled meanwhile.
	 */
	protected static boolean requestProc(final HttpEvent evt) {
		Message msg = null;

		// check proc thread started
		if (mHandlerThread == null) {
			LOG.e("HttpConnectorBase", "request HTTP event before init!");
			return false;
		}

		// new the message object
		msg = new Message();
		msg.what = 0;
		msg.obj = evt;
		
		// wait for current loop to be ready
		while (mProcHandler == null) {
			LOG.i("HttpConnectorBase", "wait for handler ready...");
			try{ Thread.sleep(100); }
			catch (Exception e) {
				LOG.printStackTrace("HttpConnectorBase", e);
				return false;
			}
			
			if (!workOn)
				return false;
			if (evt.isCancelled())
				return false;
		}
		
		// connector must still be registered
		if (evt.handler != null) {
			String deviceId = evt.handler.getDeviceId();
			
			HttpConnectorBase ins;
			synchronized (registrationMap) {
				ins = registrationMap.get(deviceId);
			}
			if (ins == null) {
				LOG.e("HttpConnectorBase", "ERROR connector "+evt.handler.getDeviceTag()
											+" is unregistered!");
				return false;
			}
		}
		
		synchronized (procEventQueue) {
			Handler uiProcHandler = (evt.callback==null)? null
								: evt.callback.get();
			// A non-rooted event with a live handler makes that handler the current callback.
			// Pending events of the previous handler will then be marked switched.
			if (!evt.rooted && uiProcHandler != null
								&& procEventCallback != uiProcHandler) {
				if (DEBUG)
					LOG.d("HttpConnectorBase", "set up proc event callback...");
				procEventCallback = uiProcHandler;
			}

			procEventQueue.add(evt);
		}
		// If the send fails, the event is taken back off the queue so the queue holds only events
		// with a pending message.
		if (!mProcHandler.sendMessage(msg)) {
			LOG.e("HttpConnectorBase", "ERROR in proc send message "+evt.tag);
			synchronized (procEventQueue) {
				procEventQueue.remove(evt);
			}
			return false;
		}

		return true;
	}
	
	/**
	 * Does nothing if the value is unchanged. Rejecting cancels check-alive tasks, tunnel device
	 * checks and the current event. Clearing the flag cancels nothing.
	 */
	protected static void setAllRejected(boolean reject) {
		if (allrejected == reject)
			return;
		allrejected = reject;
		
		if (reject) {
			synchronized (mCheckAliveTasks) {
				for (HttpEvent event : mCheckAliveTasks.keySet()) {
					event.cancelled = true;
					if (event.handler != null) {
						event.handler.cancelHttpRequest(null);
					}
				}
			}
			if (mTunnelCenter != null)
				mTunnelCenter.cancelDeviceChecks();
			
			if (currentProcEvent != null) {
				currentProcEvent.cancelled = true;
				if (currentProcEvent.handler != null) {
					currentProcEvent.handler.cancelHttpRequest(null);
				}
			}
		}
	}
	
	/**
	 * Only works for the current callback handler. Queued events must match both handler and
	 * msgId. The current event matches on handler alone.
	 */
	private static void cancelAllProcs(Handler target, int msgId) {
		if (target == null) {
			if (DEBUG) LOG.w("HttpConnectorBase", "cannot cancel procs without handler.");
			return;
		}
		if (target != procEventCallback) {
			if (DEBUG) LOG.w("HttpConnectorBase", "cannot cancel procs out of current handler.");
			return;
		}
		if (mHandlerThread == null) {
			if (DEBUG) LOG.w("HttpConnectorBase", "cancel all procs without proc thread.");
			return;
		}
		
		// Matches are collected under the lock, and cancelHttpRequest is called after the lock is
		// released.
		ArrayList<HttpEvent> cancels = new ArrayList<HttpEvent>();
		synchronized (procEventQueue) {
			for (HttpEvent event : procEventQueue) {
				if (event.callback != null
						&& event.callback.get() == target
						&& event.callbackId == msgId) {
					cancels.add(event);
				}
			}
		}
		for (HttpEvent event : cancels) {
			event.cancelled = true;
			if (event.handler != null) {
				event.handler.cancelHttpRequest(null);
			}
		}
		if (currentProcEvent != null
				&& currentProcEvent.callback != null
				&& currentProcEvent.callback.get() == target
				&& !currentProcEvent.cancelled) {
			currentProcEvent.cancelled = true;
			if (currentProcEvent.handler != null) {
				currentProcEvent.handler.cancelHttpRequest(null);
			}
		}
		
		// With the callback cleared, non-rooted events still in flight are marked switched and
		// deliver nothing.
		procEventCallback = null;
	}
}
