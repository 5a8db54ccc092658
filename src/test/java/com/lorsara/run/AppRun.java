package com.lorsara.run;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsara.RealTabs;
import com.lorsara.RouterFixture;
import com.lorsara.afile.utils.SimpleUtils;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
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
 *   row:LIST=N     tap row N of the list (RecyclerView, ListView, GridView) with id name LIST
 *   hold:LIST=N    long-press row N of that list
 *   menu:ID        choose the options-menu item ID of the current screen
 *   share:PATH     another app shares the phone's file PATH (under its storage) with ACTION_SEND
 *   back           press Back
 *   show           print the current screen
 * </pre>
 * An id name may be written android:NAME for the platform's ids. Settings: -Dphone=DIR copies DIR's
 * tree onto the phone's storage before the start; -Ddiscovery=HOST:PORT points the UDP discovery
 * (default 127.0.0.1:10001, this machine); the phone is on that router's Wi-Fi (its DHCP gateway is
 * HOST). -Dfirmware=URL is where the firmware check asks (default: nowhere). Tabs run their tab
 * activities (RealTabs).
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
    // a phone's screen (Robolectric's default is an old 320x470 one)
    @org.robolectric.annotation.Config(application = EnShareApplication.class, qualifiers = "w411dp-h891dp", shadows = {RealTabs.Group.class,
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
            // the host's media player knows no file format: every song or video source is a minute
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
            File phone = Environment.getExternalStorageDirectory();
            System.out.println("== phone storage " + phone);
            if (!System.getProperty("phone", "").isEmpty()) {
                copy(new File(System.getProperty("phone")), phone);
            }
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
                } else if (step.startsWith("row:") || step.startsWith("hold:")) {
                    String[] kv = step.substring(step.indexOf(':') + 1).split("=", 2);
                    tap(find(kv[0]), Integer.parseInt(kv[1]), step.startsWith("hold:"));
                } else if (step.startsWith("menu:")) {
                    shadowOf(shown()).clickMenuItem(id(step.substring(5)));
                } else if (step.startsWith("share:")) {
                    File f = new File(phone, step.substring(6));
                    String type = SimpleUtils.mimeType(f.getName());
                    Intent send = new Intent(Intent.ACTION_SEND).setType(type == null ? "*/*" : type)
                            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
                    ActivityInfo home = app.getPackageManager().resolveActivity(send, 0).activityInfo;
                    app.startActivity(send.setClassName(home.packageName, home.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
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

        private static void copy(File from, File to) throws IOException {
            if (from.isDirectory()) {
                to.mkdirs();
                for (File f : from.listFiles()) copy(f, new File(to, f.getName()));
            } else {
                Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }

        /** The activity a finger reaches: the tab shown, on a screen of tabs. */
        private Activity shown() {
            Activity a = current();
            return a instanceof ActivityGroup && ((ActivityGroup) a).getCurrentActivity() != null
                    ? ((ActivityGroup) a).getCurrentActivity() : a;
        }

        /** Scrolls row n of the list into view, then taps (the row's listener, else the list's) or holds it. */
        private void tap(View list, int n, boolean hold) throws Exception {
            View row;
            if (list instanceof RecyclerView) {
                ((RecyclerView) list).scrollToPosition(n);
                run(200);
                row = ((RecyclerView) list).findViewHolderForAdapterPosition(n).itemView;
            } else {
                ((AbsListView) list).setSelection(n);
                run(200);
                row = ((AbsListView) list).getChildAt(n - ((AbsListView) list).getFirstVisiblePosition());
            }
            if (hold) {
                row.performLongClick(); // a list's rows hand it to the list's item long click
            } else if (list instanceof AbsListView && !row.hasOnClickListeners()) {
                ((AbsListView) list).performItemClick(row, n, ((AbsListView) list).getItemIdAtPosition(n));
            } else {
                row.performClick();
            }
        }

        private void run(long ms) throws Exception {
            for (long t = 0; t < ms; t += 50) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                follow();
            }
        }

        /** Opens the activities and services the app has started; true if there were any. */
        private boolean follow() throws Exception {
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
            return opened;
        }

        /** Follows what the app started, then prints the screen, its dialog and its toast. */
        private void settle() throws Exception {
            shadowOf(Looper.getMainLooper()).idle();
            if (!follow()) print(current());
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

        private int id(String idName) {
            return idName.startsWith("android:") ? app.getResources().getIdentifier(idName.substring(8), "id", "android")
                    : app.getResources().getIdentifier(idName, "id", app.getPackageName());
        }

        private View find(String idName) {
            int id = id(idName);
            Dialog d = ShadowDialog.getLatestDialog();
            View v = d != null && d.isShowing() ? d.findViewById(id) : null;
            if (v == null) v = current().getWindow().getDecorView().findViewById(id);
            if (v == null) v = shown().findViewById(id); // the tab shown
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
