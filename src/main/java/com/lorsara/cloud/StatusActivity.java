/*
 * Shows running transfers and a history of finished ones, all kept in public static lists that
 * status_Adapter reads. History is stored in the private file "statuss.txt", one "name/type" line
 * per entry. onResume rebuilds the history lists from that file and onPause writes them back. The
 * static saveFile overloads let other code write history through the static Context. The clean
 * button empties both the file and the lists. The second button stops the tunnel for
 * TunnelUtil.uid.
 */
package com.lorsara.cloud;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.lorsara.cloud.tunnel.TunnelUtil;
import com.lorsara.customui.status_Adapter;
import com.lorsara.debug_log.FileUtil;
import com.lorsara.settings.Config;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatusActivity extends BaseActivity {

    /**
     * Source entries for running transfers; running_status_show holds trimmed copies that
     * setAdapter rebuilds.
     */
    public static List<Map<String, Object>> running_status = new ArrayList<Map<String, Object>>();
    public static List<Map<String, Object>> running_status_show = new ArrayList<Map<String, Object>>();
    public static status_Adapter status_Adapter;
    public static ListView status_list;
    /**
     * Parallel to history_status_type: entry i in one matches entry i in the other, and saveFile
     * reads both by the same index.
     */
    public static ArrayList<String> history_status = new ArrayList<String>();
    public static ArrayList<String> running_status_type = new ArrayList<String>();
    public static ArrayList<String> history_status_type = new ArrayList<String>();
    /**
     * Set to this activity in onCreate, or to the application by Status_service. The static save
     * methods need it to be non-null.
     */
    public static Context Context;
    public ImageButton cleanhistory;
    public static String FileName = "statuss.txt";
    public static String data = "";
    /**
     * True only between onResume and onPause.
     */
    public static boolean isInStatusActivity = false;
    private static final boolean DEBUG = Config.DEBUG;


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.statusactivity);

        FileUtil.writeLogToFile("Enter -Status-");
        status_list = (ListView) findViewById(R.id.status_list);

        status_Adapter = new status_Adapter(this, this, running_status, running_status_show, history_status, running_status_type, history_status_type);
        cleanhistory = (ImageButton) findViewById(R.id.cleanhistory);

        cleanhistory.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                history_status.clear();
                                                // Both the file and the lists are emptied, so the
                                                // save in onPause writes nothing back.
                                                cleanFile();

                                                history_status_type.clear();
                                                setAdapter();
                                            }
                                        }
        );

        status_list.setAdapter(status_Adapter);
        StatusActivity.Context = this;

        Button switchView = (Button) findViewById(R.id.button1);
        switchView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v){
                TunnelUtil.stop2000Tunnel(TunnelUtil.uid);
            }
        });
    }

    /**
     * Copies four keys (filename, totalFileSize, currentFileSize, id) from each running entry,
     * then installs a new adapter over the same static lists.
     */
    private void setAdapter() {
        running_status_show.clear();
        for (int i = 0; i < running_status.size(); i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("filename", running_status.get(i).get("filename"));
            map.put("totalFileSize", running_status.get(i).get("totalFileSize"));
            map.put("currentFileSize", running_status.get(i).get("currentFileSize"));
            map.put("id", running_status.get(i).get("id"));
            running_status_show.add(map);
        }
        status_Adapter = new status_Adapter(this, this, running_status, running_status_show, history_status, running_status_type, history_status_type);

        status_list.setAdapter(status_Adapter);
    }

    protected void onDestroy() {
        super.onDestroy();
        Config.status_init = true;
    }

    protected void onStop() {
        super.onStop();
        Config.status_init = true;
    }

    protected void onResume() {
        super.onResume();

        history_status.clear();
        history_status_type.clear();
        data = loadFile();

        if (data != null) {
            // For example, "a.jpg/p\nb.mp4/v\n" yields two entries, because split drops trailing
            // empty strings. "a/b/c" keeps only name a and type b, and a line without "/" gets
            // type "n". An empty file gives [""] and is skipped.
            String[] lines = data.split("\n");
            if (!lines[0].equals("")) {
                for (int i = 0; i < lines.length; i++) {
                    if (lines[i].contains("/")) {
                        String[] fileName = lines[i].split("/");
                        history_status.add(fileName[0]);
                        history_status_type.add(fileName[1]);
                    } else {
                        history_status.add(lines[i]);
                        history_status_type.add("n");
                    }
                }
            }
        }

        // status_init is false only while notifyDataSetChanged runs and is set back to true right
        // after.
        Config.status_init = false;
        status_Adapter.notifyDataSetChanged();
        isInStatusActivity = true;
        Config.status_init = true;
    }

    public void onPause() {

        super.onPause();
        isInStatusActivity = false;
        saveFile();
        Config.status_init = true;
    }

    /**
     * Reads the whole file with the platform default charset. Returns null if the file does not
     * exist or a read fails.
     */
    public String loadFile() {
        try {
            FileInputStream in = openFileInput(FileName);
            ByteArrayOutputStream tmp = new ByteArrayOutputStream();
            byte buf[] = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                tmp.write(buf, 0, len);
            }
            tmp.close();
            in.close();
            String content = tmp.toString();
            return content;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
        }
        return null;
    }

    public void cleanFile() {

        try {
            // MODE_PRIVATE truncates, so writing no bytes leaves an empty file.
            FileOutputStream fos = openFileOutput(FileName, MODE_PRIVATE);
            fos.write("".getBytes());
            fos.close();
        } catch (IOException e) {
        }
    }

    /**
     * Rewrites the whole history from the lists, with no prefix.
     */
    public static void saveFile() {
        saveFile("");
    }

    /**
     * With empty lists, such as when the status screen never loaded history, the entry is appended
     * so earlier lines survive. Otherwise the whole file is rewritten from the lists.
     */
    public static void saveFile(String startUpload, String fileNameExtension) {
        if (history_status.size() == 0) {
            saveTheFileHistoryAfterFinishStatus(startUpload, fileNameExtension);
        } else {
            saveFile(); // the caller has already put this entry first in history_status
        }
    }

    /**
     * Prefixes startUpload and overwrites the file. Blank names are skipped while i stays shared,
     * so the types stay aligned. For example, ["/sd/a.jpg"] with ["p"] writes "a.jpg/p\n".
     */
    private static void saveFile(String startUpload) {
        for (int i = 0; i < history_status.size(); i++) {
            if (!history_status.get(i).equals("")) {
                startUpload += getHistoryFileName(history_status.get(i)) + "/" + history_status_type.get(i) + "\n";
            }
        }
        try {
            FileOutputStream fos = Context.openFileOutput(FileName, MODE_PRIVATE);
            fos.write(startUpload.getBytes());
            fos.close();
        } catch (IOException e) {
        }
    }

    /**
     * MODE_APPEND adds a single "name/extension" line after any existing content.
     */
    public static void saveTheFileHistoryAfterFinishStatus(String startUploadFileName, String fileNameExtension) {
        String newstartUpload = getHistoryFileName(startUploadFileName) + "/" + fileNameExtension + "\n";
        try {
            FileOutputStream fos = Context.openFileOutput(FileName, MODE_APPEND);
            fos.write(newstartUpload.getBytes());
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            if (DEBUG) Log.e("ee", "save");
        }
    }

    /**
     * Returns the text after the last "/": "dir/x.mp4" gives "x.mp4", a string with no slash is
     * returned whole, and "dir/" gives "dir".
     */
    public static String getHistoryFileName(String historyFileName) {

        String[] parts = historyFileName.split("/");
        return parts[parts.length - 1];
    }

    @Override
    public void onBackPressed() {
        // Back is honored only when Config.mode is 0.
        if (Config.mode == 0) {
            super.onBackPressed();
        }
    }
}
