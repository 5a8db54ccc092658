/*
 * Holds a bookmark's display name and path. Its identity rests on the path alone, so lists and
 * sets treat two bookmarks with the same path but different names as one. The static paths helper
 * turns a bookmark list into a plain path list.
 */
package com.lorsara.afile.database;

import java.util.ArrayList;
import java.util.List;

/**
 * A bookmarked file. Two bookmarks are equal when their paths are.
 */
public class Bookmark {

    private final String name;
    private final String path;

    public Bookmark(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    /** The bookmarks' paths, in their order. */
    public static ArrayList<String> paths(List<Bookmark> bookmarks) {
        ArrayList<String> paths = new ArrayList<>();
        for (Bookmark bookmark : bookmarks) {
            paths.add(bookmark.getPath());
        }
        return paths;
    }

    @Override
    public boolean equals(Object o) {
        // The name is ignored so that equals agrees with hashCode, which also uses only the path.
        return o instanceof Bookmark && path.equals(((Bookmark) o).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
