/*
 * Shows the guest router layout when Config.mode is 1 and Config.user_mode == "guest", otherwise
 * the offline router layout; the empty onBackPressed makes the back key do nothing.
 */
package com.lorsara.cloud;

import android.os.Bundle;

import com.lorsara.settings.Config;

public class Offline_router extends BaseActivity{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 if( (Config.mode == 1) && (Config.user_mode == "guest")){
			 setContentView(R.layout.router_guest);
		 }else{
			 setContentView(R.layout.offline_router);
		 }
    }
	
	@Override
	public void onBackPressed() {
		
	}

}
