/*
 * ActivityGroup that hosts DocumentActivity inside itself: it starts the activity through the
 * local activity manager and shows that window's decor view as its own content. The static group
 * field exposes the latest instance, and replaceView swaps the whole content view.
 */
package com.lorsara.cloud;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class StorageGroup extends ActivityGroup {
    private ArrayList<View> history;
    public static StorageGroup group;

    FrameLayout mContent;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        history = new ArrayList<View>();
        group = this;

        Intent intent = new Intent(StorageGroup.this, DocumentActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // "CitiesActivity" is the key the local activity manager files this embedded activity
        // under.
        View view = getLocalActivityManager().startActivity(
                "CitiesActivity", intent).getDecorView();

        replaceView(view);
    }

    public void replaceView(View v) {
        setContentView(v);
    }

}
