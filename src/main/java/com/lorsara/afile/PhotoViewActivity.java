/*
 * Pages through a list of image paths passed by intent and shows a panel to delete, bookmark or
 * share the current photo. onCreate picks the landscape or portrait layout by comparing the
 * display's width and height. It then reads the path list and start position and builds the
 * toolbar and the pager. Each page change updates mPhotoPath and the toolbar title, and the panel
 * buttons read mPhotoPath when clicked. Deleting runs DeleteTask and returns its result list to
 * the caller under INTENT_EXTRA_SYNC_LIST, and toggling a bookmark sets RESULT_OK. In landscape
 * the toolbar and panel appear after layout and hide again after 1500 ms.
 */
package com.lorsara.afile;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorsara.afile.database.BookmarksHelper;
import com.lorsara.afile.task.DeleteTask;
import com.lorsara.afile.utils.SimpleUtils;
import com.lorsara.cloud.R;
import com.lorsara.settings.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoViewActivity extends AppCompatActivity {

    /**
     * Intent keys: the ArrayList of paths to show, the index to open first, and the result extra
     * that carries the list returned by DeleteTask.
     */
    public static final String INTENT_EXTRA_FILE_LIST = "INTENT_EXTRA_FILE_LIST";
    public static final String INTENT_EXTRA_FILE_POSITION = "INTENT_EXTRA_FILE_POSITION";
    public static final String INTENT_EXTRA_SYNC_LIST = "INTENT_EXTRA_SYNC_LIST";

    /**
     * Stays an empty list unless the intent carries INTENT_EXTRA_FILE_LIST.
     */
    private List<String> mPhotoList = new ArrayList<String>();
    private int mPosition;
    /**
     * Empty until a page has been shown. initBottomPanel does nothing while it is empty.
     */
    private String mPhotoPath = "";
    private boolean isLandscape;
    private Toolbar toolbar;
    private LinearLayout photoAction;
    private View toolbarShadow;
    private View photoactionShadow;
    private BookmarksHelper db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Display display = getWindowManager().getDefaultDisplay();
        // Orientation is judged from the raw display size, not from the configuration. A square
        // display counts as portrait.
        isLandscape = display.getWidth() > display.getHeight();
        if (isLandscape) {
            // Landscape also hides the status and navigation bars, leaving the photo the whole
            // screen.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            hideNavigationBar();
            setContentView(R.layout.activity_photo_view_l);
        } else {
            showNavigationBar();
            setContentView(R.layout.activity_photo_view);
        }

        // Both extras are optional. Without them the list stays empty and the position stays 0.
        if (getIntent().hasExtra(INTENT_EXTRA_FILE_LIST)) {
            mPhotoList = getIntent().getStringArrayListExtra(INTENT_EXTRA_FILE_LIST);
        }
        if (getIntent().hasExtra(INTENT_EXTRA_FILE_POSITION)) {
            mPosition = getIntent().getIntExtra(INTENT_EXTRA_FILE_POSITION, 0);
        }

        initToolbar();

        initImageView();
    }

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarShadow = findViewById(R.id.view_shadow).findViewById(R.id.view_shadow);

        photoAction = (LinearLayout) findViewById(R.id.ll_photo_action);
        photoactionShadow = findViewById(R.id.view_shadow_reverse).findViewById(R.id.view_shadow_reverse);

        TextView textViewTitle = (TextView) findViewById(R.id.toolbar_title);
        textViewTitle.setText("");

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.btn_storage_nav_back);
        }

        // The first post shows the controls once the panel has been laid out. The delayed one
        // hides them 1500 ms later, so landscape starts with the controls only briefly visible.
        if (isLandscape) {
            photoAction.post(new Runnable() {
                @Override
                public void run() {
                    showHideControlPanel(true);
                }
            });

            photoAction.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showHideControlPanel(false);
                }
            }, 1500);
        }
    }

    private void initImageView() {
        final ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        final MyPagerAdapter adapter = new MyPagerAdapter(getSupportFragmentManager(), mPhotoList);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //do nothing
            }

            @Override
            public void onPageSelected(int position) {
                // The panel listeners read this field at click time, so they act on whichever page
                // is current.
                mPhotoPath = mPhotoList.get(position);
                ((TextView) findViewById(R.id.toolbar_title)).setText(new File(mPhotoPath).getName());
                initBottomPanel();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                //do nothing
            }
        });
        // setCurrentItem(0) on a new pager does not change the page, so onPageSelected would not
        // fire, and the first page is set up here directly. This branch expects at least one path.
        // For any other start index, setCurrentItem fires onPageSelected, which does the same
        // setup.
        if (mPosition == 0) {
            mPhotoPath = mPhotoList.get(mPosition);
            ((TextView) findViewById(R.id.toolbar_title)).setText(new File(mPhotoPath).getName());
            initBottomPanel();
        } else {
            viewPager.setCurrentItem(mPosition, false);
        }
    }

    /**
     * Runs on every page change: it builds a new BookmarksHelper, updates the heart icon and sets
     * the button listeners again.
     */
    private void initBottomPanel() {
        if (mPhotoPath.isEmpty()) {
            return;
        }
        db = new BookmarksHelper(this);
        invalidateFavIcon();

        findViewById(R.id.btn_photo_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog(new String[]{mPhotoPath});
            }
        });
        findViewById(R.id.btn_photo_fav).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the toggle the icon is re-read from isBookmarkExist, and RESULT_OK tells
                // the caller that bookmarks may have changed.
                db.addOrRemoveBookmark("bookmarks", mPhotoPath);
                invalidateFavIcon();
                setResult(RESULT_OK);
            }
        });
        findViewById(R.id.btn_photo_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File file = new File(mPhotoPath);
                Intent intent = SimpleUtils.shareExcludingApp(
                        PhotoViewActivity.this, SimpleUtils.getPackageName(), mPhotoPath, null);
                startActivity(intent);
            }
        });
    }

    /**
     * Toggles the controls in landscape and does nothing in portrait.
     */
    protected void showHideControlPanel() {
        if (isLandscape) {
            showHideControlPanel(photoAction.getVisibility() != View.VISIBLE);
        }
    }

    /**
     * Showing brings the views to the front in order, ending with the toolbar so it sits on top of
     * its shadow. Hiding uses GONE, so the views also stop taking up layout space.
     */
    private void showHideControlPanel(boolean show) {
        if (show) {
            photoAction.setVisibility(View.VISIBLE);
            photoactionShadow.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
            toolbarShadow.setVisibility(View.VISIBLE);
            photoAction.bringToFront();
            photoactionShadow.bringToFront();
            toolbarShadow.bringToFront();
            toolbar.bringToFront();
        } else {
            photoAction.setVisibility(View.GONE);
            photoactionShadow.setVisibility(View.GONE);
            toolbar.setVisibility(View.GONE);
            toolbarShadow.setVisibility(View.GONE);
        }
    }

    private void hideNavigationBar() {
        View decorView = getWindow().getDecorView();
        // Sticky immersive mode hides the navigation and status bars and lets a swipe bring them
        // back only for a short time.
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
    }

    private void showNavigationBar() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    /**
     * Needs db to be set, which initBottomPanel does before calling this.
     */
    private void invalidateFavIcon() {
        ImageView imageView = (ImageView) findViewById(R.id.img_video_heart);
        if (db.isBookmarkExist("bookmarks", mPhotoPath)) {
            imageView.setImageResource(R.drawable.btn_heart_h);
        } else {
            imageView.setImageResource(R.drawable.btn_video_heart);
        }
    }

    /**
     * Only the positive button acts. The paths to delete are fixed when the dialog opens, while
     * the debug log reads mPhotoPath when the button is pressed.
     */
    private void showDeleteDialog(String[] deleteList) {
        new MaterialDialog.Builder(this)
                .content(R.string.dialog_delete_content)
                .positiveText(R.string.dialog_deletefile)
                .positiveColorRes(R.color.button_red)
                .negativeText(R.string.dialog_cancel)
                .negativeColorRes(R.color.blue)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (Config.DEBUG) {
                            Log.d(TAG, "Photo deleted: " + mPhotoPath);
                        }
                        // Runs on the thread pool executor rather than the default serial one.
                        // When the task finishes, the activity sends the result list back and
                        // closes.
                        new DeleteTask(PhotoViewActivity.this, new DeleteTask.TaskFinishListener() {
                            @Override
                            public void onTaskFinished(List<String> result) {
                                Intent intent = new Intent();
                                // Copied into an ArrayList so the list can be put in the intent as
                                // a Serializable extra.
                                intent.putExtra(INTENT_EXTRA_SYNC_LIST, new ArrayList<>(result));
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, deleteList);
                    }
                })
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Keeps its own copy of the paths, and the page count is fixed when the adapter is built. A
     * null list gives zero pages.
     */
    private static class MyPagerAdapter extends FragmentStatePagerAdapter {

        private final List<String> dataList;
        private int itemSize = 0;

        public MyPagerAdapter(FragmentManager fm, List<String> dataList) {
            super(fm);
            if (dataList != null) {
                this.dataList = new ArrayList<>(dataList);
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
            // Each page is a new PhotoViewFragment for the path at that index.
            return PhotoViewFragment.newInstance(dataList.get(position));
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are zero-based, so the first page is "Page 0".
            return "Page " + position;
        }
    }

    private static final String TAG = "PhotoViewActivity";

}
