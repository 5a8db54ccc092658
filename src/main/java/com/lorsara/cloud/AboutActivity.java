package com.lorsara.cloud;

import android.os.Bundle;

/**
 * About tab. Skeleton for now.
 */
public class AboutActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
