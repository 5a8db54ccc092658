/*
 * Shows the offline document screen by setting its layout after BaseActivity's setup.
 */
package com.lorsara.cloud;

import android.os.Bundle;

public class Offline_document extends BaseActivity{
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    	 super.onCreate(savedInstanceState);
	    	 setContentView(R.layout.offline_document);
	 } 
}
