/*
 * Runs a background service that checks the device every five minutes by sending a CheckAlive
 * request through TransferAgent and counting how many checks succeed or fail. onCreate builds the
 * Timer before scheduling a PollingTask on it. The task runs on the Timer's own thread, and
 * onDestroy cancels the Timer to stop polling.
 */
package com.lorsara.cloud;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.lorsara.http.TransferAgent;
import com.lorsara.settings.Config;

import java.util.Timer;
import java.util.TimerTask;

public class Polling_service extends Service{
	
    private static String TAG = "Polling_service" ;
    private static final boolean DEBUG = Config.DEBUG ;
    private Timer timer;
    private Context ctx;
    /**
     * Counters updated by PollingTask: each run adds one to totalCount, then one to either OKCount
     * or errorCount depending on the reply.
     */
    int totalCount = 0;
	int OKCount = 0;
	int errorCount = 0;

	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onCreate() {
		if ( DEBUG )
			Log.i( TAG , "onCreate()" ) ;
		
		// The Timer must exist before startService is called, because startService schedules
		// nothing when timer is null.
		timer = new Timer();
		startService();
		ctx = this;
		super.onCreate();
	}
	
	// Checks the device every five minutes
	private void startService() {
        if ( timer != null )
            timer.scheduleAtFixedRate(
                                        new PollingTask(),0, 300000);
    }
	
	 private class PollingTask extends TimerTask {
		 int count = 0;
    	 public void run() {
    		 // one API call at a time: the tabs may be loading meanwhile
    		 synchronized (TransferAgent.class) {
    			 TransferAgent.sendRequest( Config.apiIP , "CheckAlive" , null ) ;
    			 TransferAgent.waitToResponse();
    		 }
    		 totalCount++;
    		 if ( TransferAgent.mCheckAliveResult.equals("OK"))
		 	 {          	      
		    	 OKCount++;
	    		 // Reset to ERROR after a success, so a stale OK is not counted again if the next
	    		 // reply does not set the field.
	    		 TransferAgent.mCheckAliveResult="ERROR";
	    		 count=0;
	    		 if ( DEBUG )
	    			 	Log.i(TAG, "CheckAlife is ok")  ;     			
		    	 
		    }else {		
		    	errorCount++;
          	  	if ( DEBUG )
     	  		Log.i(TAG, "CheckAlife is error")  ;    	  	  	  	
		    }
    		 
    	 }
    	 
         
     }
	 
	 public void onStart(Intent intent, int startId){
    	if ( DEBUG )
    		Log.i( TAG , "onStart()" ) ;
        super.onStart(intent, startId);       
     }

     public void onDestroy(){
    	if ( DEBUG )
    		Log.i( TAG , "onDestroy()" ) ;
        super.onDestroy();
        timer.cancel();
     }

}
