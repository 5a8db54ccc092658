/*
 * Builds each list row from an Item by matching its getType() string and inflating a layout for
 * that kind, then binding its fields and wiring its controls. Editable rows (switch, text fields,
 * spinner) raise the shared static count and pass it to the hosting RouterActivity's showBtn, so
 * the context must be a RouterActivity for those rows. Two action rows run work on a background
 * thread behind a non-cancelable progress dialog and hand control back to the UI thread through
 * mHandler_reload: one downloads the router config with TransferAgent and shares it, the other
 * empties the app cache. Other rows broadcast a client block request or open the QR code screen.
 */
package com.lorsara.customui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorsara.Utilities.Utilities;
import com.lorsara.cloud.QrcodeActivity;
import com.lorsara.cloud.R;
import com.lorsara.cloud.RouterActivity;
import com.lorsara.http.TransferAgent;
import com.lorsara.settings.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * getView never reuses convertView: every bind inflates a fresh row, so anything set on a row view
 * (visibility, height, listeners) lasts only until the list asks for that position again.
 */
public class EntryAdapter extends ArrayAdapter<Item> implements View.OnClickListener{

    /**
     * Used for inflating, dialogs, broadcasts and starting activities; several rows cast it to
     * RouterActivity, which throws ClassCastException for any other context.
     */
    private Context context;
    private ArrayList<Item> items;
    private LayoutInflater vi;
    private TextView itemview;
    public SharedPreferences album;
    /**
     * Shared by the backup and cache-clear rows; each click replaces it with its own handler, and
     * the worker thread sends to whichever handler the field holds when it sends.
     */
    private Handler mHandler_reload;
    /**
     * Progress dialog of the latest backup or cache-clear click; each click replaces it, and the
     * handler dismisses whatever this holds when it runs.
     */
    public Dialog dialog;
    /**
     * Confirmation shown once the cache is emptied; its OK button dismisses it and resets the size
     * label.
     */
    public Dialog dialog_done;

    /**
     * Static, so one counter is shared by every EntryAdapter and survives recreating the adapter;
     * the shown code only ever increments it and hands the new value to showBtn.
     */
    public static int count;
    int index = 0;

