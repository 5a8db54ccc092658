/*
 * Displays one pager page's photo, fetched over the network in up to three steps so that something
 * appears quickly. Glide first loads a thumbnail; once it is shown, the full-size URL is
 * requested, and if that fails a background thread downloads and decodes the image directly. If
 * the thumbnail fails, Glide requests the full image instead and shows a placeholder icon on
 * error. The volatile online flag, set when the view is made and cleared in onDestroyView, is
 * checked by every callback, so late results are dropped.
 */
package com.lorsara.cloud;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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
import com.lorsara.settings.Config;
import com.lorsara.util.RouterIconPreview;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import uk.co.senab.photoview.PhotoViewAttacher;

public class RouterPhotoViewFragment extends Fragment {

    private static final String TAG = "RouterPhotoView";
    private static final boolean DEBUG = Config.DEBUG;

    private static final String ARG_PHOTO_PATH = "ARG_PHOTO_PATH";

    /**
     * Photo path taken from the fragment arguments; it is null when no arguments were set.
     */
    private String dataPath;
    /**
     * Adds zoom and pan to mImageView; update() is called after each new image so the attacher
     * picks up the new drawable.
     */
    private PhotoViewAttacher mAttacher;
    private ImageView mImageView;
    private ProgressBar progressBar;
    /**
     * Fallback download thread; it is null when none has started or once it has handed off its
     * result.
     */
    private Thread bitmapLoader = null;
    /**
     * Bitmap handed from the download thread to the UI thread. It is cleared once shown or
     * recycled, and it is recycled in onDestroyView if still held.
     */
    private Bitmap myImage = null;
    /**
     * True from onCreateView until onDestroyView; it is volatile because the download thread reads
     * it.
     */
    private volatile boolean online = false;

    /**
     * The path goes into the arguments bundle, so it is still there when the fragment is recreated
     * from saved state.
     */
    public static RouterPhotoViewFragment newInstance(String path) {
        RouterPhotoViewFragment fragment = new RouterPhotoViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PHOTO_PATH, path);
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
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        if (DEBUG) Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_photo_view, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mImageView = (ImageView) view.findViewById(R.id.iv_photo);
        mAttacher = new PhotoViewAttacher(mImageView);

        // The long-click listener is set on the attacher, which handles touches on the image view.
        mAttacher.setOnLongClickListener(new RouterPhotoViewFragment.LongClickListener());

        // Two URLs are built from the same path: a thumbnail for a quick first image and the
        // full-size original.
        final String thumbnailUrl = RouterIconPreview.encodeUrl(RouterIconPreview.buildThumbnailPath(dataPath));
        final String orgUrl = RouterIconPreview.encodeUrl(RouterIconPreview.buildPath(dataPath));

        // Set before any request starts, so callbacks from these requests are accepted until
        // onDestroyView clears it. The progress bar stays up until the full image, a decoded
        // fallback or the placeholder is shown.
        online = true;
        progressBar.setVisibility(View.VISIBLE);

