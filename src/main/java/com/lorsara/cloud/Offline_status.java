/*
 * Shows the offline status screen by setting its layout after BaseActivity's setup.
 */
package com.lorsara.cloud;

import android.os.Bundle;

public class Offline_status  extends BaseActivity{
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    	 super.onCreate(savedInstanceState);
	    	 setContentView(R.layout.offline_status);
	 } 
}
