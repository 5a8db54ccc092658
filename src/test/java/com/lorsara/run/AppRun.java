package com.lorsara.run;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsara.RealTabs;
import com.lorsara.RouterFixture;
import com.lorsara.cloud.EnShareApplication;
import com.lorsara.settings.Config;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric: it launches the launcher activity named in the
 * manifest, follows every activity the app starts into its screen, and prints what each screen
 * shows. Steps come from -Dsteps="step;step;...":
 * <pre>
 *   wait:MS        let the main looper, the app's timers and its threads run for MS ms
 *   click:ID       click the view with id name ID on the current screen (or its dialog)
 *   text:ID=VALUE  type VALUE into the view with id name ID
 *   back           press Back
 *   show           print the current screen
 * </pre>
 * Settings: -Ddiscovery=HOST:PORT points the UDP discovery (default 127.0.0.1:10001, this machine);
 * the phone is on that router's Wi-Fi (its DHCP gateway is HOST). -Dfirmware=URL is where the
 * firmware check asks (default: nowhere). Tabs run their tab activities (RealTabs).
 */
public class AppRun {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Session.class);
        for (Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @org.robolectric.annotation.Config(application = EnShareApplication.class, shadows = {RealTabs.Group.class,
            RealTabs.Tabs.class, RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Children.class})
    public static class Session {
        private final List<Activity> stack = new ArrayList<>();
        private Application app;
        private Dialog shownDialog;
        private CharSequence shownToast;

        @Test
        public void run() throws Exception {
            String[] discovery = System.getProperty("discovery", "127.0.0.1:10001").split(":");
            Config.discovery_ip = discovery[0];
            Config.discovery_port = Integer.parseInt(discovery[1]);
            Config.firmware_url = System.getProperty("firmware", "");
            RouterFixture.gateway(discovery[0]);
            app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            System.out.println("== launch " + launch.getComponent().getClassName());
            open(launch);
            for (String step : System.getProperty("steps", "wait:3000").split(";")) {
                step = step.trim();
                if (step.isEmpty()) continue;
                System.out.println("== " + step);
                if (step.startsWith("wait:")) {
                    run(Long.parseLong(step.substring(5)));
                } else if (step.startsWith("click:")) {
                    find(step.substring(6)).performClick();
                } else if (step.startsWith("text:")) {
                    String[] kv = step.substring(5).split("=", 2);
                    ((TextView) find(kv[0])).setText(kv[1]);
                } else if (step.equals("back")) {
                    current().onBackPressed();
                } else if (!step.equals("show")) {
                    throw new IllegalArgumentException("unknown step " + step);
                }
                settle();
            }
        }

        private Activity current() {
            while (!stack.isEmpty() && stack.get(stack.size() - 1).isFinishing()) {
                stack.remove(stack.size() - 1);
            }
            if (stack.isEmpty()) throw new IllegalStateException("no screen left");
            return stack.get(stack.size() - 1);
        }

        private void open(Intent intent) throws Exception {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (Service.class.isAssignableFrom(cls)) {
                System.out.println("== service " + cls.getName());
                Robolectric.buildService(cls.asSubclass(Service.class), intent).create().startCommand(0, 1);
                return;
            }
            Activity a = Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().get();
            stack.add(a);
            print(a);
        }

        private void run(long ms) throws InterruptedException {
            for (long t = 0; t < ms; t += 50) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
        }

        /** Follows what the app started, then prints the screen, its dialog and its toast. */
        private void settle() throws Exception {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowApplication shadowApp = shadowOf(app);
            Intent next;
            boolean opened = false;
            while ((next = shadowApp.getNextStartedActivity()) != null
                    || (next = shadowApp.getNextStartedService()) != null) {
                if (next.getComponent() == null) {
                    System.out.println("== intent to another app: " + next);
                    continue;
                }
                open(next);
                opened = true;
            }
            if (!opened) print(current());
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing() && d != shownDialog) {
                shownDialog = d;
                System.out.println("-- dialog");
                dump(d.getWindow().getDecorView(), 1);
            }
            CharSequence toast = ShadowToast.getTextOfLatestToast();
            if (toast != null && toast != shownToast) {
                shownToast = toast;
                System.out.println("-- toast: " + toast);
            }
        }

        private View find(String idName) {
            int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
            Dialog d = ShadowDialog.getLatestDialog();
            View v = d != null && d.isShowing() ? d.findViewById(id) : null;
            if (v == null) v = current().getWindow().getDecorView().findViewById(id);
            if (v == null && current() instanceof ActivityGroup && ((ActivityGroup) current()).getCurrentActivity() != null) {
                v = ((ActivityGroup) current()).getCurrentActivity().findViewById(id); // the tab shown
            }
            if (v == null) throw new IllegalArgumentException("no view " + idName + " on this screen");
            return v;
        }

        private void print(Activity a) {
            System.out.println("-- screen " + a.getClass().getName());
            dump(a.getWindow().getDecorView(), 1);
        }

        private void dump(View v, int depth) {
            if (v.getVisibility() != View.VISIBLE) return;
            String line = null;
            String id = v.getId() > 0 && v.getId() >>> 24 == 0x7f ? app.getResources().getResourceEntryName(v.getId()) : "";
            if (v instanceof CompoundButton) {
                line = (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + ((TextView) v).getText();
            } else if (v instanceof EditText) {
                line = "[" + ((EditText) v).getText() + "]";
            } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                line = ((TextView) v).getText().toString();
            } else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
                line = "(image)";
            }
            if (line != null) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < depth; i++) sb.append("  ");
                System.out.println(sb + line.replace('\n', ' ') + (id.isEmpty() ? "" : "   #" + id));
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1);
            }
        }
    }
}
