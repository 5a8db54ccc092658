/*
 * Binds music paths to rows carrying two checkboxes: one marks a track as a favorite, the other
 * selects it for multi-file actions. A favorite tap updates the static state map, sets the track's
 * Favorite flag to "1" or "0" in DocumentActivity.music_info, and sends an add or remove request
 * through TransferAgent on a new thread. Selection toggles write to editState, which starts as the
 * same map as Document_Adapter.state, and drive the select bar, search bar and pop menu mode. The
 * activity's type decides which checkbox is visible, and row names are shortened to a phone or
 * tablet length.
 */
package com.lorsara.customui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsara.Utilities.SearchUtil;
import com.lorsara.cloud.DocumentActivity;
import com.lorsara.cloud.R;
import com.lorsara.http.TransferAgent;
import com.lorsara.settings.Config;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Music_Adapter extends BaseAdapter {


    /**
     * Set when the selected count rises above one and cleared when it drops below two.
     */
    private boolean multiChooseMode = false;

    private Handler mHandler;

    private PopMenu popMenu;

    public List<Map<String, Object>> music_info;

    /**
     * Maximum name length before shortening; starts at the phone value and switches to the tablet
     * value at the first inflation on a tablet.
     */
    int lengths = Config.phone_text_length;

    int count = 0;

    private LayoutInflater _inflater;

    /**
     * Favorite flags by row position; a present true entry means favorite. Being static, it is
     * shared by every instance.
     */
    public static HashMap<Integer, Boolean> state = new HashMap<>();

    public static HashMap<Integer, Boolean> editState = Document_Adapter.state;

    public String[] Music_list;

    private ArrayList<Bitmap> Music_cover;

    private ArrayList<String> Cover;

    Context mContext;

    private LinearLayout search_bar;

    DocumentActivity activity;


    /**
     * Hides the select bar and shows the search bar if present; select_bar is used without a null
     * check, so the activity's layout must contain it.
     */
    public Music_Adapter(final DocumentActivity activity, Context context, String[] musicList, ArrayList<Bitmap> musicCover, ArrayList<String> cover, List<Map<String, Object>> infos, PopMenu popMenu) {
        _inflater = LayoutInflater.from(context);

        Music_list = musicList;

        Music_cover = musicCover;

        Cover = cover;


        mContext = context;

        this.music_info = infos;

        this.activity = activity;

        this.popMenu = popMenu;

        search_bar = (LinearLayout) ((Activity) mContext).findViewById(R.id.search_bar);
        LinearLayout layout = (LinearLayout) activity.findViewById(R.id.select_bar);
        if (search_bar != null) {
            search_bar.setVisibility(View.VISIBLE);
        }
        layout.setVisibility(View.GONE);

    }

    @Override
    public int getCount() {
        return Music_list.length;
    }

    @Override
    public Object getItem(int i) throws IndexOutOfBoundsException {
        return Music_list[i];
    }

    @Override
    public long getItemId(int i) throws IndexOutOfBoundsException {
        if (i < getCount() && i >= 0)
            return i;
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LinearLayout select_bar = (LinearLayout) activity.findViewById(R.id.select_bar);
        TextView select_number = (TextView) activity.findViewById(R.id.select_number);
        if (convertView == null) {
            // Only new inflations check the device, and once set, the tablet length stays for
            // every later row.
            if (Config.istablet) {
                lengths = Config.tablet_text_length;
            }
            convertView = _inflater.inflate(R.layout.document_music, null);
        }

        TextView text;

        ImageView img;

        final CheckBox checkbox;


        text = (TextView) convertView.findViewById(R.id.type);
        img = (ImageView) convertView.findViewById(R.id.type_pic);


        checkbox = (CheckBox) convertView.findViewById(R.id.favorite_select);
        // A click listener rather than a checked-change listener, so the setChecked calls that
        // restore favorites below send no requests; only user taps do.
        checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A missing or false entry counts as not favorite, so the tap makes the track one;
                // otherwise the tap removes it.
                if (state.get(position) == null || !state.get(position)) {
                    state.put(position, true);

                    checkbox.setChecked(true);

                    // In the search layers the rows are search results, so
                    // SearchUtil.music_id_list maps the row to its index in the full list;
                    // elsewhere the row's own ID field gives that index.
                    if (DocumentActivity.Layer.equals("SearchInMusic") || DocumentActivity.Layer.equals("SearchInFavorite")) {
                        DocumentActivity.music_info.get(SearchUtil.music_id_list.get(position))
                                .put("Favorite", "1");
                    } else {
                        DocumentActivity.music_info.get((int) music_info.get(position).get("ID"))
                                .put("Favorite", "1");
                    }
                    // The request and the wait for its response run on a new thread so the UI
                    // thread is not held while waiting.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String temp_name = "";
                            try {
                                // If encoding fails, temp_name stays empty and the request is sent
                                // with an empty file name.
                                temp_name = new String(Music_list[position].getBytes("UTF-8"));
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            // JSONObject.quote escapes the name into a JSON string literal, giving
                            // a body with a single FileName field.
                            TransferAgent.sendRequest(Config.apiIP, "AddFileIntoFavoriteList", "{\n" + "  \"FileName\" : " + JSONObject.quote(temp_name) + "\n}");
                            TransferAgent.waitToResponse();
                        }
                    }).start();

                } else {

                    state.remove(position);

                    checkbox.setChecked(false);

                    if (DocumentActivity.Layer.equals("SearchInMusic") || DocumentActivity.Layer.equals("SearchInFavorite")) {
                        DocumentActivity.music_info.get(SearchUtil.music_id_list.get(position))
                                .put("Favorite", "0");
                    } else {
                        DocumentActivity.music_info.get((int) music_info.get(position).get("ID"))
                                .put("Favorite", "0");
                    }
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            TransferAgent.sendRequest(Config.apiIP, "DeleteFileFromFavoriteList", "{\n" + "  \"FileName\" : " + JSONObject.quote(Music_list[position]) + "\n}");
                            TransferAgent.waitToResponse();
                        }
                    }).start();


                }


                // After a favorite tap the count reflects favorites, and both selection views are
                // hidden.
                Config.music_select = state.size();
                select_bar.setVisibility(View.GONE);
                select_number.setVisibility(View.GONE);
            }
        });

        // Shorten long file names while keeping the extension visible
        String[] name = Music_list[position].split("/");
        // Worked case: a.b.mp3 gives n = [a, b, mp3] and na = a.b. With lengths 10, a 12-character
        // na such as abcdefghijkl shows as abc....mp3, keeping lengths - 7 = 3 characters. A name
        // with no dot leaves na empty, so song shows as .song.
        String[] n = name[name.length - 1].split("\\.");
        String na = "";
        for (int i = 0; i < n.length - 1; i++) {
            na += n[i];
            if (i != n.length - 2)
                na += ".";
        }
        if (na.length() > lengths) {
            text.setText(na.substring(0, lengths - 7) + "...." + n[n.length - 1]);
        } else {
            text.setText(na + "." + n[n.length - 1]);
        }


        img.setImageResource(R.drawable.music);


        // An empty info list skips restoring favorites; otherwise each row's Favorite value must
        // be present, with "1" meaning favorite.
        if (music_info.size() != 0) {
            if (music_info.get(position).get("Favorite").equals("1")) {

                state.put(position, true);
                checkbox.setChecked(true);
            } else {
                state.remove(position);
                checkbox.setChecked(false);
            }
        }

        final CheckBox multiCheckBox;
        final LinearLayout relativeLayout;

        multiCheckBox = (CheckBox) convertView.findViewById(R.id.select);
        relativeLayout = (LinearLayout) convertView.findViewById(R.id.layout);

        // Registered before the setChecked calls below, so restoring a recycled row's selection
        // also runs this listener for the new position.
        multiCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    editState.put(position, isChecked);

                    relativeLayout.setBackgroundResource(R.drawable.itab_t);

                    if (editState.size() == Music_list.length) {
                        DocumentActivity.select_s(true);
                    }
                } else {
                    editState.remove(position);
                    relativeLayout.setBackgroundResource(R.drawable.tab_t);

                    if (editState.size() != Music_list.length) {
                        DocumentActivity.select_s(false);
                    }
                }


                Config.music_select = editState.size();

                select_bar.setVisibility(View.VISIBLE);
                select_number.setVisibility(View.VISIBLE);
                search_bar.setVisibility(View.GONE);

                // Caps the shown count at the size of music_info; for example, 7 entries in
                // editState with 5 info entries shows 5.
                if (Config.music_select > music_info.size()) {
                    Config.music_select = music_info.size();
                }

                select_number.setText(Config.music_select + " " + activity.getResources().getText(R.string.selected));

                // Going from one to two selections switches the pop menu to its multi form;
                // falling below two switches it back only while its window is showing, otherwise
                // only the flag is cleared.
                if (Config.music_select > 1 && !multiChooseMode) {
                    popMenu.changeToMuti(true, PopMenu.DOCUMENT);
                    multiChooseMode = true;
                } else if (Config.music_select < 2 && multiChooseMode && popMenu.getPop().isShowing()) {
                    popMenu.changeToMuti(false, PopMenu.DOCUMENT);
                    multiChooseMode = false;
                } else if (Config.music_select < 2 && multiChooseMode) {
                    multiChooseMode = false;
                }

                // With nothing selected the search bar returns; search_bar is used here without a
                // null check, so the layout must contain it when this runs.
                if (Config.music_select == 0) {
                    select_bar.setVisibility(View.GONE);
                    select_number.setVisibility(View.GONE);
                    search_bar.setVisibility(View.VISIBLE);
                }

            }
        });


        // An absent key means unselected; a present key is rewritten as true.
        if (editState.get(position) == null) {
            editState.remove(position);
            multiCheckBox.setChecked(false);
        } else {
            editState.put(position, true);
            multiCheckBox.setChecked(true);
        }

        // Type 1 shows only the selection checkbox; any other type shows only the favorite
        // checkbox.
        if (activity.type == 1) {
            checkbox.setVisibility(View.GONE);
            multiCheckBox.setVisibility(View.VISIBLE);
        } else {
            checkbox.setVisibility(View.VISIBLE);
            multiCheckBox.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

}
