/*
 * Shows a six-page sliding tutorial and, when the user skips, records that the intro was seen and
 * opens MainActivity. onCreate lets the window draw behind a transparent status bar, inflates the
 * container layout and, only on a fresh start, installs a TutorialFragment. The fragment asks
 * TutorialPagesProvider for each page's layout and the views that shift while the page scrolls.
 * OnSkipClickListener writes the flag and then leaves the activity.
 */
package com.lorsara.afile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.cleveroad.slidingtutorial.Direction;
import com.cleveroad.slidingtutorial.IndicatorOptions;
import com.cleveroad.slidingtutorial.PageOptions;
import com.cleveroad.slidingtutorial.TransformItem;
import com.cleveroad.slidingtutorial.TutorialFragment;
import com.cleveroad.slidingtutorial.TutorialOptions;
import com.cleveroad.slidingtutorial.TutorialPageOptionsProvider;
import com.lorsara.afile.database.TinyDB;
import com.lorsara.cloud.R;

public class IntroActivity extends Activity {

    /**
     * With both counts at 6, positions 0 to 5 map straight onto the six cases in
     * TutorialPagesProvider. A larger page count would wrap around and repeat layouts, so position
     * 7 would show the second page again.
     */
    private static final int TOTAL_PAGES = 6;
    private static final int ACTUAL_PAGES_COUNT = 6;

    private int[] mPagesColors;

    /**
     * Starts MainActivity, not this screen. The given context is used only to build and fire the
     * intent.
     */
    public static void start(@NonNull final Context context) {
        final Intent intent = new Intent(context, MainActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The system UI flags are applied only above ICE_CREAM_SANDWICH_MR1. The status bar colour
        // setter is called only from LOLLIPOP on, so it has its own nested check.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            final View decorView = getWindow().getDecorView();
            // Lay the content out behind the status bar.
            final int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // An all-zero ARGB value is fully transparent, so the page behind shows through
                // the status bar.
                getWindow().setStatusBarColor(0x00000000);
            }
        }
        setContentView(R.layout.activity_intro);

