package com.lorsara.afile;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Info page opened from the login screen. Skeleton for now.
 */
public class RouterInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