    public EntryAdapter(Context context,ArrayList<Item> items) {
        // Resource id 0 is passed because getView inflates its own layout per item type and never
        // uses ArrayAdapter's default row.
        super(context,0, items);
        this.context = context;
        this.items = items;
        vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ArrayList<EntryItem5_2> item5_2s = new ArrayList<>();

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Starts as the recycled view but is replaced in each matched branch; it is returned
        // unchanged, possibly null, when the item is null or its type matches no branch.
        View v = convertView;
        final Item i = items.get(position);
        if (i != null) {
            // Dispatch is by exact, case-sensitive getType() string, and the cast in each branch
            // assumes the item class returns that same string.
            if(i.getType().equals("SectionItem")){
                final SectionItem si = (SectionItem)i;
                v = vi.inflate(R.layout.sectionitem, null);
                v.setOnClickListener(null);
                v.setOnLongClickListener(null);
                v.setLongClickable(false);
                final TextView sectionView = (TextView) v.findViewById(R.id.sectionitem_tv_title);
                sectionView.setText(si.getTitle());
            }else if(i.getType().equals("SectionItem2")){
                final SectionItem2 si = (SectionItem2)i;
                v = vi.inflate(R.layout.sectionitem2, null);
                v.setOnClickListener(null);
                v.setOnLongClickListener(null);
                v.setLongClickable(false);
                final TextView sectionView = (TextView) v.findViewById(R.id.sectionitem2_tv_title);
                final TextView sectionView2 = (TextView) v.findViewById(R.id.sectionitem2_tv_title2);
                final TextView sectionView3 = (TextView) v.findViewById(R.id.sectionitem2_tv_title3);
                // The title is split on spaces into three labels, so it needs at least three
                // tokens or get(1) or get(2) throws IndexOutOfBoundsException; tokens past the
                // third are dropped, e.g. "a b c d" shows a, b and c.
                List<String> title = new ArrayList<String>(3);
                StringTokenizer tokens = new StringTokenizer(si.getTitle(), " ");
                while(tokens.hasMoreTokens()){
                    title.add(tokens.nextToken());
                }
                sectionView.setText(title.get(0));
                sectionView2.setText(title.get(1));
                sectionView3.setText(title.get(2));
                SwitchCompat switchBtn = (SwitchCompat) v.findViewById(R.id.sectionitem2_btn_switch);
                // The checked state is set before the listener is attached, so restoring it does
                // not count as a change.
                switchBtn.setChecked(si.getEnable());
                switchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Every toggle, on or off, raises the shared count; switching off and back
                        // on leaves it two higher rather than back where it was.
                        count++;
                        ((RouterActivity)context).showBtn(count);
                    }
                });
            }else if(i.getType().equals("SectionItem_radio")){
                final SectionItem_radio si = (SectionItem_radio)i;
                v = vi.inflate(R.layout.sectionitem_radio, null);
                v.setOnClickListener(null);
                v.setOnLongClickListener(null);
                v.setLongClickable(false);
                // The radio layout reuses the sectionitem2 title id for its single label.
                final TextView sectionView = (TextView) v.findViewById(R.id.sectionitem2_tv_title);
                sectionView.setText(si.getTitle());
            }else if(i.getType().equals("EntryItem2_1")){
                final EntryItem2_1 si = (EntryItem2_1)i;
                v = vi.inflate(R.layout.list_item2_1, null);
                v.setOnClickListener(null);
                v.setOnLongClickListener(null);
                v.setLongClickable(false);
                final TextView top = (TextView) v.findViewById(R.id.field);
                top.setText(si.getField());
                final TextView left = (TextView) v.findViewById(R.id.value);
                left.setText(si.getValue());
            }else if(i.getType().equals("EntryItem2_1_alpha")){
                // Same field and value binding as EntryItem2_1, only with the alpha layout.
                final EntryItem2_1_alpha si = (EntryItem2_1_alpha)i;
                v = vi.inflate(R.layout.list_item2_1_alpha, null);
                v.setOnClickListener(null);
                v.setOnLongClickListener(null);
                v.setLongClickable(false);
                final TextView top = (TextView) v.findViewById(R.id.field);
                top.setText(si.getField());
                final TextView left = (TextView) v.findViewById(R.id.value);
                left.setText(si.getValue());
            }else if(i.getType().equals("EntryItem2_1_key")){
                final EntryItem2_1_key si = (EntryItem2_1_key)i;
                v = vi.inflate(R.layout.list_item2_1_key, null);
                v.setOnClickListener(null);
                v.setOnLongClickListener(null);
                v.setLongClickable(false);
                final TextView top = (TextView) v.findViewById(R.id.field);
                top.setText(si.getField());
                final TextView value = (TextView) v.findViewById(R.id.value);
                value.setSelected(true);
                value.setText(si.getValue());
                final View row = v;
                // Line count is only known after layout, so the check is posted to run once the
                // view is measured; a value that wraps onto two or more lines fixes the row at 100
                // pixels tall.
                value.post(new Runnable() {
                    @Override
                    public void run() {
                        if(value.getLineCount() > 1)
                            row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 100));
                    }
                });
            }else if(i.getType().equals("EntryItem2_2")){
                final EntryItem2_2 si = (EntryItem2_2)i;
                v = vi.inflate(R.layout.list_item2_2, null);
                v.setOnClickListener(null);
                v.setOnLongClickListener(null);
                v.setLongClickable(false);
                final TextView top = (TextView) v.findViewById(R.id.field);
                top.setText(si.getField());
                final TextView left = (TextView) v.findViewById(R.id.value);
                left.setText(si.getValue());
                final TextView size_1 = (TextView) v.findViewById(R.id.size_1);
                size_1.setText(si.getsize_1());
                final TextView size_2 = (TextView) v.findViewById(R.id.size_2);
                size_2.setText(si.getsize_2());
            }else if(i.getType().equals("EntryItem4")){
                final EntryItem4 si = (EntryItem4)i;
                v = vi.inflate(R.layout.list_item4, null);
                v.setOnClickListener(null);
                v.setOnLongClickListener(null);
                v.setLongClickable(false);
                final TextView top = (TextView) v.findViewById(R.id.listitem4_status);
                top.setText(si.getField());
                final RelativeLayout rl_root = (RelativeLayout)v.findViewById(R.id.rl_root);
                // Items built with enable false are disabled and dimmed to 45% opacity; enabled
                // ones keep the layout's defaults.
                if(!si.isEnable()) {
                    rl_root.setEnabled(false);
                    rl_root.setClickable(false);
                    rl_root.setAlpha((float) 0.45);
                }
                rl_root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Made non-cancelable so the user cannot close it while the download runs;
                        // only the handler dismisses it.
                        dialog = new Dialog(context,R.style.My_Dialog);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.progress_dialog1);
                        dialog.setCancelable(false);
                        TextView text = (TextView) dialog.findViewById(R.id.message);
                        text.setText(R.string.loading);
                        dialog.show();
                        // Fetch the router's config file in the background, then share it from the handler
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final Message m_UpdateFWFileStartUiMsg = new Message();
                                m_UpdateFWFileStartUiMsg.what =  1;
                                // Blocks this worker thread until the response arrives, then reads
                                // the config path and model type that TransferAgent holds at that
                                // point.
                                TransferAgent.sendRequest(Config.apiIP, "DownloadDeviceConfigFile", null);
                                TransferAgent.waitToResponse();
                                String filePathName = TransferAgent.mConfigFilePath;
                                // For model type "1" every "www/" in the path is removed before
                                // download, e.g. "a/www/b.cfg" becomes "a/b.cfg"; the local file
                                // name is the same either way.
                                if(TransferAgent.mModelType.equals("1")) {
                                    filePathName = filePathName.replace("www/", "");
                                }
                                String file_name = new File(filePathName).getName();
                                // The download lands in MESSHU_Drive/.tmp on external storage;
                                // mkdirs creates the folders if absent and just returns false when
                                // they exist.
                                File file = new File(Environment.getExternalStorageDirectory()+"/MESSHU_Drive",".tmp");
                                file.mkdirs();
                                File localfile = new File(file,file_name);
                                TransferAgent.downloadAFile(filePathName,localfile);
                                try {
                                    // Waits 2 seconds after downloadAFile returns before
                                    // signalling the UI thread.
                                    Thread.sleep(2000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // The message's what is 1, but the handler never checks it.
                                mHandler_reload.sendMessage(m_UpdateFWFileStartUiMsg);
                            }
                        }).start();

                        // Created on the UI thread inside onClick, so handleMessage runs on that
                        // thread, where the share chooser and the dialog can be touched.
                        mHandler_reload = new Handler() {
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                Time time = new Time();
                                time.setToNow();
                                int year = time.year;
                                // Time.month is zero-based, so the subject adds 1; none of the
                                // numbers are zero-padded, so the third month prints as 3.
                                int month = time.month;
                                int day = time.monthDay;

                                String P_Device_Info = "";
                                P_Device_Info += "Router Model: "+TransferAgent.mModelName+"\n";
                                P_Device_Info += "Firmware Version: "+ Config.version;
                                // Rebuilds the worker's local path from the unstripped config
                                // path; only its last segment is used, so it names the same
                                // downloaded file.
                                String filePathName = TransferAgent.mConfigFilePath;
                                String file_name = new File(filePathName).getName();
                                File file = new File(Environment.getExternalStorageDirectory()+"/MESSHU_Drive",".tmp");
                                file.mkdirs();
                                File localfile = new File(file,file_name);
                                Uri backupFileURI = Uri.fromFile(localfile);
                                // Shares the local file as application/octet-stream with a subject
                                // of the model name, "Configuration Backup" and the date, passing
                                // the model and firmware lines along with it.
                                Utilities.shareWithoutSelfForFile(context, Intent.ACTION_SEND, backupFileURI, null,
                                        "application/octet-stream", TransferAgent.mModelName+" Configuration Backup"+" - "+year+"/"+(month+1)+"/"+day, P_Device_Info,
                                        Intent.FLAG_ACTIVITY_NEW_TASK);
                                dialog.dismiss();
                            }
                        };
                        if (mHandler_reload != null)
                            mHandler_reload.removeCallbacks(null);

                    }
                });
            }else if(i.getType().equals("EntryItem4_qrcode")){
                final EntryItem4_qrcode si = (EntryItem4_qrcode)i;
                // Reuses the list_item4 layout but has no enable flag, so the row is always
                // clickable and opens QrcodeActivity.
                v = vi.inflate(R.layout.list_item4, null);
                v.setOnClickListener(null);
                v.setOnLongClickListener(null);
                v.setLongClickable(false);
                final TextView top = (TextView) v.findViewById(R.id.listitem4_status);
                top.setText(si.getField());
                final RelativeLayout rl_root = (RelativeLayout)v.findViewById(R.id.rl_root);
                rl_root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Intent i = new Intent(context, QrcodeActivity.class);
                        context.startActivity(i);
                    }
                });
            }else if(i.getType().equals("EntryItem4_1")){
                final EntryItem4_1 si = (EntryItem4_1)i;
                v = vi.inflate(R.layout.list_item4_1, null);
                v.setOnClickListener(null);
                v.setOnLongClickListener(null);
                v.setLongClickable(false);
                final TextView top = (TextView) v.findViewById(R.id.listitem4_status);
                top.setText(si.getField());
                // Local view that shadows the field of the same name; the cache-clear dialog later
                // writes the new size label into this row's view.
                final TextView itemview = (TextView) v.findViewById(R.id.size);
                itemview.setText(si.getValue());
                final RelativeLayout rl_root = (RelativeLayout)v.findViewById(R.id.rl_root);
                rl_root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog = new Dialog(context,R.style.My_Dialog);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.progress_dialog1);
                        dialog.setCancelable(false);
                        TextView text = (TextView) dialog.findViewById(R.id.message);
                        text.setText(R.string.loading);
                        dialog.show();
                        // Empty the cache directory in the background
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final Message m_UpdateFWFileStartUiMsg = new Message();
                                m_UpdateFWFileStartUiMsg.what =  1;
                                File apkCache = null;
                                // Uses the external cache when external storage is mounted,
                                // otherwise the internal cache.
                                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                                    apkCache = context.getExternalCacheDir();
                                } else {
                                    apkCache = context.getCacheDir();
                                }
                                // Only direct children are deleted; File.delete removes files and
                                // empty folders only, so a folder with contents stays.
                                if (apkCache.isDirectory()) {
                                    String[] children = apkCache.list();
                                    for (int i = 0; i < children.length; i++) {
                                        new File(apkCache, children[i]).delete();
                                    }
                                }


                                try {
                                    // A 500 ms pause before signalling the UI thread.
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                mHandler_reload.sendMessage(m_UpdateFWFileStartUiMsg);
                            }
                        }).start();

                        mHandler_reload = new Handler() {
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);

                                dialog.dismiss();
                                // After the progress dialog closes, a confirmation dialog reports
                                // the cleanup; it stays cancelable because setCancelable is not
                                // called on it.
                                dialog_done = new Dialog(context,R.style.My_Dialog);
                                dialog_done.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog_done.setContentView(R.layout.edit_show_message);
                                TextView text = (TextView) dialog_done.findViewById(R.id.message);
                                text.setText(R.string.clean_done);
                                Button submit = (Button)dialog_done.findViewById(R.id.ok_btn);
                                submit.setOnClickListener( new View.OnClickListener() {
                                    public void onClick(View view) {
                                        if (dialog_done != null)
                                            dialog_done.dismiss();
                                        // fileLen is reset to 0 when OK is pressed and then turned
                                        // into the size label.
                                        RouterActivity.fileLen = 0L;
                                        context.getResources();
                                        long size = RouterActivity.fileLen;
                                        // With size 0, log10 gives negative infinity, the int cast
                                        // gives Integer.MIN_VALUE and the clamp makes it 0, so the
                                        // row reads "0 MB".
                                        int unitIndex = (int) (Math.log10(size) / Math.log10(1024));
                                        if (unitIndex <= 0)
                                            unitIndex = 0;
                                        itemview.setText(unitIndex+" MB");
                                    }
                                });
                                dialog_done.show();
                            }
                        };
                        if (mHandler_reload != null)
                            mHandler_reload.removeCallbacks(null);

                    }
                });
            }else if(i.getType().equals("EntryItem3")){
                final EntryItem3 si = (EntryItem3)i;
                v = vi.inflate(R.layout.list_item3, null);
                v.setOnClickListener(null);
                v.setOnLongClickListener(null);
                v.setLongClickable(false);
                final TextView top = (TextView) v.findViewById(R.id.listitem3_tv_dname);
                top.setText(si.getField());
                final TextView left = (TextView) v.findViewById(R.id.listitem3_tv_ip);
                left.setText(si.getIP());
                final TextView middle = (TextView) v.findViewById(R.id.listitem3_tv_mac);
                middle.setText(si.getMac());
                final ImageView img = (ImageView) v.findViewById(R.id.img_connect_status);
                final Button btn = (Button) v.findViewById(R.id.listitem3_btn_action);
                final TextView bottom = (TextView) v.findViewById(R.id.text_status);

                // A button type of "block" means the client is currently allowed: the row shows it
                // connected and offers Block, while any other value shows it blocked and offers
                // Unblock.
                if(si.getBtnType().equals("block")){
                    img.setImageResource(R.drawable.pic_router_connect);
                    bottom.setText(R.string.router_client_unblocked);
                    btn.setText(R.string.router_client_block);
                }else{
                    img.setImageResource(R.drawable.pic_router_disconnect);
                    bottom.setText(R.string.router_client_blocked);
                    btn.setText(R.string.router_client_unblock);
                }

                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row itself does not change; it broadcasts the client's name, IP, MAC
                        // and current button type under the action UpdateRouterUI for a receiver
                        // to act on.
                        Intent intent = new Intent();
                        intent.setAction("UpdateRouterUI");
                        intent.putExtra("type", "GuestManager");
                        intent.putExtra("name",si.getField());
                        intent.putExtra("ip",si.getIP());
                        intent.putExtra("mac",si.getMac());
                        intent.putExtra("btntype",si.getBtnType());
                        context.sendBroadcast(intent);
                    }
                });

            }else if(i.getType().equals("EntryItem5_1")){
                final EntryItem5_1 si = (EntryItem5_1)i;
                v = vi.inflate(R.layout.list_item5_1, null);
                v.setOnClickListener(null);
                v.setOnLongClickListener(null);
                v.setLongClickable(false);
                final TextView top = (TextView) v.findViewById(R.id.field);
                top.setText(si.getField());
                final EditText edit = (EditText) v.findViewById(R.id.value);
                // The text is set before the watcher is attached, so filling the field does not
                // count as an edit.
                edit.setText(si.getValue());
                edit.addTextChangedListener(new TextWatcher() {

                    public void afterTextChanged(Editable s) {
                        // Every change event raises count, so typing five characters adds five;
                        // reading mRadioId[1] needs that array to hold at least two entries with
                        // the second non-null.
                        if(TransferAgent.mRadioId[1].equals("5GHZ")){
                            count++;
                            ((RouterActivity)context).showBtn(count);
                        }else{
                            count++;
                            ((RouterActivity)context).showBtn(count);
                        }
                    }

                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                    }
                });
            }else if(i.getType().equals("EntryItem5_1_2")){
                final EntryItem5_1_2 si = (EntryItem5_1_2)i;
                v = vi.inflate(R.layout.list_item5_1_2, null);
                // Rows at positions 3 and 7 start collapsed: an invisible view still takes its
                // space, so the height is also forced to 1 pixel, and the spinner handler below
                // can show them again.
                if(position == 3 || position == 7) {
                    v.setVisibility(View.INVISIBLE);
                    v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1));
                }
                v.setOnClickListener(null);
                v.setOnLongClickListener(null);
                v.setLongClickable(false);
                final TextView top = (TextView) v.findViewById(R.id.field);
                top.setText(si.getField());
                final EditText edit = (EditText) v.findViewById(R.id.value);
                // No initial text is bound, so the field shows the layout's default; each edit
                // raises count as in EntryItem5_1.
                edit.addTextChangedListener(new TextWatcher() {

                    public void afterTextChanged(Editable s) {
                        if(TransferAgent.mRadioId[1].equals("5GHZ")){
                            count++;
                            ((RouterActivity)context).showBtn(count);
                        }else{
                            count++;
                            ((RouterActivity)context).showBtn(count);
                        }
                    }

                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                    }
                });
            }else if(i.getType().equals("EntryItem5_2")){
                final EntryItem5_2 si = (EntryItem5_2)i;
                v = vi.inflate(R.layout.list_item5_2, null);
                v.setOnClickListener(null);
                v.setOnLongClickListener(null);
                v.setLongClickable(false);
                final TextView top = (TextView) v.findViewById(R.id.field);
                top.setText(si.getField());
                final Spinner spin = (Spinner) v.findViewById(R.id.value);
                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                        R.layout.spinner_textview, si.getValue());
                    adapter.setDropDownViewResource(R.layout.spinner_textview);
                    // The string adapter is wrapped in Router_Spinner_Adapter together with a
                    // separate row layout and the context.
                    spin.setAdapter(new Router_Spinner_Adapter(
                            adapter,R.layout.contact_spinner_row_nothing_selected,
                            context));

                    spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        // Runs on each selection; e.g. this spinner at position 5 with first
                        // visible position 2 reaches child 4, the row at position 6, and when that
                        // row is not attached next is null and only count changes.
                        public void onItemSelected(AdapterView<?> parentView, View view, int pos, long id) {

                            // getChildAt indexes the list's currently attached children, so the
                            // first visible position is subtracted to reach the following row.
                            View next = parent.getChildAt(position + 1 - ((AdapterView<?>) parent).getFirstVisiblePosition());
                            // The row below is shown only for choices past the first two
                            if (next != null && (pos == 0 || pos == 1)) {
                                // Collapsing takes both invisibility and a 1-pixel height, as for
                                // positions 3 and 7; a later getView for that row inflates it
                                // afresh, which undoes this.
                                next.setVisibility(View.INVISIBLE);
                                next.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1));
                            } else if (next != null) {
                                next.setVisibility(View.VISIBLE);
                                next.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,AbsListView.LayoutParams.WRAP_CONTENT));
                            }
                            // Every selection raises the shared count.
                            if(TransferAgent.mRadioId[1].equals("5GHZ")) {
                                count++;
                                ((RouterActivity) context).showBtn(count);
                            }else{
                                count++;
                                ((RouterActivity) context).showBtn(count);
                            }

                        }

                        public void onNothingSelected(AdapterView<?> parentView) {
                        }
                    });

            }
        }
        return v;
    }

    /**
     * Clicks routed to the adapter itself do nothing; each row installs its own listeners in
     * getView.
     */
    @Override
    public void onClick(View v) {

    }
}
