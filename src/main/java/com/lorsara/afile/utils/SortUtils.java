package com.lorsara.afile.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Sorts lists of full paths in place. Modes: SORT_NAME (A to Z), SORT_SIZE (small to large),
 * SORT_DATE (newest first), SORT_TYPE (by extension, then name). Local lists (dir not null) put
 * folders first; remote lists (dir null) cannot be read from disk, so size and date sort by name.
 */
public final class SortUtils {

    public static final int SORT_NAME = 0;
    public static final int SORT_SIZE = 1;
    public static final int SORT_DATE = 2;
    public static final int SORT_TYPE = 3;

    private SortUtils() {
    }

    public static void sortList(ArrayList<String> content, String dir, final int mode) {
        final boolean local = dir != null;
        Collections.sort(content, new Comparator<String>() {
            @Override
            public int compare(String path1, String path2) {
                if (local) {
                    File file1 = new File(path1);
                    File file2 = new File(path2);
                    boolean dir1 = file1.isDirectory();
                    if (dir1 != file2.isDirectory()) {
                        return dir1 ? -1 : 1;
                    }
                    if (mode == SORT_SIZE && file1.length() != file2.length()) {
                        return file1.length() < file2.length() ? -1 : 1;
                    }
                    if (mode == SORT_DATE && file1.lastModified() != file2.lastModified()) {
                        return file1.lastModified() > file2.lastModified() ? -1 : 1;
                    }
                }
                String name1 = name(path1);
                String name2 = name(path2);
                if (mode == SORT_TYPE) {
                    int byType = extension(name1).compareTo(extension(name2));
                    if (byType != 0) {
                        return byType;
                    }
                }
                return name1.compareTo(name2);
            }
        });
    }

    private static String name(String path) {
        return path.substring(path.lastIndexOf('/') + 1).toLowerCase(Locale.getDefault());
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(dot + 1) : "";
    }
}
