package com.lorsara.util;

import com.lorsara.afile.utils.SortUtils;

import java.util.ArrayList;

/**
 * Same modes as SortUtils. Router paths are passed with a null dir, so only name and type orders
 * apply to them.
 */
public final class RouterSortUtils {

    private RouterSortUtils() {
    }

    public static void sortList(ArrayList<String> content, String dir, int mode) {
        SortUtils.sortList(content, dir, mode);
    }
}
