/*
 * Home screen whose category buttons open the file explorer, and which also receives files shared
 * into the app. get_n_copy runs from both onCreate and onNewIntent. For SEND and SEND_MULTIPLE
 * intents it turns each shared URI into a File and a name, fills files and filesName at matching
 * indexes, and sets isShareToCollectionPage. When that flag is set, a background thread copies
 * each pair into the MESSHU_Drive folder on external storage through CopyToEnshare.
 * resolveInShareFolder keeps every destination name inside that folder, and the branches that take
 * a raw path refuse files under the app's own data directory.
 */
package com.lorsara.afile;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsara.Utilities.SearchUtil;
import com.lorsara.afile.utils.APIHelper;
import com.lorsara.afile.utils.SimpleUtils;
import com.lorsara.cloud.LoginActivity;
import com.lorsara.cloud.R;
import com.lorsara.settings.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private Toolbar toolbar;
    /**
     * file, fileName, files and filesName are overwritten by each get_n_copy call. files[i] and
     * filesName[i] describe the same shared item.
     */
    public File file;
    public File files[];
    /**
     * Static, so every instance of this activity shares it. get_n_copy clears it before it starts
     * copying.
     */
    public static boolean isShareToCollectionPage = false;
    /**
     * Folder under the external storage root that shared files are copied into.
     */
    public static final String FILE_PATH = "/MESSHU_Drive";
    public String fileName;
    public String filesName[];

    //get email file name
    public static String getEmailFileName(ContentResolver contentResolver, Uri outputFileLoc) {
        // Asks only for the display name column, and returns null when the provider does not
        // supply it.
        Cursor returnCursor = contentResolver.query(outputFileLoc, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        returnCursor.moveToFirst();
        String fileName = null;
        int index = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        if (index >= 0) {
            fileName = returnCursor.getString(index);
        }
        returnCursor.close();
        return fileName;
    }

    //copy file to enshare
    public int CopyToEnshare(String fileName, File file) {

        int count;
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            // Throws IOException for a name that would leave the share folder, and the catch below
            // turns that into -1.
            File to = resolveInShareFolder(fileName);// 你要複製到哪裡, 後方為複製後命名
            fileInputStream = new FileInputStream(file);
            fileOutputStream = new FileOutputStream(to);
            byte[] buffer = new byte[1024];

            // Copies in 1024-byte chunks until read returns -1 at end of file.
            while ((count = fileInputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, count);
            }
            fileOutputStream.flush();

            fileInputStream.close();
            fileOutputStream.close();

        } catch (Exception ex) {
            return -1;
        } finally {
            SimpleUtils.closeQuietly(fileInputStream);
            SimpleUtils.closeQuietly(fileOutputStream);
        }
        return 0;
    }

    /**
     * Canonical paths resolve ".." and links before the prefix test. The added separator stops a
     * sibling such as /data/data/app2 from matching /data/data/app. If the path cannot be
     * resolved, this returns true, so the file is treated as inside and refused.
     */
    private boolean isInAppDataDir(File f) {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            return f.getCanonicalPath().startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * The canonical target must start with the folder path plus a separator. "a.txt" passes, while
     * "../x" resolves outside the folder and is rejected. An empty name resolves to the folder
     * itself, which has no trailing separator, so it is rejected too.
     */
    private static File resolveInShareFolder(String name) throws IOException {
        File base = new File(Environment.getExternalStorageDirectory(), FILE_PATH);
        // The return value is not checked; mkdirs also returns false when the folder already
        // exists.
        base.mkdirs();
        File target = new File(base, name);
        String basePath = base.getCanonicalPath();
        if (!target.getCanonicalPath().startsWith(basePath + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        return target;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without this, getIntent would still return the intent that first launched the activity,
        // and a new share would reprocess the old data.
        setIntent(intent);     // get_n_copy reads getIntent()
        Log.e("111111111111", "onNewIntent()");
        get_n_copy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initToolbar();

        // All six category buttons are handled by onClick(View) below.
        findViewById(R.id.btn_doc).setOnClickListener(this);
        findViewById(R.id.btn_video).setOnClickListener(this);
        findViewById(R.id.btn_photo).setOnClickListener(this);
        findViewById(R.id.btn_music).setOnClickListener(this);
        findViewById(R.id.btn_all).setOnClickListener(this);
        findViewById(R.id.btn_info).setOnClickListener(this);
        findViewById(R.id.textView_st).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, LoginActivity.class));
                // Finishing removes this screen from the back stack once the login screen opens.
                finish();
            }
        });

        findViewById(R.id.text_msg_center).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, MessageCenterActivity.class));
            }
        });
        //==First Login Check
        APIHelper.setIsFirstLogin(true);
        //==First Login Check
        get_n_copy(); //Share page code
    }

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false); //不顯示 title
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each category opens ExplorerActivity with its SimpleUtils.ExplorerType under the
            // same extra key. btn_info opens the intro instead.
            case R.id.btn_all:
                Intent intent_all = new Intent(this, ExplorerActivity.class);
                intent_all.putExtra("intent_extra_explorer_type", SimpleUtils.ExplorerType.ALL);
                startActivity(intent_all);
                break;
            case R.id.btn_doc:
                Intent intent_doc = new Intent(this, ExplorerActivity.class);
                intent_doc.putExtra("intent_extra_explorer_type", SimpleUtils.ExplorerType.DOCUMENT);
                startActivity(intent_doc);
                break;
            case R.id.btn_video:
                Intent intent_video = new Intent(this, ExplorerActivity.class);
                intent_video.putExtra("intent_extra_explorer_type", SimpleUtils.ExplorerType.VIDEO);
                startActivity(intent_video);
                break;
            case R.id.btn_photo:
                Intent intent_photo = new Intent(this, ExplorerActivity.class);
                intent_photo.putExtra("intent_extra_explorer_type", SimpleUtils.ExplorerType.ALBUM);
                startActivity(intent_photo);
                break;
            case R.id.btn_music:
                Intent intent_music = new Intent(this, ExplorerActivity.class);
                intent_music.putExtra("intent_extra_explorer_type", SimpleUtils.ExplorerType.MUSIC);
                startActivity(intent_music);
                break;
            case R.id.btn_info:
                startActivity(new Intent(this, IntroActivity.class));
                break;
        }
    }

    //share page code
    public void get_n_copy() {
        // Checks both the intent and its action for null. Any other action skips straight to the
        // flag check at the end.
        if (getIntent() != null && getIntent().getAction() != null) {
            if (getIntent().getAction().equals("android.intent.action.SEND")) {//share single file
                Uri uri;
                Bundle extra = getIntent().getExtras(); // intent contains file data
                // The extras bundle is dereferenced without a null check. Only a URI under
                // EXTRA_STREAM is handled.
                if (extra.containsKey(Intent.EXTRA_STREAM)) { //extra data is a file
                    uri = (Uri) extra.get(Intent.EXTRA_STREAM); // get file Uri
                    String realPath = uri.toString();
                    filesName = new String[1];
                    files = new File[1];
                    String s[] = realPath.split("/");
                    // Gmail-style authorities are handled by copying the bytes straight from the
                    // content stream instead of through a file path.
                    if (s[2].contains("com.google.android.gm.sapi") || s[2].contains("gmail")) {
                        String emailFileName = getEmailFileName(getContentResolver(), uri);
                        SearchUtil searchUtil = new SearchUtil();
                        // Keeps the part before the first dot, so "report.v2.pdf" becomes
                        // "report".
                        String s1[] = emailFileName.split("\\.");
                        String FilePath = Config.SD_PATH + "/Download";
                        searchUtil.searchFileInCollection(s1[0], FilePath);
                        Cursor returnCursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                        returnCursor.moveToFirst();
                        String fileName2 = "";
                        int index = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (index >= 0) {
                            // If the display name column is missing, fileName2 stays "".
                            // resolveInShareFolder then rejects it and the copy fails with a
                            // toast.
                            fileName2 = returnCursor.getString(index);
                        }
                        returnCursor.close();
                        InputStream in = null;
                        FileOutputStream out = null;
                        try {
                            File to = resolveInShareFolder(fileName2); // 你要複製到哪裡, 後方為複製後命名
                            in = getContentResolver().openInputStream(uri);
                            out = new FileOutputStream(to);
                            byte[] buf = new byte[4096];
                            int len;
                            // The loop stops once read returns 0 or -1.
                            while (((len = in.read(buf)) > 0)) {
                                out.write(buf, 0, len);
                            }
                            out.close();
                            in.close();
                        } catch (FileNotFoundException e) {
                            // Both kinds of failure show the same toast and clear the flag.
                            Toast.makeText(MainActivity.this, R.string.file_not_share, Toast.LENGTH_SHORT).show();
                            isShareToCollectionPage = false;
                            e.printStackTrace();
                        } catch (IOException e) {
                            Toast.makeText(MainActivity.this, R.string.file_not_share, Toast.LENGTH_SHORT).show();
                            isShareToCollectionPage = false;
                            e.printStackTrace();
                        } finally {
                            SimpleUtils.closeQuietly(out);
                            SimpleUtils.closeQuietly(in);
                        }
                    } else if (s[2].contains("media")) {
                        // A null projection returns every column. DATA is looked up by name
                        // because its position can vary, while the other values are read by fixed
                        // index.
                        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                        cursor.moveToFirst();
                        String tag = cursor.getString(0);
                        int dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                        String path = dataIndex >= 0 ? cursor.getString(dataIndex) : null;
                        String sub = cursor.getString(2);
                        String title = cursor.getString(3);
                        cursor.close();
                        // With no file path there is nothing to copy, so the method shows a toast
                        // and returns before the flag is set.
                        if (path == null) {
                            Toast.makeText(MainActivity.this, R.string.file_not_share, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        String tt[] = path.split("/");
                        filesName[0] = tt[tt.length - 1];
                        file = new File(path);
                        files[0] = file;
                    } else if (s[0].contains("content")) {
                        String[] proj = {MediaStore.Images.Media.DATA}; //get file path , external file will have null path
                        Cursor cursor = managedQuery(uri, proj, null, null, null);
                        // getColumnIndexOrThrow throws IllegalArgumentException if the provider
                        // has no DATA column.
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA); //get the path index
                        cursor.moveToFirst();
                        String path = cursor.getString(column_index); //get file path
                        String s2[] = path.split("/");
                        fileName = s2[s2.length - 1];
                        filesName[0] = fileName;
                        file = new File(path);
                        files[0] = file;
                    } else {
                        String realPath3 = uri.toString();
                        String prefix = "/file/";
                        // For "abc/file/sdcard/a.txt" the index is 3, and substring(3 + 6 - 1 = 8)
                        // gives "/sdcard/a.txt". Without "/file/" the URI string is parsed as it
                        // is.
                        int index = realPath3.indexOf(prefix);
                        if (index != -1) {
                            // keep the leading "/" of the remaining path
                            realPath3 = realPath3.substring(index + prefix.length() - 1);
                        }
                        uri = Uri.parse(realPath3);
                        String path = uri.getPath();
                        String s2[] = path.split("/");
                        fileName = s2[s2.length - 1];
                        filesName[0] = fileName;
                        file = new File(path);
                        // Refuses files in the app's private data directory, showing a toast and
                        // returning before the flag is set.
                        if (isInAppDataDir(file)) {
                            Toast.makeText(MainActivity.this, R.string.file_not_share, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        files[0] = file;
                    }
                    // Every branch that does not return ends here and marks the share for copying.
                    isShareToCollectionPage = true;
                }
            } else if (getIntent().getAction().equals("android.intent.action.SEND_MULTIPLE")) { //share file from gallery
                String filePath;
                Bundle extra = getIntent().getExtras(); //intent contains file data
                if (extra.containsKey(Intent.EXTRA_STREAM)) { //extra data is file
                    ArrayList<Uri> uris = extra.getParcelableArrayList(Intent.EXTRA_STREAM); // get file Uri
                    // Both arrays are sized to the URI count, so index i lines up with
                    // uris.get(i).
                    filesName = new String[uris.size()];
                    files = new File[uris.size()];
                    for (int i = 0; i < uris.size(); i += 1) {
                        String s[] = uris.get(i).toString().split("/");
                        if (s[0].contains("content")) {
                            String[] proj = {MediaStore.Images.Media.DATA}; //get file path , external file will have null path
                            Cursor cursor = managedQuery(uris.get(i), proj, null, null, null);
                            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA); //get the path index
                            cursor.moveToFirst();
                            filePath = cursor.getString(column_index); //get file path
                            String s2[] = filePath.split("/");
                            fileName = s2[s2.length - 1];
                            filesName[i] = fileName;
                            file = new File(filePath);
                            files[i] = file;
                        } else {
                            String path = uris.get(i).getPath();
                            String s2[] = path.split("/");
                            fileName = s2[s2.length - 1];
                            filesName[i] = fileName;
                            file = new File(uris.get(i).getPath());
                            // One refused file abandons the whole batch, because the method
                            // returns before the flag is set.
                            if (isInAppDataDir(file)) {
                                Toast.makeText(MainActivity.this, R.string.file_not_share, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            files[i] = file;
                        }
                    }
                    isShareToCollectionPage = true;
                }
            }
        }
        // The flag is cleared before copying, so a later call without a new share does not copy
        // again.
        if (isShareToCollectionPage) {
            isShareToCollectionPage = false;

            // Prepares a dialog with the progress layout and a copy message.
            final Dialog dialog = new Dialog(this, R.style.My_Dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.progress_dialog1);
            TextView dialog_message = (TextView) dialog.findViewById(R.id.message);
            dialog_message.setText("Copy to EnFile");

            // Created on the calling thread to receive the worker's completion message. Message 0
            // triggers no action.
            final Handler handler = new Handler() {
                public void handleMessage(Message msg) {  //Handler來接收是否完成的訊

                    switch (msg.what) {
                        case 0:
                            break;
                    }
                }
            };

            final Runnable runnable = new Runnable() {
                public void run() {
                    // Copies each pair in index order on a worker thread. CopyToEnshare's return
                    // codes are ignored, so one failure does not stop the rest.
                    for (int i = 0; i < files.length; i += 1) {
                        CopyToEnshare(filesName[i], files[i]);
                    }
                    // Posts message 0 to the handler after the whole loop has finished.
                    handler.sendEmptyMessage(0);
                }
            };

            Thread t = new Thread(runnable);
            t.start();
        }
    }
}
