/*
 * Keeps one daemon Timer that calls TunnelUtil.stopAllTunnel for uid ten minutes after the latest
 * start. The task then replaces the timer so it runs once. A cancelled Timer cannot schedule
 * again, so start, stop and the task each install a fresh one.
 */
package com.lorsara.cloud.tunnel;

import com.lorsara.util.SenaoUtilities;

import java.util.Timer;
import java.util.TimerTask;

public class TunnelTimer extends Timer {

	static long time;
	static Timer timer = new Timer(true);
	static long deltaTime = 30000;
	
	public static synchronized void start()
	{
		SenaoUtilities.LOG.e("TunnelTimer", "start");
		timer.cancel();
		timer = new Timer(true);
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				SenaoUtilities.LOG.e("TunnelTimer", "stopTunnel");
				TunnelUtil.stopAllTunnel(TunnelUtil.uid);
				synchronized (TunnelTimer.class) {
					timer.cancel();
					timer = new Timer(true);
				}
			}
		}, 10*60*1000, 10*60*1000);
	}
	
	public static synchronized void stop()
	{
		timer.cancel();
		timer = new Timer(true);
		timer.purge();
		SenaoUtilities.LOG.e("TunnelTimer", "stop");
	}
	
	public static void restart()
	{
		// time starts at 0, so the first call rearms the timer. Later calls rearm only after 30 s;
		// for example, a call 10 s after the last rearm is skipped.
		if ( (time + deltaTime) < System.currentTimeMillis())
		{
			start();
			time = System.currentTimeMillis();
		}
	}
}
