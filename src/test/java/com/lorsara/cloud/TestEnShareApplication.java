package com.lorsara.cloud;

import com.bumptech.glide.request.target.ViewTarget;

import org.robolectric.util.ReflectionHelpers;

/**
 * The app's Application for tests: Robolectric creates a new one for every test in the same JVM,
 * while Glide accepts its view tag id only once per process, so that is cleared first.
 */
public class TestEnShareApplication extends EnShareApplication {
    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(ViewTarget.class, "tagId", null);
        ReflectionHelpers.setStaticField(ViewTarget.class, "isTagUsedAtLeastOnce", false);
        super.onCreate();
    }
}
