package com.lorsara;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Tabs as on a device: Robolectric's own shadows of TabActivity and TabHost keep a detached
 * TabHost and start no tab. With these the platform's TabActivity and TabHost run, and each tab's
 * activity is started and shown inside the tab host; as a device's LocalActivityManager does (single
 * mode), only the tab shown is resumed, once the tabs are, and the one it replaces is paused. Use them with
 * {@code @Config(shadows = {RealTabs.Group.class, RealTabs.Tabs.class, RealTabs.Host.class,
 * RealTabs.Spec.class, RealTabs.Children.class})}; TabsActivity.getCurrentActivity() is the tab shown.
 * Group and Children also host the activities of other ActivityGroups (StorageGroup).
 */
public class RealTabs {
    @Implements(ActivityGroup.class)
    public static class Group extends ShadowActivity {
    }

    @Implements(TabActivity.class)
    public static class Tabs extends Group {
    }

    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }

    /**
     * As the platform's: an id started again with another intent, or with FLAG_ACTIVITY_CLEAR_TOP,
     * has its activity destroyed and a new one started; the group is each activity's parent.
     */
    @Implements(LocalActivityManager.class)
    public static class Children {
        @RealObject
        private LocalActivityManager real;
        private final Map<String, ActivityController<? extends Activity>> started = new HashMap<>();
        private ActivityController<? extends Activity> current;
        private boolean resumed;

        @Implementation
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            ActivityController<? extends Activity> tab = started.get(id);
            if (tab != null && (!tab.get().getIntent().filterEquals(intent) || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)) {
                if (tab == current && resumed) {
                    tab.pause();
                }
                tab.stop().destroy();
                current = tab == current ? null : current;
                tab = null;
            }
            if (tab == null) {
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                tab = Robolectric.buildActivity(cls, intent);
                shadowOf(tab.get()).setParent(ReflectionHelpers.<Activity>getField(real, "mParent"));
                started.put(id, tab.create().start().postCreate(null));
            }
            if (resumed && tab != current) {
                if (current != null) {
                    current.pause();
                }
                tab.resume();
            }
            current = tab;
            return tab.get().getWindow();
        }

        @Implementation
        protected void dispatchResume() {
            resumed = true;
            if (current != null) {
                current.resume();
            }
        }

        @Implementation
        protected void dispatchPause(boolean finishing) {
            if (resumed && current != null) {
                current.pause();
            }
            resumed = false;
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return current == null ? null : current.get();
        }
    }
}
