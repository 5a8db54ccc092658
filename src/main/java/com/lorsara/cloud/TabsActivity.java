/*
 * Hosts three tab activities (router, storage and about) in a TabHost, driven by a RadioGroup
 * whose buttons switch tabs by tag and swap their own icons and colours. Which activities fill the
 * tabs depends on Config.mode and Config.user_mode. A share intent (ACTION_SEND or
 * ACTION_SEND_MULTIPLE) forces Config.mode to 0 before that choice, then its URIs are resolved
 * into files and filesName and the static isShareToCollectionPage flag is set. A ResizeLayout
 * listener resizes the tab content and posts messages to InputHandler, which hides or shows the
 * tab bar when the height changes sharply. Static helpers show two-line message dialogs.
 */
package com.lorsara.cloud;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsara.Utilities.SearchUtil;
import com.lorsara.Utilities.Utilities;
import com.lorsara.afile.utils.SimpleUtils;
import com.lorsara.settings.Config;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class TabsActivity extends TabActivity implements
        View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Results of resolving a share intent: files and filesName are filled index by index in the
     * order of the shared URIs, while file and fileName are overwritten as each URI is handled.
     */
    public File file;
    public File[] files;
    public String[] filesName;
    public String fileName;
    /**
     * Static, so it keeps its value across activity instances; onCreate assigns it only when a
     * share intent carries EXTRA_STREAM, and the copy error paths set it false.
     */
    public static boolean isShareToCollectionPage = false;

    ConnectionChangeReceiver connectionChangeReceiver;

    private TabHost tabHost;

    private RadioGroup tabs;

    private RadioButton btn_storage, btn_router, btn_about;

    /**
     * Created while the activity is built on the main thread, so resize messages are handled on
     * that thread.
     */
    private InputHandler mHandler = new InputHandler();

    /**
     * MSG_RESIZE is the only what value InputHandler acts on; arg1 carries BIGGER to show the tab
     * bar or SMALLER to hide it.
     */
    private static final int MSG_RESIZE = 1;
    private static final int BIGGER = 1;
    private static final int SMALLER = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_2);
        tabs = (RadioGroup) findViewById(R.id.main_tabs);
        btn_storage = (RadioButton) findViewById(R.id.tab_storage);
        btn_router = (RadioButton) findViewById(R.id.tab_router);
        btn_about = (RadioButton) findViewById(R.id.tab_about);
        btn_storage.setOnClickListener(this);
        btn_router.setOnClickListener(this);
        btn_about.setOnClickListener(this);
        tabs.setOnCheckedChangeListener(this);
        // TabActivity supplies the TabHost from the layout; addNewTab and onCheckedChanged both
        // work through this field.
        tabHost = this.getTabHost();
        // 註冊介面 Layout 高度改變接收器
        ResizeLayout rl = (ResizeLayout) findViewById(R.id.rl);
        rl.setOnResizeListener(new ResizeLayout.OnResizeListener() {

            @Override
            public void OnResize(int w, int h, int oldw, int oldh) {
                int change = BIGGER;
                int y = 0;
                // A measure spec of 0 means UNSPECIFIED, so this gives the bar's natural height
                // even while the bar is GONE.
                tabs.measure(0, 0);
                y = tabs.getMeasuredHeight();

                // A shrink of at most 200 that also keeps h within 200 of Config.vHeight keeps the
                // bar; any larger shrink hides it and gives the content the full height. Example:
                // oldh 1800, h 1000, vHeight 1800 fails h >= 1600, so the result is SMALLER with y
                // at 0.
                if (h < oldh) {
                    if (h >= oldh - 200 && h >= Config.vHeight - 200) {
                        change = BIGGER;
                    } else {
                        change = SMALLER;
                        // 頁籤列隱藏時，內容區佔滿全部高度
                        y = 0;
                    }
                }

                // Growth of less than 200 is ignored, so neither the bar nor the content height
                // changes. Growth of 200 or more, such as 1000 to 1800, goes on with BIGGER, and
                // so does an unchanged height.
                if (h < oldh + 200 && h > oldh) {
                    return;
                }

                // The visibility change goes through the handler's queue, so it runs after this
                // callback returns rather than inside it.
                Message msg = new Message();
                msg.what = MSG_RESIZE;
                msg.arg1 = change;
                mHandler.sendMessage(msg);

                // 動態更新頁籤畫面大小
                LinearLayout.LayoutParams para = (LinearLayout.LayoutParams) getTabHost()
                        .getTabContentView().getLayoutParams();
                // The content takes the height the bar does not: with the bar shown, h minus the
                // bar's measured height.
                para.height = h - y;
                getTabHost().getTabContentView().setLayoutParams(para);
            }
        });

        // 模式判斷
        if (getIntent() != null && getIntent().getAction() != null &&
                (getIntent().getAction().equals(Intent.ACTION_SEND) || getIntent().getAction().equals(Intent.ACTION_SEND_MULTIPLE))){
            // A share launch always gets the offline tab set below. The value stays in the static
            // Config after this activity ends.
            Config.mode = 0;
        }
        // Tabs are added in the order router, storage, about, so index 1 in setCurrentTab is the
        // storage tab; the tags must match those used by onCheckedChanged.
        if (Config.mode == 1)
        {
            // A guest user gets the offline router page even in mode 1.
            if (Config.user_mode.equals("guest"))
                addNewTab(this, Offline_router.class, "router",
                        R.drawable.tab_router, R.string.router);
            else
                addNewTab(this, RouterActivity.class, "router",
                        R.drawable.tab_router, R.string.router);
            addNewTab(this, RouterMainActivity.class, "storage",
                    R.drawable.tab_usb, R.string.storage);
            addNewTab(this, AboutActivity.class, "about",
                    R.drawable.tab_about, R.string.about);

            // Selecting a tab checks no radio button, so the storage button's highlighted icon and
            // blue text are set by hand to match.
            getTabHost().setCurrentTab(1);
            btn_storage.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.drawable.ic_router_tab_storage_h, 0, 0);
            btn_storage.setTextColor(ContextCompat.getColor(this, R.color.blue));

            Config.music_check = 0;
        }
        else
        {// 離線模式顯示路由器、文件與關於
            addNewTab(this, Offline_router.class, "router",
                    R.drawable.tab_router, R.string.router);
            addNewTab(this, Offline_document.class, "storage",
                    R.drawable.tab_usb, R.string.storage);
            addNewTab(this, AboutActivity.class, "about",
                    R.drawable.tab_about, R.string.about);

            getTabHost().setCurrentTab(1);

            btn_storage.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.drawable.ic_router_tab_storage_h, 0, 0);
            btn_storage.setTextColor(ContextCompat.getColor(this, R.color.blue));
        }
        getTabHost().requestFocus();

        if (getIntent() != null && getIntent().getAction() != null)
        {
            if (getIntent().getAction().equals(Intent.ACTION_SEND))
            {
                Uri uri;
                Bundle extras = getIntent().getExtras();
                // Only a share that carries EXTRA_STREAM is handled; otherwise files stays unset
                // and the flag keeps its previous value.
                if (extras.containsKey(Intent.EXTRA_STREAM))
                {
                    String account = "android.intent.extra.EMAIL".concat("account");
                    uri = (Uri) extras.get(Intent.EXTRA_STREAM);

                    filesName = new String[1];
                    files = new File[1];
                    String[] tempSpilt = uri.toString().split("/");

                    if (tempSpilt[2].contains("gmail")) {
                        // The display name is split at dots and only the first piece goes to
                        // SearchUtil with the Download folder under Config.SD_PATH; for example
                        // "report.v2.pdf" searches for "report".
                        String get_name = getEmailFileName(getContentResolver(), uri);
                        SearchUtil search = new SearchUtil();
                        String[] slice = get_name.split("\\.");
                        search.searchFileInCollection(slice[0], Config.SD_PATH + "/Download");
                        String returnFileName = "";
                        InputStream in = null;
                        OutputStream out = null;
                        // The copy target is named from the provider's DISPLAY_NAME column; if
                        // that column is missing the name stays empty.
                        Cursor returnCursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                        returnCursor.moveToFirst();
                        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (nameIndex >= 0) {
                            returnFileName = returnCursor.getString(nameIndex);
                        }
                        returnCursor.close();

                        File baseDir = new File(Environment.getExternalStorageDirectory(), "/MESSHU_Drive/");
                        File fileCache = new File(baseDir, returnFileName);
                        try {
                            // basePath ends with a separator, so the canonical target must lie
                            // inside the folder. A name such as "../x" resolves outside it and is
                            // refused as FileNotFoundException, which shows the same toast as a
                            // failed copy.
                            String basePath = baseDir.getCanonicalPath() + File.separator;
                            if (!fileCache.getCanonicalPath().startsWith(basePath)) {
                                throw new FileNotFoundException(returnFileName);
                            }
                            in = getContentResolver().openInputStream(uri);
                            out = new FileOutputStream(fileCache);
                            // Copies in 4096-byte chunks until read returns 0 or -1 at the end of
                            // the stream.
                            byte[] buffer = new byte[4096];
                            int len = 0;
                            while ((len = in.read(buffer)) > 0) {
                                out.write(buffer, 0, len);
                            }
                            out.close();
                            in.close();
                        } catch (FileNotFoundException e) {
                            Toast.makeText(this, R.string.file_not_share, Toast.LENGTH_SHORT).show();
                            isShareToCollectionPage = false;
                            e.printStackTrace();
                        } catch (IOException e)
                        {
                            Toast.makeText(this, R.string.file_not_share, Toast.LENGTH_SHORT).show();
                            isShareToCollectionPage = false;
                            e.printStackTrace();
                        } finally {
                            // Releases the streams when read or write throws before the explicit
                            // closes above.
                            SimpleUtils.closeQuietly(in);
                            SimpleUtils.closeQuietly(out);
                        }
                    }
                    else if (tempSpilt[2].contains("media"))
                    {
                        // For a media authority the path comes from the DATA column and the name
                        // is its last segment: "/sdcard/DCIM/a.jpg" gives "a.jpg".
                        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                        cursor.moveToFirst();
                        String document_id = cursor.getString(0);

                        String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                        String displayname = cursor.getString(2);
                        String size = cursor.getString(3);
                        cursor.close();

                        String[] sp = path.split("/");
                        filesName[0] = sp[sp.length - 1];
                        file = new File(path);
                        files[0] = file;
                    }
                    else
                    {
                        String[] sp = uri.getPath().split("/");
                        fileName = sp[sp.length - 1];
                        filesName[0] = fileName;
                        file = new File(uri.getPath());
                        files[0] = file;
                    }

                    // Only the media and direct-path branches fill files[0]; after the copy branch
                    // it is null, so the flag ends false.
                    isShareToCollectionPage = files[0] != null;
                }
            }
            else if (getIntent().getAction().equals(Intent.ACTION_SEND_MULTIPLE))
            {
                ArrayList<Uri> uris;
                Bundle extras = getIntent().getExtras();
                if (extras.containsKey(Intent.EXTRA_STREAM))
                {
                    // Each URI fills the same index in files and filesName.
                    uris = extras.getParcelableArrayList(Intent.EXTRA_STREAM);
                    filesName = new String[uris.size()];
                    files = new File[uris.size()];
                    for (int i = 0; i < uris.size(); i++)
                    {
                        // Index 0 of the split is the scheme with its colon, such as "content:";
                        // content URIs are resolved through the DATA column, and all others
                        // through getPath.
                        if (uris.get(i).toString().split("/")[0].contains("content"))
                        {
                            String[] proj = {MediaStore.Images.Media.DATA};
                            // managedQuery hands the cursor to the activity to manage, so it is
                            // not closed here.
                            Cursor cursor = managedQuery(uris.get(i), proj, null, null, null);
                            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            cursor.moveToFirst();

                            String path = cursor.getString(column_index);
                            String[] sp = path.split("/");
                            fileName = sp[sp.length - 1];
                            filesName[i] = fileName;
                            file = new File(path);
                            files[i] = file;
                        }
                        else
                        {
                            String[] sp = uris.get(i).getPath().split("/");
                            fileName = sp[sp.length - 1];
                            filesName[i] = fileName;
                            file = new File(uris.get(i).getPath());
                            files[i] = file;

                        }
                    }

                    // Set true whenever EXTRA_STREAM is present, whatever each URI resolved to.
                    isShareToCollectionPage = true;
                }
            }
        }
    }

    /**
     * Returns the DATA column of the first row for a content URI; the activity manages the cursor
     * through managedQuery.
     */
    public String getRealPathFromURI(Uri contentUri) {

        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Reads the display name from the first row, or returns null when the cursor has no
     * "_display_name" column, which is the value of MediaStore.MediaColumns.DISPLAY_NAME.
     */
    public static String getEmailFileName(ContentResolver resolver, Uri uri) {
        String[] columns = new String[]{MediaStore.MediaColumns.DISPLAY_NAME,};
        Cursor cursor = resolver.query(uri, columns, null, null, null);
        cursor.moveToFirst();
        int index = cursor.getColumnIndex("_display_name");
        String name = null;
        if (index >= 0)
            name = cursor.getString(index);
        cursor.close();
        return name;
    }

    /**
     * Each tab's content is a separate activity started with FLAG_ACTIVITY_CLEAR_TOP. The tag is
     * the key onCheckedChanged passes to setCurrentTabByTag, and label and icon are resource ids.
     */
    public void addNewTab(Context context, Class<?> clss, String tag, int icon,
                          int label) {
        Intent i = new Intent(this, clss);

        TabHost.TabSpec spec;

        if (tag.equals("status"))
            spec = tabHost
                    .newTabSpec(tag)
                    .setIndicator(getResources().getString(label),
                            getResources().getDrawable(icon))
                    .setContent(i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        else
            spec = tabHost
                    .newTabSpec(tag)
                    .setIndicator(getResources().getString(label),
                            getResources().getDrawable(icon))
                    .setContent(i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        tabHost.addTab(spec);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Each case gives the chosen button its highlighted icon and blue text, resets the other
        // two to their normal icon and the colour selector, switches to the tab with the matching
        // tag and records the page name through Utilities.SetPageTracker.
        switch (checkedId) {
            case R.id.tab_storage:
                btn_storage
                        .setCompoundDrawablesWithIntrinsicBounds(0,
                                R.drawable.ic_router_tab_storage_h, 0, 0);
                btn_storage.setTextColor(ContextCompat.getColor(this, R.color.blue));
                btn_router.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.tab_router, 0, 0);
                btn_router.setTextColor(ContextCompat.getColorStateList(this,
                        R.color.tab_text_color_selector));
                btn_about.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.tab_about, 0, 0);
                btn_about.setTextColor(ContextCompat.getColorStateList(this,
                        R.color.tab_text_color_selector));
                tabHost.setCurrentTabByTag("storage");
                Utilities.SetPageTracker(this, "StoragePage");
                break;
            case R.id.tab_router:
                btn_storage.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.tab_usb, 0, 0);
                btn_storage.setTextColor(ContextCompat.getColorStateList(this,
                        R.color.tab_text_color_selector));
                btn_router.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.ic_router_tab_setting_h, 0, 0);
                btn_router.setTextColor(ContextCompat.getColor(this, R.color.blue));
                btn_about.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.tab_about, 0, 0);
                btn_about.setTextColor(ContextCompat.getColorStateList(this,
                        R.color.tab_text_color_selector));
                tabHost.setCurrentTabByTag("router");
                Utilities.SetPageTracker(this, "RouterPage");
                break;
            case R.id.tab_about:
                btn_storage.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.tab_usb, 0, 0);
                btn_storage.setTextColor(ContextCompat.getColorStateList(this,
                        R.color.tab_text_color_selector));
                btn_router.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.tab_router, 0, 0);
                btn_router.setTextColor(ContextCompat.getColorStateList(this,
                        R.color.tab_text_color_selector));
                btn_about.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.ic_router_tab_about_h, 0, 0);
                btn_about.setTextColor(ContextCompat.getColor(this, R.color.blue));
                tabHost.setCurrentTabByTag("about");
                Utilities.SetPageTracker(this, "AboutPage");
                break;

            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    protected void onPause() {

        super.onPause();
    }

    protected void onStop() {

        super.onStop();
    }

    /**
     * Clears ImagePagerActivity's goToStatus flag each time this activity resumes.
     */
    protected void onResume() {
        super.onResume();

        // ImagePagerActivity 設定值
        if (ImagePagerActivity.goToStatus) {
            ImagePagerActivity.goToStatus = false;
        }

    }

    /**
     * Closes the activity when a connectivity broadcast finds Wi-Fi in any state other than
     * CONNECTED, connecting and suspended included.
     */
    public class ConnectionChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo.State wifiState = connectivityManager.getNetworkInfo(
                    ConnectivityManager.TYPE_WIFI).getState();

            boolean wifiLost = false;
            if (NetworkInfo.State.CONNECTED != wifiState)
                wifiLost = true;

            if (wifiLost)
                finish();
        }

    }


    /**
     * Shows the two-line dialog layout with the two unstable-internet strings, and its OK button
     * only dismisses it. A NullPointerException, for example when the layout lacks one of the ids,
     * is printed and no dialog appears.
     */
    public static void internet_unstable_dialog2(Context ctx) {
        try {
            final Dialog dialog = new Dialog(ctx, R.style.My_Dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.edit_show_double_message);
            TextView dia_tv1 = (TextView) dialog.findViewById(R.id.message_1);
            dia_tv1.setText(ctx.getString(R.string.inernet_unstable_1));
            TextView dia_tv2 = (TextView) dialog.findViewById(R.id.message_2);
            dia_tv2.setText(ctx.getString(R.string.inernet_unstable_2));
            Button ok = (Button) dialog.findViewById(R.id.ok_btn);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (NullPointerException ne) {
            System.out.println(ne.toString());
        }

    }

    /**
     * The same dialog as internet_unstable_dialog2, filled with the two storage-error strings.
     */
    public static void storage_size_unenough_dialog(Context ctx) {
        try {
            final Dialog dialog = new Dialog(ctx, R.style.My_Dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.edit_show_double_message);
            TextView dia_tv1 = (TextView) dialog.findViewById(R.id.message_1);
            dia_tv1.setText(ctx.getString(R.string.storage_error_1));
            TextView dia_tv2 = (TextView) dialog.findViewById(R.id.message_2);
            dia_tv2.setText(ctx.getString(R.string.storage_error_2));
            Button ok = (Button) dialog.findViewById(R.id.ok_btn);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (NullPointerException ne) {
            System.out.println(ne.toString());
        }

    }

    /**
     * Handles resize messages on the main thread: BIGGER shows the tab bar, and any other arg1
     * sets it GONE so it takes no space.
     */
    class InputHandler extends Handler {

        public void handleMessage(Message msg) {
            if (msg.what == MSG_RESIZE) {
                if (msg.arg1 == BIGGER) {
                    TabsActivity.this.findViewById(R.id.main_tabs)
                            .setVisibility(View.VISIBLE);
                } else {
                    TabsActivity.this.findViewById(R.id.main_tabs)
                            .setVisibility(View.GONE);
                }
            }
            super.handleMessage(msg);
        }
    }


    /**
     * Resets all three button labels and marks the router button as highlighted, without changing
     * the current tab or the RadioGroup's checked button.
     */
    public void setTab() {
        btn_storage.setCompoundDrawablesWithIntrinsicBounds(0,
                R.drawable.tab_usb, 0, 0);
        btn_storage.setText(R.string.router_tab_storage);
        btn_storage.setTextColor(ContextCompat.getColorStateList(this,
                R.color.tab_text_color_selector));
        btn_router.setCompoundDrawablesWithIntrinsicBounds(0,
                R.drawable.ic_router_tab_setting_h, 0, 0);
        btn_router.setText(R.string.router_tab_setting);
        btn_router.setTextColor(ContextCompat.getColor(this, R.color.blue));
        btn_about.setCompoundDrawablesWithIntrinsicBounds(0,
                R.drawable.tab_about, 0, 0);
        btn_about.setText(R.string.router_tab_about);
        btn_about.setTextColor(ContextCompat.getColorStateList(this,
                R.color.tab_text_color_selector));
    }
}
