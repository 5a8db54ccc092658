/*
 * Picks a row icon for a local file. Folders and non-image files get a fixed drawable at once, and
 * images get a cached thumbnail, or a placeholder while a background task decodes one. The view is
 * tagged with the path before any branch, and the task sets its bitmap only if that tag still
 * matches, so a reused row never shows another file's picture. One static cache keyed by path
 * holds the thumbnails for every caller.
 */
package com.lorsara.afile.preview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.lorsara.Utilities.TypeUtil;
import com.lorsara.cloud.R;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Row icons for phone files. Only photos get a preview: a small square thumbnail, decoded off the
 * UI thread and kept in memory. Folders and other files get an icon for their type.
 */
public final class IconPreview {

    private static final int PREVIEW_SIZE_DP = 64;
    /**
     * Static, so thumbnails outlive any one screen. It is filled from the background task and read
     * on the UI thread.
     */
    private static final BitmapLruCache<String> mCache = new BitmapLruCache<>();

    private IconPreview() {
    }

    public static void getPhotoPreview(Activity activity, File file, ImageView icon) {
        String path = file.getPath();
        // A recycled view only takes the thumbnail of the path it was last asked for.
        icon.setTag(R.id.icon_preview_path, path);

        // Tagging comes before this branch, so a folder or type icon also makes any pending
        // thumbnail for this view drop its result.
        if (file.isDirectory()) {
            icon.setImageResource(R.drawable.ic_router_preview_folder);
            return;
        }
        if (!TypeUtil.isImageTypeByFilenameExtension(file.getName())) {
            icon.setImageResource(getTypeIcon(file.getName()));
            return;
        }
        Bitmap cached = mCache.get(path);
        if (cached != null) {
            icon.setImageBitmap(cached);
            return;
        }
        // The placeholder covers the wait and also replaces whatever the reused view showed
        // before.
        icon.setImageResource(R.drawable.ic_router_preview_photo);
        // Converts dp to pixels; for example, 64 dp at density 2.0 gives 128 px.
        int size = (int) (PREVIEW_SIZE_DP * activity.getResources().getDisplayMetrics().density);
        // A new decode starts on every cache miss, even if one for the same path is still running.
        new PreviewTask(icon, path, size).execute();
    }

    /**
     * Icon for a file of this name: video, music, photo, or the document icons of TypeUtil.
     */
    public static int getTypeIcon(String name) {
        // Video is checked first, so it wins for a name that matches more than one check.
        if (TypeUtil.isVideoTypeByFilenameExtension(name)) {
            return R.drawable.video;
        } else if (TypeUtil.isMusicTypeByFilenameExtension(name)) {
            return R.drawable.music;
        } else if (TypeUtil.isImageTypeByFilenameExtension(name)) {
            return R.drawable.photo;
        }
        return TypeUtil.docByDrawable(name);
    }

    private static final class PreviewTask extends AsyncTask<Void, Void, Bitmap> {
        /**
         * The task holds the view weakly, so it does not keep the view alive.
         */
        private final WeakReference<ImageView> mImageView;
        private final String mPath;
        private final int mSize;

        PreviewTask(ImageView imageView, String path, int size) {
            mImageView = new WeakReference<>(imageView);
            mPath = path;
            mSize = size;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This bounds-only pass fills outWidth and outHeight without allocating any pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mPath, options);
            int sampleSize = 1;
            // The sample size doubles while the image scaled down by the next size is still at
            // least mSize on both sides. For example, 4000x3000 with mSize 128 goes 1, 2, 4, 8, 16
            // and stops at 16, because 4000/32 is 125; the decode is then about 250x187. If the
            // bounds could not be read, the sizes are -1 and the sample size stays 1.
            while (options.outWidth / (sampleSize * 2) >= mSize && options.outHeight / (sampleSize * 2) >= mSize) {
                sampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            Bitmap bitmap = BitmapFactory.decodeFile(mPath, options);
            if (bitmap == null) {
                return null;
            }
            // Scales and centre-crops the image to an mSize square; OPTIONS_RECYCLE_INPUT recycles
            // the larger decoded bitmap.
            Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, mSize, mSize, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            // The thumbnail is cached even when the view has moved on, so the next request for
            // this path finds it.
            mCache.put(mPath, thumbnail);
            return thumbnail;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView imageView = mImageView.get();
            // The result is dropped if the view was collected or is now tagged with another path.
            if (bitmap != null && imageView != null && mPath.equals(imageView.getTag(R.id.icon_preview_path))) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
