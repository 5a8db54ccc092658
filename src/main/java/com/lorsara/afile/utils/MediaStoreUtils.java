package com.lorsara.afile.utils;

import android.content.Context;
import android.media.MediaScannerConnection;

public final class MediaStoreUtils {

    private MediaStoreUtils() {
    }

    /**
     * Asks the media scanner to (re)read the file, so galleries and players see it.
     */
    public static void addFileToMediaStore(String path, Context context) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }
}
