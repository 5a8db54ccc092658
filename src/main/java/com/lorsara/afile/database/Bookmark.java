package com.lorsara.afile.database;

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

    @Override
    public boolean equals(Object o) {
        return o instanceof Bookmark && path.equals(((Bookmark) o).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
