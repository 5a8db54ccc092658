package com.lorsara.util.connect;

import android.os.Handler;

import java.lang.ref.WeakReference;

public abstract class HttpConnectorBase implements HttpConnectHandler, LoginErrorHandler {

	/**
	 * Shared by all events. While this is false, isCancelled() returns true for every event,
	 * whatever its own flag says.
	 */
	private static boolean workOn = false;

    /**
     * Holds one request's parameters together with its mutable progress flags.
     */
    protected static class HttpEvent {
        public final boolean rooted;
        public final String path;
        public final String request;
        public final String requestType;
        public final String tag;
        public final Object key;
        public final LoginErrorHandler errorHandler;
        public final HttpConnectHandler handler;

        public final WeakReference<Handler> callback;
        public final int callbackId;

        public boolean switched;
        public boolean paused;
        public boolean resultOk;
        public boolean alldone;
        public boolean cancelled;

        public final int tryTime;
        public final int waittimeout;
        public final int sockTimeout;
        public final int connTimeout;

        /**
         * Unlike the other request fields, extra can still be changed after construction.
         */
        public String extra;

        public final boolean isCancelled() {
            // An event counts as cancelled if the shared switch is off or it was cancelled itself.
            return !workOn || cancelled;
        }

        public final boolean isPaused() {
            return paused;
        }

        public void procOnCancelled() {}

        /**
         * Clears the pause by default; overrides decide what else resuming needs.
         */
        public void procOnPaused() { paused = false; }

        public Object post() {
            return null;
        }

        public void prepare() {}

        // The boolean flag selects three tries instead of one.
        public HttpEvent(final String tag, final String path, final String requestUrl, final boolean rooted
                , final Handler callback, final int callbackId, final LoginErrorHandler errorHandler, final HttpConnectHandler handler, final Object key)
        {
            // Passes -1 for the wait, socket and connect timeouts, with no extra and no request
            // type.
            this(null, tag, path, requestUrl, callback, callbackId, errorHandler, handler, key, null, rooted ? 3 : 1, -1, -1, -1, false);
        }

        public HttpEvent(final String tag, final String path, final String requestUrl, final Handler callback, final int callbackId
                , final LoginErrorHandler errorHandler, final HttpConnectHandler handler, final Object key,
                         final int tryTime, final int sockTimeout, final int connTimeout)
        {
            this(null, tag, path, requestUrl, callback, callbackId, errorHandler, handler, key, null, tryTime, sockTimeout, connTimeout, -1, false);
        }

        public HttpEvent(final String tag, final String path, final String requestUrl, final Handler callback, final int callbackId
                , final LoginErrorHandler errorHandler, final HttpConnectHandler handler, final Object key,
                         final int tryTime, final int sockTimeout, final int connTimeout, final int waittimeout)
        {
            // Timeouts and try count are given here; extra stays null and rooted ends up false.
            this(null, tag, path, requestUrl, callback, callbackId, errorHandler, handler, key, null, tryTime, sockTimeout, connTimeout, waittimeout, false);
        }

        public HttpEvent(final String requestType, final String tag, final String path, final String request, final boolean rooted
                , final Handler callback, final int callbackId, final LoginErrorHandler errorHandler, final HttpConnectHandler handler, final Object key)
        {
            this(requestType, tag, path, request, callback, callbackId, errorHandler, handler, key, null, rooted ? 3 : 1, -1, -1, -1, false);
        }

        public HttpEvent(final String tag, final String path, final String requestUrl, final boolean rooted
                , final Handler callback, final int callbackId, final LoginErrorHandler errorHandler, final HttpConnectHandler handler, final Object key
                , final String extra)
        {
            this(null, tag, path, requestUrl, callback, callbackId, errorHandler, handler, key, extra, rooted ? 3 : 1, -1, -1, -1, false);
        }

        public HttpEvent(final String requestType, final String tag, final String path, final String request
                , final Handler callback, final int callbackId, final LoginErrorHandler errorHandler, final HttpConnectHandler handler, final Object key
                , final String extra, final int tryTime, final int sockTimeout, final int connTimeout, final int waittimeout, final boolean autoSetCallAPI)
        {
            // Held weakly so a pending event does not keep the Handler alive; callback.get() may
            // return null once it is collected.
            this.callback = new WeakReference<>(callback);
            this.callbackId = callbackId;

            this.switched = false;
            this.paused = false;
            this.resultOk = false;
            this.alldone = false;
            this.cancelled = false;

            this.tag = tag;
            this.path = path;
            this.request = request;
            this.requestType = requestType;
            this.tryTime = tryTime;

            this.errorHandler = errorHandler;
            this.handler = handler;
            this.key = key;
            this.extra = extra;

            this.waittimeout = waittimeout;

            this.sockTimeout = sockTimeout;
            this.connTimeout = connTimeout;
            // rooted is taken from autoSetCallAPI, not from any rooted argument. Every shorter
            // constructor passes false here, so their rooted argument only picks the try count.
            this.rooted = autoSetCallAPI;
        }
    }

    public static final class SimpleResult {
        public final boolean ok;
        public final Object key;
        public SimpleResult(final Object key, final boolean ok) {
            this.key = key;
            this.ok = ok;
        }
    }

    /**
     * Carries a result value back together with the key of the request that produced it.
     */
    public static final class PairedResult {
        public final Object key, value;
        public PairedResult(final Object key, final Object value) {
            this.key = key;
            this.value = value;
        }
    }
}
