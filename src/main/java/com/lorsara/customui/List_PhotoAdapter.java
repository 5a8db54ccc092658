/*
 * Binds an array of photo paths to list rows, each showing the last path segment as a name and a
 * thumbnail fetched by Universal Image Loader. A per-row checkbox records selection in the static
 * state map, which starts as the same map object as Document_Adapter.state, so selections made
 * through either adapter land in one place. Each toggle recounts the map into Config.music_select,
 * updates the activity's select bar, select count and search bar, and switches the pop menu
 * between its single and multi forms. The constructor looks up views in the activity, so the
 * activity's layout must already be set when the adapter is built.
 */
package com.lorsara.customui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.lorsara.cloud.DocumentActivity;
import com.lorsara.cloud.R;
import com.lorsara.settings.Config;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class List_PhotoAdapter extends BaseAdapter {


    /**
     * Set when the selected count rises above one and cleared when it falls below two, so the pop
     * menu is switched only when that boundary is crossed.
     */
    private boolean multiChooseMode = false;

    private PopMenu popMenu;
    int count = 0;

    /**
     * Keyed by row position; a present key means that row is checked, and this adapter only ever
     * stores true. Being static, it outlives any one adapter instance.
     */
    public static HashMap<Integer, Boolean> state = Document_Adapter.state;

    private LayoutInflater _inflater;

    public String[] Photo_list;

    ImageLoader imageLoader;

    Context mContext;

    /**
     * Reassigned on every getView call, so it refers to the checkbox of the most recently bound
     * row, not to any fixed row.
     */
    public CheckBox checkbox;

    DocumentActivity activity;
    private LinearLayout search_bar;


    DisplayImageOptions options;


    /**
     * The activity layout must contain select_bar, because it is hidden here without a null check.
     * search_bar may be missing; it is checked for null wherever it is used.
     */
    public List_PhotoAdapter(DocumentActivity activity, String[] PhotoList, PopMenu popMenu, ImageLoader imageLoader) {
        this.popMenu = popMenu;
        this.activity = activity;
        this.Photo_list = PhotoList;
        this.mContext = activity;
        this.imageLoader = imageLoader;

        search_bar = (LinearLayout) ((Activity) mContext).findViewById(R.id.search_bar);
        LinearLayout layout = (LinearLayout) this.activity.findViewById(R.id.select_bar);
        if (search_bar != null) {
            search_bar.setVisibility(View.VISIBLE);
        }
        layout.setVisibility(View.GONE);

        _inflater = LayoutInflater.from(mContext);

        // Rows show the photo_l drawable until their image arrives, and loaded images are kept in
        // both the memory and disc caches.
        options = new DisplayImageOptions.Builder().showStubImage(R.drawable.photo_l).cacheInMemory(true).cacheOnDisc(true).build();


        File cacheDir = StorageUtils.getCacheDirectory(mContext);
        // Images are cached on disc in the app's cache directory with no size limit, and in memory
        // in a frequency-limited cache capped at 2000000, keeping one size per image. Up to 10
        // loader threads run at NORM_PRIORITY - 2, that is 5 - 2 = 3, below normal priority.
        imageLoader.init(new ImageLoaderConfiguration.Builder(mContext).discCache(new UnlimitedDiscCache(cacheDir)).memoryCache(new UsingFreqLimitedMemoryCache(2000000)).denyCacheImageMultipleSizesInMemory().threadPoolSize(10).threadPriority(Thread.NORM_PRIORITY - 2).defaultDisplayImageOptions(DisplayImageOptions.createSimple()).build());

    }

    @Override
    public int getCount() {
        return Photo_list.length;
    }

    @Override
    public Object getItem(int i) throws IndexOutOfBoundsException {
        return Photo_list[i];

    }

    @Override
    public long getItemId(int i) throws IndexOutOfBoundsException {
        // Returns the position itself whether or not it is in range, so ids always equal
        // positions.
        if (i < getCount() && i >= 0)
            return i;
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A null convertView is inflated without a parent; a recycled row is kept and rebound by
        // the steps below.
        if (convertView == null) {
            convertView = _inflater.inflate(R.layout.list_item_photo, null);
        }

        TextView text;

        ImageView img;

        // Looked up on each bind and used without a null check, so the activity layout must
        // contain select_bar and select_number.
        LinearLayout select_bar = (LinearLayout) activity.findViewById(R.id.select_bar);

        final TextView select_number = (TextView) activity.findViewById(R.id.select_number);

        final LinearLayout relativeLayout;

        text = (TextView) convertView.findViewById(R.id.type);
        img = (ImageView) convertView.findViewById(R.id.type_pic);
        relativeLayout = (LinearLayout) convertView.findViewById(R.id.layout);

        checkbox = (CheckBox) convertView.findViewById(R.id.select);
        checkbox.setVisibility(View.INVISIBLE);

        // Registered before the setChecked calls below, so when restoring a recycled row's check
        // state changes it, this listener also runs for the new position.
        checkbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    state.put(position, true);

                    relativeLayout.setBackgroundResource(R.drawable.itab_t);

                    // With five photos, the fifth check brings the size to 5 and select_s(true) is
                    // called; unchecking one of them brings it to 4 and select_s(false) follows.
                    if (state.size() == Photo_list.length) {
                        DocumentActivity.select_s(true);
                    }
                } else {
                    state.remove(position);
                    relativeLayout.setBackgroundResource(R.drawable.tab_t);

                    if (state.size() != Photo_list.length) {
                        DocumentActivity.select_s(false);
                    }
                }


                // Config.music_select holds the current count, and it is the number shown in the
                // select_number text.
                Config.music_select = state.size();

                select_bar.setVisibility(View.VISIBLE);
                select_number.setVisibility(View.VISIBLE);
                if (search_bar != null) {
                    search_bar.setVisibility(View.GONE);
                }

                select_number.setText(Config.music_select + " " + mContext.getResources().getText(R.string.selected));

                // Going from one to two selections switches the pop menu to its multi form;
                // dropping back below two switches it back only while the pop window is showing,
                // otherwise only the flag is cleared so the next rise switches again.
                if (Config.music_select > 1 && !multiChooseMode) {
                    popMenu.changeToMuti(true, PopMenu.DOCUMENT);
                    multiChooseMode = true;
                }

                else if (Config.music_select < 2 && multiChooseMode && popMenu.getPop().isShowing()) {
                    popMenu.changeToMuti(false, PopMenu.DOCUMENT);
                    multiChooseMode = false;
                }

                else if (state.size() < 2 && multiChooseMode) {
                    multiChooseMode = false;
                }

                // An empty selection hides the bars shown above and returns the activity to its
                // search view.
                if (state.size() == 0) {
                    select_bar.setVisibility(View.GONE);
                    select_number.setVisibility(View.GONE);
                    if (search_bar != null) {
                        search_bar.setVisibility(View.VISIBLE);
                    }
                }

            }
        });

        // An absent key means unchecked, and removing it again changes nothing; a present key is
        // rewritten as true.
        if (state.get(position) == null) {
            state.remove(position);
            checkbox.setChecked(false);
        } else {
            state.put(position, true);
            checkbox.setChecked(true);
        }

        // When the activity's type is 1 the checkbox is shown for selecting; otherwise it stays
        // invisible but keeps its restored state.
        if (activity.type == 1) {
            checkbox.setVisibility(View.VISIBLE);
        } else {
            checkbox.setVisibility(View.INVISIBLE);
        }

        // A path with no slash splits into one element, so the whole string becomes the name; for
        // /a/b/c.jpg the name is c.jpg.
        String[] name = Photo_list[position].split("/");
        text.setText(name[name.length - 1]);

        // Percent signs in the path are escaped so the loader does not treat them as URI escapes
        imageLoader.displayImage(Photo_list[position].replace("%", "%25"), img, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // Retry with the ".Fujitsu/" directory segment stripped from the path
                String path = imageUri.replace(".Fujitsu/", "");
                // The retry uses the loader's default display options and passes no listener, so a
                // second failure is not retried again.
                imageLoader.displayImage(path, (ImageView) view);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

            }
        });


        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * Fades an image in over 500 ms the first time its URI finishes loading and sets the bitmap
     * directly on later loads. The static list of seen URIs is shared by every instance and
     * wrapped as synchronized so concurrent access is serialized.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                } else {
                    imageView.setImageBitmap(loadedImage);
                }
                displayedImages.add(imageUri);
            }
        }
    }
}
