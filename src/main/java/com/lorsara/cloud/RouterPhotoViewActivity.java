/*
 * Shows a swipeable gallery of photo paths passed in the launching intent, one
 * RouterPhotoViewFragment per page, with a toolbar title and a bottom panel for deleting or
 * sharing the photo on screen. onCreate picks a landscape or portrait layout, reads the list and
 * start index, then sets up the toolbar and the pager. Each page change stores the chosen path in
 * mPhotoPath, which the delete button reads when clicked. In landscape the toolbar and panel are
 * shown briefly and then hidden, and a long press on a page toggles them through
 * showHideControlPanel. A successful delete returns RESULT_OK and closes the screen.
 */
package com.lorsara.cloud;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorsara.afile.utils.SimpleUtils;
import com.lorsara.cloud.task.DeleteFileTask;
import com.lorsara.settings.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RouterPhotoViewActivity extends AppCompatActivity {

    private static final String TAG = "RouterPhotoViewActivity";

    private LinearLayout photoAction;
    private View photoactionShadow;
    private FrameLayout deleteBtn;
    private FrameLayout shareBtn;
    private Toolbar toolbar;
    private View toolbarShadow;

    /**
     * Set once in onCreate from the display size; it decides the layout, the system bar mode and
     * whether the control panel can be toggled at all.
     */
    private boolean isLandscape;

    /**
     * Path of the page on screen; it is updated on every page change and read by the delete button
     * and its debug log line.
     */
    private String mPhotoPath = "";
    /**
     * Replaced by the intent's list when one is given, otherwise it stays empty.
     */
    private List<String> mPhotoList = new ArrayList<String>();
    /**
     * Index of the first page to show; it stays 0 when the intent omits it.
     */
    private int mPosition;

    /**
     * Extra keys for callers: a string ArrayList of photo paths, and the int index to open at.
     */
    public static final String INTENT_EXTRA_FILE_LIST = "INTENT_EXTRA_FILE_LIST";
    public static final String INTENT_EXTRA_FILE_POSITION = "INTENT_EXTRA_FILE_POSITION";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This has to run before setContentView, because a window feature can only be requested
        // before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Check if this activity is in landscape mode
        Display display = getWindowManager().getDefaultDisplay();
        // Width greater than height counts as landscape, so a 1920 x 1080 display is landscape
        // while a square display is treated as portrait.
        isLandscape = display.getWidth() > display.getHeight();

        if (isLandscape) {
            // Hide the status bar on landscape mode
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            hideNavigationBar();
            // Landscape uses its own layout; the rest of the class looks up the same view ids in
            // either layout and uses them without null checks.
            setContentView(R.layout.activity_router_photo_view_l);

        } else {
            // Clearing all UI visibility flags brings back the status and navigation bars in
            // portrait.
            showNavigationBar();
            setContentView(R.layout.activity_router_photo_view);
        }


        if (getIntent().hasExtra(INTENT_EXTRA_FILE_LIST)) {
            mPhotoList = getIntent().getStringArrayListExtra(INTENT_EXTRA_FILE_LIST);
        }
        if (getIntent().hasExtra(INTENT_EXTRA_FILE_POSITION)) {
            mPosition = getIntent().getIntExtra(INTENT_EXTRA_FILE_POSITION, 0);
        }

        // Order matters: initToolbar clears the title text, and initImageView then writes the
        // first photo's file name into it; if they were swapped, the name would be wiped.
        initToolbar();
        initImageView();

    }

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarShadow = findViewById(R.id.view_shadow).findViewById(R.id.view_shadow);

        photoAction = (LinearLayout) findViewById(R.id.ll_photo_action);
        photoactionShadow = findViewById(R.id.view_shadow_reverse).findViewById(R.id.view_shadow_reverse);

        TextView tvPhotoTitle = (TextView) findViewById(R.id.toolbar_title);
        tvPhotoTitle.setText("");

        // Set toolbar
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The layout's own toolbar_title view shows the file name, so the action bar's
            // built-in title is turned off.
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_router_nav_back);
        }

        // In landscape the panel is shown on the first pass through photoAction's message queue
        // and hidden again 1.5 s later.
        if (isLandscape) {
            // Show control bar on enter view
            photoAction.post(new Runnable() {
                @Override
                public void run() {
                    showHideControlPanel(true);
                }
            });

            // Hide control panel after 1.5 sec
            photoAction.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showHideControlPanel(false);
                }
            }, 1500);
        }
    }

    private void initImageView() {

        ViewPager mViewPager = (ViewPager) findViewById(R.id.viewPager);
        // Keeps up to three pages on each side of the current one alive, so nearby photos stay
        // loaded while swiping.
        mViewPager.setOffscreenPageLimit(3);
        // The adapter copies the list, and the pages are built from that copy.
        RouterPhotoPagerAdapter mPagerAdapter = new RouterPhotoPagerAdapter(getSupportFragmentManager(), mPhotoList);
        mViewPager.setAdapter(mPagerAdapter);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Stores the new page's path for the delete button, shows its file name, and sets
                // the panel's click listeners again.
                mPhotoPath = mPhotoList.get(position);
                TextView tvPhotoTitle = (TextView) findViewById(R.id.toolbar_title);
                File f = new File(mPhotoPath);
                tvPhotoTitle.setText(f.getName());
                initBottomPanel();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // A pager that opens at index 0 reports no page selection, so the first page's path, title
        // and panel are set by hand here. For any other index, setCurrentItem moves the pager and
        // the listener above does the same work. The list must hold at least one path, because
        // get(0) is read directly.
        if (mPosition == 0) {
            mPhotoPath = mPhotoList.get(mPosition);
            TextView tvPhotoTitle = (TextView) findViewById(R.id.toolbar_title);
            File f = new File(mPhotoPath);
            tvPhotoTitle.setText(f.getName());
            initBottomPanel();
        } else {
            mViewPager.setCurrentItem(mPosition, false);
        }
    }

    /**
     * Sets click listeners on the delete and share buttons. It runs again on every page change,
     * and because the delete listener reads mPhotoPath at click time, it always acts on the page
     * on screen.
     */
    private void initBottomPanel() {
        // Photo delete
        deleteBtn = (FrameLayout) findViewById(R.id.btn_photo_delete);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // showDeleteDialog takes an array of paths, which it passes on to
                // DeleteFileTask.execute.
                showDeleteDialog(new String[]{mPhotoPath});
            }
        });

        shareBtn = (FrameLayout) findViewById(R.id.btn_photo_share);
        // Photo share
        shareBtn.findViewById(R.id.btn_photo_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the bitmap currently decoded in the current page's iv_photo view, written
                // out as a new PNG, rather than the file at mPhotoPath. Nothing is sent when that
                // view holds no bitmap.
                ViewPager pager = (ViewPager) findViewById(R.id.viewPager);
                // For a page that already exists, instantiateItem returns the existing fragment
                // rather than building a new one, so this reaches the page on screen.
                Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
                Uri imageUri = getLocalBitmapUri((ImageView) page.getView().findViewById(R.id.iv_photo));

                if (imageUri != null) {
                    // Construct a ShareIntent with link to image
                    Intent shareIntent = SimpleUtils.shareExcludingApp(RouterPhotoViewActivity.this,
                            SimpleUtils.getPackageName(),
                            imageUri,
                            null);// Launch sharing dialog for image
                    startActivity(shareIntent);
                }
            }
        });

    }

    /**
     * Toggle used by a page's long press: it shows the panel when it is not VISIBLE and hides it
     * otherwise. In portrait it does nothing, so the panel stays as laid out.
     */
    protected void showHideControlPanel() {
        if (isLandscape) {
            boolean show = (photoAction.getVisibility() != View.VISIBLE);
            showHideControlPanel(show);
        }
    }

    private void showHideControlPanel(boolean show) {

        if (show) {
            // Show control panel
            photoAction.setVisibility(View.VISIBLE);
            photoactionShadow.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
            toolbarShadow.setVisibility(View.VISIBLE);

            // Each bringToFront raises its view above its siblings; the toolbar goes last, so it
            // ends up above the others that share its parent.
            photoAction.bringToFront();
            photoactionShadow.bringToFront();
            toolbarShadow.bringToFront();
            toolbar.bringToFront();

        } else {
            // Hide control panel
            photoAction.setVisibility(View.GONE);
            photoactionShadow.setVisibility(View.GONE);
            toolbar.setVisibility(View.GONE);
            toolbarShadow.setVisibility(View.GONE);
        }
    }

    private void hideNavigationBar() {
        // In sticky immersive mode a swipe from the screen edge shows the bars briefly, and they
        // then hide again without these flags being reset.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); // hide nav bar
    }

    private void showNavigationBar() {
        getWindow().getDecorView().setSystemUiVisibility(0);
    }

    private void showDeleteDialog(final String[] filePath) {

        // Only the positive button acts; the cancel button just closes the dialog.
        new MaterialDialog.Builder(this)
                .content(R.string.dialog_delete_content)
                .positiveText(R.string.dialog_deletefile)
                .positiveColorRes(R.color.button_red)
                .negativeText(R.string.dialog_cancel)
                .negativeColorRes(R.color.blue)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (Config.DEBUG) Log.d(TAG, "Photo deleted: " + mPhotoPath);
                        DeleteFileTask mDeleteTask = new DeleteFileTask(
                                RouterPhotoViewActivity.this,
                                SimpleUtils.ExplorerType.ALBUM,
                                new DeleteFileTask.TaskFinishListener() {
                                    @Override
                                    public void onTaskFinished(String result) {
                                        // On "OK" the caller is told through RESULT_OK and this
                                        // screen closes; any other result keeps the screen open
                                        // and shows a failure message.
                                        if (result.equals("OK")) {
                                            setResult(Activity.RESULT_OK);
                                            finish();
                                        } else {
                                            new MaterialDialog.Builder(RouterPhotoViewActivity.this)
                                                    .content(R.string.edit_operate_fail)
                                                    .positiveText(R.string.btn_ok)
                                                    .show();
                                        }
                                    }
                                });
                        mDeleteTask.execute(filePath);
                    }
                })
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow closes the viewer.
            case android.R.id.home:
                finish();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds one RouterPhotoViewFragment per path. It keeps its own copy of the list and its size,
     * so later changes to the activity's list do not change the page count; a null list gives zero
     * pages.
     */
    private static class RouterPhotoPagerAdapter extends FragmentStatePagerAdapter {

        private int itemSize = 0;
        private final List<String> dataList;

        public RouterPhotoPagerAdapter(FragmentManager fm,
                                       List<String> dataList) {
            super(fm);
            if (dataList != null) {
                this.dataList = new ArrayList<String>(dataList);
                this.itemSize = dataList.size();
            } else {
                this.dataList = new ArrayList<>();
            }
        }

        @Override
        public int getCount() {
            return itemSize;
        }

        @Override
        public Fragment getItem(int position) {
            // The state adapter can drop the fragments of far-off pages and call this again when
            // they come back, so each call builds a fresh page from the path.
            RouterPhotoViewFragment fm = RouterPhotoViewFragment.newInstance(dataList.get(position));
            return fm;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "Page " + position;
        }

    }

    /**
     * Writes the ImageView's bitmap to a new PNG in the app's external Pictures directory and
     * returns a file Uri for it. The file name carries the current time in milliseconds, so each
     * share creates a separate file. It returns null when the drawable is not a BitmapDrawable or
     * when writing throws an IOException.
     */
    public Uri getLocalBitmapUri(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        Bitmap bmp = null;
        if (drawable instanceof BitmapDrawable) {
            bmp = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        } else {
            return null;
        }
        // Store image in the app's external pictures directory
        Uri bmpUri = null;
        try {
            File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                    "share_image_" + System.currentTimeMillis() + ".png");
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality value of 90 has no effect on the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();
            bmpUri = Uri.fromFile(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bmpUri;
    }

    /**
     * Mode 0 pushes the panel and its shadow down by an offset derived from the action bar height
     * dimension. Mode 1 slides both back to their laid-out position over 500 ms, after a 300 ms
     * delay. Any other mode does nothing.
     */
    private void setBottomPanelAnimation(int mode) {
        LinearLayout photoControlPanel = (LinearLayout) findViewById(R.id.ll_photo_action);
        View photoControlPanelShadow = photoactionShadow;

        switch (mode) {
            case 0:
                // Move the panel below the screen edge
                float offset = SimpleUtils.dpToPx(getResources()
                        .getDimensionPixelSize(R.dimen.abc_action_bar_default_height_material));
                photoControlPanel.setTranslationY(offset);
                photoControlPanelShadow.setTranslationY(offset);
                break;
            case 1:
                // Slide the panel back into place
                photoControlPanelShadow.animate()
                        .translationY(0)
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .setDuration(500)
                        .setStartDelay(300);

                photoControlPanel.animate()
                        .translationY(0)
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .setDuration(500)
                        .setStartDelay(300);

                break;
            default:
                break;
        }
    }
}