        // On recreation, such as after a rotation, the fragment manager restores the fragment it
        // already holds. Adding another one here would place a second tutorial on top of it.
        if (savedInstanceState == null) {
            replaceTutorialFragment();
        }
    }

    /**
     * Builds the indicator style first, because the tutorial options take it as an input. The
     * fragment is then placed into R.id.container, which activity_intro must contain.
     */
    public void replaceTutorialFragment() {
        final IndicatorOptions indicatorOptions = IndicatorOptions.newBuilder(this)
                .setSelectedElementColorRes(R.color.colorAccent)
                .setElementColorRes(R.color.black)
                .setElementSizeRes(R.dimen.intro_indicator_size)
                .build();

        // With infinite scroll off, the provider only receives positions 0 to TOTAL_PAGES - 1.
        final TutorialOptions tutorialOptions = TutorialFragment.newTutorialOptionsBuilder(this)
                .setUseAutoRemoveTutorialFragment(false) //自動結束IntroActivity
                .setUseInfiniteScroll(false) //無限滾動
                .setPagesCount(TOTAL_PAGES) //總共幾頁Intro
                .setIndicatorOptions(indicatorOptions) //方塊的樣式
                .setTutorialPageProvider(new TutorialPagesProvider()) //Intro的圖以及文字
                .setOnSkipClickListener(new OnSkipClickListener(this)) //點下SKIP之後的事情
                .build();

        final TutorialFragment tutorialFragment = TutorialFragment.newInstance(tutorialOptions);
        // replace removes any fragment already in the container before adding the new tutorial.
        getFragmentManager().beginTransaction().replace(R.id.container, tutorialFragment).commit();
    }

    /**
     * Inner and non-static, so onClick can call startActivity and finish on the enclosing
     * IntroActivity.
     */
    private final class OnSkipClickListener implements View.OnClickListener {
        @NonNull
        private final Context mContext;

        OnSkipClickListener(@NonNull final Context context) {
            // Keeps the application context rather than the activity. onClick itself works through
            // IntroActivity.this.
            mContext = context.getApplicationContext();
        }

        @Override
        public void onClick(final View v) {

            //第一次開app強制進入intro
            TinyDB tinyDB = new TinyDB(IntroActivity.this);
            // The flag is written before navigating, so it is stored even though the activity
            // finishes right after.
            tinyDB.putBoolean("PREF_INTRO_STARTED", true);
            startActivity(new Intent(IntroActivity.this,MainActivity.class));
            // finish removes the intro from the back stack, so Back from MainActivity does not
            // return here.
            finish();
        }
    }

    /**
     * Static, so it holds no reference to the activity. It maps a pager position to a layout and
     * its moving views.
     */
    private static final class TutorialPagesProvider implements TutorialPageOptionsProvider {

        @NonNull
        @Override
        public PageOptions provide(final int position) {

            // The modulo keeps any non-negative position within 0 to 5. A negative position stays
            // negative and reaches the default case.
            final int actualPosition = position % ACTUAL_PAGES_COUNT;

            final int pageLayoutResId;
            final TransformItem[] transformItems;

            switch (actualPosition) {
                case 0:
                    pageLayoutResId = R.layout.fragment_intro_1;
                    // In each TransformItem, the third value is that view's shift coefficient.
                    // Giving the image 0.07 and tv1 0.14 makes the two move at different rates,
                    // and in opposite directions, as the page scrolls.
                    transformItems = new TransformItem[]{
                            TransformItem.create(R.id.ivFirstImage, Direction.RIGHT_TO_LEFT, 0.07f),
                            TransformItem.create(R.id.tv1, Direction.LEFT_TO_RIGHT, 0.14f)};
                    break;
                case 1:
                    pageLayoutResId = R.layout.fragment_intro_2;
                    transformItems = new TransformItem[]{
                            TransformItem.create(R.id.ivFirstImage, Direction.RIGHT_TO_LEFT, 0.07f),
                            TransformItem.create(R.id.tv1, Direction.LEFT_TO_RIGHT, 0.14f),
                            TransformItem.create(R.id.tv2, Direction.LEFT_TO_RIGHT, 0.28f)};
                    break;
                case 2:
                    pageLayoutResId = R.layout.fragment_intro_3;
                    transformItems = new TransformItem[]{
                            TransformItem.create(R.id.ivFirstImage, Direction.RIGHT_TO_LEFT, 0.07f),
                            TransformItem.create(R.id.ivSecondImage, Direction.LEFT_TO_RIGHT, 0.21f),
                            TransformItem.create(R.id.tv1, Direction.LEFT_TO_RIGHT, 0.14f),
                            TransformItem.create(R.id.tv2, Direction.LEFT_TO_RIGHT, 0.21f)};
                    break;
                case 3:
                    pageLayoutResId = R.layout.fragment_intro_4;
                    transformItems = new TransformItem[]{
                            TransformItem.create(R.id.ivFirstImage, Direction.RIGHT_TO_LEFT, 0.07f),
                            TransformItem.create(R.id.tv1, Direction.LEFT_TO_RIGHT, 0.14f),
                            TransformItem.create(R.id.tv2, Direction.LEFT_TO_RIGHT, 0.21f)};
                    break;
                case 4:
                    pageLayoutResId = R.layout.fragment_intro_5;
                    transformItems = new TransformItem[]{
                            TransformItem.create(R.id.ivFirstImage, Direction.RIGHT_TO_LEFT, 0.07f),
                            TransformItem.create(R.id.tv1, Direction.LEFT_TO_RIGHT, 0.14f),
                            TransformItem.create(R.id.tv2, Direction.LEFT_TO_RIGHT, 0.21f)};
                    break;
                case 5:
                    pageLayoutResId = R.layout.fragment_intro_6;
                    transformItems = new TransformItem[]{
                            TransformItem.create(R.id.ivFirstImage, Direction.RIGHT_TO_LEFT, 0.07f),
                            TransformItem.create(R.id.tv1, Direction.LEFT_TO_RIGHT, 0.14f)};
                    break;
                // Only a negative position can get here, since the modulo maps every other value
                // onto cases 0 to 5.
                default: throw new IllegalArgumentException("Unknown position: " + actualPosition);
            }

            // The wrapped position is passed on as the page's position, together with its layout
            // and moving views.
            return PageOptions.create(pageLayoutResId, actualPosition, transformItems);
        }
    }
}
