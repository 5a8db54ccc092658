/*
 * Shows one image file in a zoomable view. Glide decodes the path from the fragment arguments into
 * a bitmap with memory and disk caching turned off. If Glide reports failure, a worker thread
 * decodes the file with BitmapFactory and hands the result to the UI thread, which shows a
 * placeholder drawable when decoding gave null. The volatile online flag is set true when the view
 * is built and false in onDestroyView; every callback checks it, so late results are dropped and
 * unshown fallback bitmaps are recycled. A long press calls showHideControlPanel on the image
 * view's context, cast to PhotoViewActivity.
 */
package com.lorsara.afile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.lorsara.cloud.R;
import com.lorsara.settings.Config;

import java.io.File;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoViewFragment extends Fragment {
    private static final String TAG = "PhotoView";
    /**
     * Only some logs are gated by this flag; the result logs in the load callbacks are written
     * unconditionally.
     */
    private static final boolean DEBUG = Config.DEBUG;
    private static final String ARG_PHOTO_PATH = "ARG_PHOTO_PATH";

    /**
     * Set through newInstance and read in onCreate; onCreateView passes it straight to new File,
     * so the arguments must carry it.
     */
    private String dataPath;
    private ImageView mImageView;
    private PhotoViewAttacher mAttacher;
    private ProgressBar progressBar;
    /**
     * Started only when Glide fails; it is cleared by its own UI-thread callback or by
     * onDestroyView.
     */
    private Thread bitmapLoader = null;
    /**
     * Holds the fallback bitmap only between handoff and display, and is nulled once the view owns
     * it so onDestroyView cannot recycle a bitmap on screen.
     */
    private Bitmap myImage = null;
    /**
     * Volatile because the worker thread reads it while the UI thread writes it in onCreateView
     * and onDestroyView.
     */
    private volatile boolean online = false;

    /**
     * Keeps the path in the arguments bundle, which the framework restores when it recreates the
     * fragment, instead of in a constructor parameter.
     */
    public static PhotoViewFragment newInstance(String input) {
        PhotoViewFragment fragment = new PhotoViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PHOTO_PATH, input);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            dataPath = getArguments().getString(ARG_PHOTO_PATH);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (DEBUG) Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_photo_view, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mImageView = (ImageView) view.findViewById(R.id.iv_photo);
        mAttacher = new PhotoViewAttacher(mImageView);
        mAttacher.setOnLongClickListener(new LongClickListener());
        // Set before the load starts so that the Glide callbacks and the worker thread accept
        // results from this view instance.
        online = true;
        progressBar.setVisibility(View.VISIBLE);

        // With both caches off, every view creation decodes the file again; fitCenter scales the
        // bitmap to fit inside the view's bounds.
        Glide.with(this)
                .asBitmap()
                .load(new File(dataPath))
                .apply(new RequestOptions()
                        .format(DecodeFormat.PREFER_ARGB_8888)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .fitCenter())
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        // A result that arrives after onDestroyView is ignored rather than set on
                        // a detached view.
                        if (!online)
                            return;
                        Log.d(TAG, "result success 6: " + dataPath);
                        mImageView.setImageBitmap(resource);
                        // The attacher must recompute its zoom matrix for the new drawable's size.
                        mAttacher.update();
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        if (!online)
                            return;
                        Log.d(TAG, "result error 5: " + dataPath);
                        // Glide failed: fall back to decoding the file directly on a worker thread
                        bitmapLoader = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Stops early if the view was destroyed before the thread got to
                                // run.
                                if (!online)
                                    return;
                                Bitmap theImg = null;
                                try {
                                    // decodeFile returns null when the file cannot be decoded; an
                                    // OutOfMemoryError on a large image is caught too, so both
                                    // cases leave theImg null and lead to the placeholder.
                                    theImg = BitmapFactory.decodeFile(dataPath);
                                } catch (OutOfMemoryError e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // getActivity returns null once the fragment is detached, and
                                // runOnUiThread needs an activity.
                                final FragmentActivity activity = getActivity();
                                // Recycles a bitmap that nothing will display.
                                if (!online || activity == null) {
                                    if (theImg != null)
                                        theImg.recycle();
                                    return;
                                }
                                // Handed over on the UI thread, where online cannot change during
                                // the check; recycled there if the view is gone by then.
                                final Bitmap decoded = theImg;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        myImage = decoded;
                                        if (online) {
                                            if (myImage != null) {
                                                mImageView.setImageBitmap(myImage);
                                                // Cleared because the ImageView now holds the
                                                // bitmap.
                                                myImage = null;
                                            } else {
                                                // Decoding failed, so the placeholder drawable is
                                                // shown instead.
                                                mImageView.setImageResource(R.drawable.ic_router_preview_photo);
                                            }
                                            progressBar.setVisibility(View.GONE);
                                            mAttacher.update();
                                            Log.d(TAG, "result done 3: " + dataPath);
                                        } else if (myImage != null) {
                                            myImage.recycle();
                                            myImage = null;
                                        }
                                        bitmapLoader = null;
                                    }
                                });
                            }
                        });
                        bitmapLoader.start();
                    }
                });

        return view;
    }

    @Override
    public void onDestroyView() {
        // Cleared first so that pending Glide callbacks and the worker thread see the view is
        // gone.
        online = false;
        if (DEBUG) Log.d(TAG, "onDestroyView");
        if (bitmapLoader != null && bitmapLoader.isAlive()) {
            try {
                // The run body checks online, not the interrupt flag, so it relies on the online
                // checks to stop.
                bitmapLoader.interrupt();
            } catch (Exception e) {
                // ignored
            }
        }
        bitmapLoader = null;
        // Clears the requests tracked by this fragment's Glide request manager.
        Glide.with(this).onDestroy();
        mAttacher.setOnLongClickListener(null);
        // Detaches the attacher from the ImageView before the view is released.
        mAttacher.cleanup();
        if (myImage != null) {
            myImage.recycle();
        }
        myImage = null;
        super.onDestroyView();
    }

    /**
     * Returns false so the long click is not consumed. The cast fails with a ClassCastException in
     * any other host activity.
     */
    private class LongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            ((PhotoViewActivity) mImageView.getContext()).showHideControlPanel();
            return false;
        }
    }
}
