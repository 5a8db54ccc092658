package com.lorsara.cloud;

import android.os.Bundle;

/**
 * Storage tab. Skeleton: holds only what its callers use.
 */
public class RouterMainActivity extends BaseActivity {

	private static String meshname = "";

	/** Name of the chosen mesh node ("" for none). */
	public static void setmeshname(String name) {
		meshname = name;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