        // Memory and disk caching are both off, so every new view fetches the thumbnail again.
        Glide.with(this)
                .asBitmap()
                .load(thumbnailUrl)
                .apply(new RequestOptions()
                        .skipMemoryCache(true)
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.NONE))
                .listener(new RequestListener<Bitmap>() {

                    // These listeners return false, so Glide still passes the result or the
                    // failure on to the target below.
                    @Override
                    public boolean onLoadFailed(GlideException e,
                                                Object model,
                                                Target<Bitmap> target,
                                                boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource,
                                                   Object model,
                                                   Target<Bitmap> target,
                                                   DataSource dataSource,
                                                   boolean isFirstResource) {
                        return false;
                    }
                }).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition transition) {
                // The thumbnail is shown at once, but the progress bar stays visible because the
                // full image is fetched next.
                if (!online) return;
                Log.d(TAG, "result success 6: " + thumbnailUrl);
                mImageView.setImageBitmap(resource);
                mAttacher.update();

                // The original is requested with ARGB_8888 preferred as its decode format, and
                // with no caching.
                Glide.with(RouterPhotoViewFragment.this)
                        .asBitmap()
                        .load(orgUrl)
                        .apply(new RequestOptions()
                                .format(DecodeFormat.PREFER_ARGB_8888)
                                .skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .fitCenter())
                        .listener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(GlideException e,
                                                        Object model,
                                                        Target<Bitmap> target,
                                                        boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap fullImage,
                                                           Object model,
                                                           Target<Bitmap> target,
                                                           DataSource dataSource,
                                                           boolean isFirstResource) {
                                return false;
                            }
                        })
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap fullImage, Transition transition) {
                                if (!online) return;
                                Log.d(TAG, "result success 4: " + orgUrl);
                                mImageView.setImageBitmap(fullImage);
                                mAttacher.update();
                                progressBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                // Glide could not load the original after the thumbnail worked, so
                                // a plain HTTP download is tried on a new thread.
                                if (!online) return;
                                Log.d(TAG, "result error 7: " + orgUrl);
                                // Fall back to downloading the full image directly
                                bitmapLoader = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // online is checked again before connecting, since the
                                        // view may have been destroyed between the failure and the
                                        // thread starting.
                                        if (!online) return;
                                        Log.d(TAG, "retry 9: " + orgUrl);
                                        Bitmap mybitmap = null;
                                        InputStream is = null;
                                        HttpURLConnection conn = null;
                                        // An OutOfMemoryError or any exception while connecting or
                                        // decoding leaves mybitmap null, and the UI step below
                                        // turns that into the placeholder icon.
                                        try {
                                            conn = (HttpURLConnection) (new URL(orgUrl)).openConnection();
                                            is = conn.getInputStream();
                                            mybitmap = BitmapFactory.decodeStream(is);

                                        } catch (OutOfMemoryError e) {

                                        } catch (Exception ex) {

                                        } finally {
                                            // The stream and the connection are released whether
                                            // or not decoding worked; errors while closing them
                                            // are ignored.
                                            if (is != null) {
                                                try {
                                                    is.close();
                                                } catch (Exception ex) {
                                                }
                                            }
                                            if (conn != null) {
                                                try {
                                                    conn.disconnect();
                                                } catch (Exception ex) {
                                                }
                                            }
                                        }
                                        // If the view was destroyed during the download, the
                                        // bitmap is recycled here because nothing will show it.
                                        if (!online) {
                                            if (mybitmap != null) {
                                                mybitmap.recycle();
                                            }
                                            return;
                                        }

                                        // getActivity returns null once the fragment is detached;
                                        // with no UI thread to post to, the bitmap is recycled and
                                        // dropped.
                                        final Activity activity = getActivity();
                                        if (activity == null) {
                                            if (mybitmap != null) {
                                                mybitmap.recycle();
                                            }
                                            return;
                                        }
                                        // The bitmap reaches the UI thread through the myImage
                                        // field. The posted task shows it and clears the field, or
                                        // recycles it if the view was destroyed in the meantime.
                                        myImage = mybitmap;
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (online) {
                                                    if (myImage != null) {
                                                        mImageView.setImageBitmap(myImage);
                                                        myImage = null;
                                                    } else {
                                                        // A null bitmap means the download or the decode
                                                        // failed, so the placeholder icon is shown instead.
                                                        mImageView.setImageResource(R.drawable.ic_router_preview_photo);
                                                    }
                                                    mAttacher.update();
                                                    Log.d(TAG, "result done 3: " + orgUrl);
                                                    progressBar.setVisibility(View.GONE);
                                                } else if (myImage != null) {
                                                    myImage.recycle();
                                                    myImage = null;
                                                }
                                                // Clearing the reference marks the fallback as
                                                // finished.
                                                bitmapLoader = null;
                                            }
                                        });
                                    }
                                });
                                bitmapLoader.start();
                            }
                        });
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                // The thumbnail failed, so the original is loaded directly, with the placeholder
                // set as Glide's error drawable.
                if (!online) return;
                Log.d(TAG, "retry 5: " + thumbnailUrl);
                Glide.with(RouterPhotoViewFragment.this)
                        .asBitmap()
                        .load(orgUrl)
                        .apply(new RequestOptions()
                                .skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .error(R.drawable.ic_router_preview_photo))
                        .listener(new RequestListener<Bitmap>() {

                            @Override
                            public boolean onLoadFailed(GlideException e,
                                                        Object model,
                                                        Target<Bitmap> target,
                                                        boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource,
                                                           Object model,
                                                           Target<Bitmap> target,
                                                           DataSource dataSource,
                                                           boolean isFirstResource) {
                                return false;
                            }
                        }).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition transition) {
                        if (!online) return;
                        mImageView.setImageBitmap(bitmap);
                        mAttacher.update();
                        progressBar.setVisibility(View.GONE);
                        Log.d("result success 1", orgUrl);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        if (!online) return;
                        // The thumbnail and the original both failed, so the placeholder is shown
                        // and loading ends.
                        mImageView.setImageResource(R.drawable.ic_router_preview_photo);
                        mAttacher.update();
                        progressBar.setVisibility(View.GONE);
                        Log.d("result error 2", orgUrl);
                    }
                });
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        // Cleared first, so any callback or thread that finishes after this point drops its result
        // instead of touching released views.
        online = false;
        if (DEBUG) Log.d(TAG, "onDestroyView");
        // Interrupts a running download thread; the online flag remains the guard, since the
        // thread checks it after the download returns.
        if (bitmapLoader != null && bitmapLoader.isAlive()) {
            try {
                bitmapLoader.interrupt();
            } catch (Exception ex) {
            }
        }
        bitmapLoader = null;
        // Stops the Glide requests tied to this fragment, so their targets receive no more
        // results.
        Glide.with(this).onDestroy();
        mAttacher.setOnLongClickListener(null);
        // Removes the attacher's zoom handling from the image view before the view is destroyed.
        mAttacher.cleanup();
        if (myImage != null) {
            myImage.recycle();
            myImage = null;
        }

        super.onDestroyView();
    }

    /**
     * A long press toggles the activity's toolbar and panel. The image view's context must be a
     * RouterPhotoViewActivity for the cast to work, and returning false leaves the event
     * unconsumed.
     */
    private class LongClickListener implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View view) {
            ((RouterPhotoViewActivity) mImageView.getContext()).showHideControlPanel();
            return false;
        }
    }

}
