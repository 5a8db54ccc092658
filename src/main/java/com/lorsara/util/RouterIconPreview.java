package com.lorsara.util;

import android.app.Activity;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lorsara.Utilities.TypeUtil;
import com.lorsara.afile.preview.IconPreview;
import com.lorsara.cloud.R;
import com.lorsara.settings.Config;

import java.io.File;

/**
 * Previews and URLs for files on the router. A router path such as "/usb1/p/dir/a.jpg" is served
 * at Config.downloadIP + "usb1/p/dir/a.jpg"; its downsized copy lies in the hidden ".EnGenius"
 * folder next to it.
 */
public final class RouterIconPreview {

    private RouterIconPreview() {
    }

    /**
     * Photos get their downsized copy (the original when that fails); other files get an icon for
     * their type.
     */
    public static void getPhotoPreview(Activity activity, File file, ImageView icon) {
        String path = file.getPath();
        if (TypeUtil.isImageTypeByFilenameExtension(file.getName())) {
            RequestOptions options = new RequestOptions()
                    .centerCrop()
                    .placeholder(R.drawable.ic_router_preview_photo)
                    .error(R.drawable.ic_router_preview_photo);
            Glide.with(activity)
                    .load(encodeUrl(buildThumbnailPath(path)))
                    .apply(options)
                    .error(Glide.with(activity).load(encodeUrl(buildPath(path))).apply(options))
                    .into(icon);
        } else {
            // A recycled row may still have a photo request running.
            Glide.with(activity).clear(icon);
            icon.setImageResource(IconPreview.getTypeIcon(file.getName()));
        }
    }

    /**
     * "/usb1/p/dir/a.jpg" gives downloadIP + "usb1/p/dir/.EnGenius/a.jpg".
     */
    public static String buildThumbnailPath(String path) {
        int slash = path.lastIndexOf('/');
        return Config.downloadIP + path.substring(1, slash + 1) + ".EnGenius/" + path.substring(slash + 1);
    }

    /**
     * "/usb1/p/dir/a.jpg" gives downloadIP + "usb1/p/dir/a.jpg".
     */
    public static String buildPath(String path) {
        return Config.downloadIP + path.substring(1);
    }

    /**
     * Percent-encodes everything but the separators, so names with spaces, "#" or "%" stay part of
     * the path.
     */
    public static String encodeUrl(String url) {
        return Uri.encode(url, ":/");
    }
}
