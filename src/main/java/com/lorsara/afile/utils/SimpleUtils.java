package com.lorsara.afile.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import com.lorsara.Utilities.TypeUtil;
import com.lorsara.cloud.BuildConfig;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers for the local file explorer: listing by type, sizes, copy, move, delete and share.
 */
public final class SimpleUtils {

    public enum ExplorerType {
        ALL, DOCUMENT, VIDEO, ALBUM, MUSIC
    }

    private static final long BYTES_IN_KILOBYTES = 1024;

    private SimpleUtils() {
    }

    /**
     * Full paths of the entries in dir: every folder, and the files that match the type. Hidden
     * entries are left out; an unreadable dir gives an empty list.
     */
    public static ArrayList<String> listFiles(String dir, Context context, ExplorerType type) {
        ArrayList<String> list = new ArrayList<>();
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return list;
        }
        for (File file : files) {
            if (file.getName().startsWith(".")) {
                continue;
            }
            if (file.isDirectory() || isOfType(file.getName(), type)) {
                list.add(file.getPath());
            }
        }
        return list;
    }

    private static boolean isOfType(String name, ExplorerType type) {
        switch (type) {
            case DOCUMENT:
                return TypeUtil.isDocumentTypeByFilenameExtension(name);
            case VIDEO:
                return TypeUtil.isVideoTypeByFilenameExtension(name);
            case ALBUM:
                return TypeUtil.isImageTypeByFilenameExtension(name);
            case MUSIC:
                return TypeUtil.isMusicTypeByFilenameExtension(name);
            default:
                return true;
        }
    }

    /**
     * 1536 gives "1.5 KB"; below 1 KB the bytes are shown as they are.
     */
    public static String formatCalculatedSize(long size) {
        if (size < BYTES_IN_KILOBYTES) {
            return size + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size;
        int unit = -1;
        while (value >= BYTES_IN_KILOBYTES && unit < units.length - 1) {
            value /= BYTES_IN_KILOBYTES;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void deleteTarget(String path) {
        File target = new File(path);
        File[] children = target.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTarget(child.getPath());
            }
        }
        target.delete();
    }

    /**
     * Copies a file to target, or a folder with its content into target.
     */
    public static void copyFile(File source, File target, Context context) {
        copy(source, target, context);
    }

    /** Does the work of copyFile; false when any part could not be copied. */
    private static boolean copy(File source, File target, Context context) {
        if (source.isDirectory()) {
            target.mkdirs();
            String[] children = source.list();
            boolean ok = target.isDirectory() && children != null;
            if (children != null) {
                for (String child : children) {
                    ok &= copy(new File(source, child), new File(target, child), context);
                }
            }
            return ok;
        }
        boolean ok = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            ok = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                ok = false;
                e.printStackTrace();
            }
        }
        if (!ok && out != null) {
            target.delete();
        }
        return ok;
    }

    /**
     * target is the new path of source. When a rename is not possible (another storage), the
     * source is copied and then deleted.
     */
    public static void moveToDirectory(File source, File target, Context context) {
        if (!source.renameTo(target)) {
            if (copy(source, target, context)) {
                deleteTarget(source.getPath());
            }
        }
    }

    /** Closes c, if any; a failure to close is ignored. */
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The MIME type of the name's extension, or null when none is known. */
    public static String mimeType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /** A chooser for ACTION_VIEW of the file, typed by its extension. */
    public static Intent viewChooser(File file) {
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(Uri.fromFile(file), mimeType(file.getName()));
        return Intent.createChooser(view, null);
    }

    public static Intent shareExcludingApp(Context context, String packageNameToExclude, String path, String mimeType) {
        return shareExcludingApp(context, packageNameToExclude, Uri.fromFile(new File(path)), mimeType);
    }

    /**
     * A chooser for ACTION_SEND of the stream without the activities of the excluded package. A
     * null mimeType is taken from the file extension.
     */
    public static Intent shareExcludingApp(Context context, String packageNameToExclude, Uri uri, String mimeType) {
        if (mimeType == null) {
            mimeType = mimeType(uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "");
            if (mimeType == null) {
                mimeType = "*/*";
            }
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType(mimeType);
        share.putExtra(Intent.EXTRA_STREAM, uri);

        List<Intent> targets = new ArrayList<>();
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(share, 0)) {
            String packageName = info.activityInfo.packageName;
            if (!packageName.equals(packageNameToExclude)) {
                Intent target = new Intent(share);
                target.setComponent(new ComponentName(packageName, info.activityInfo.name));
                targets.add(target);
            }
        }
        if (targets.isEmpty()) {
            return Intent.createChooser(share, null);
        }
        Intent chooser = Intent.createChooser(targets.remove(0), null);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targets.toArray(new Parcelable[targets.size()]));
        return chooser;
    }

    public static String getPackageName() {
        return BuildConfig.APPLICATION_ID;
    }

    public static float dpToPx(int dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
