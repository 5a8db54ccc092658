/*
 * Keeps bookmarks in SQLite, with one table per list. Each row holds a name, a unique path and an
 * autoincrement id that records the order of insertion. Callers pass the table name on every call,
 * and SQLiteOpenHelper opens the database on first use. Toggling goes through addOrRemoveBookmark,
 * which first checks whether the path exists and then either deletes the row or inserts a new one.
 */
package com.lorsara.afile.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Bookmarks by path in two tables of the same shape: "bookmarks" (phone files) and
 * "online_music" (router music favourites).
 */
public class BookmarksHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "bookmarks.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs; as written, that
     * leaves the tables as they are.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String KEY_NAME = "name";
    private static final String KEY_PATH = "path";

    public BookmarksHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db, "bookmarks");
        createTable(db, "online_music");
    }

    private void createTable(SQLiteDatabase db, String table) {
        // The table name is concatenated into the SQL, so callers must pass one of the two names
        // created in onCreate. The UNIQUE path column makes a second insert of the same path fail
        // inside insert(), which returns -1 instead of throwing.
        db.execSQL("CREATE TABLE " + table + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_NAME + " TEXT, " + KEY_PATH + " TEXT UNIQUE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * In the order they were added.
     */
    public List<Bookmark> getAllBooks(String table) {
        List<Bookmark> books = new ArrayList<>();
        // Ordering by id gives insertion order, since AUTOINCREMENT ids only grow. The columns are
        // then read by index 0 and 1, matching the order of the projection.
        Cursor cursor = getReadableDatabase().query(table, new String[]{KEY_NAME, KEY_PATH},
                null, null, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                books.add(new Bookmark(cursor.getString(0), cursor.getString(1)));
            }
        } finally {
            cursor.close();
        }
        return books;
    }

    public boolean isBookmarkExist(String table, String path) {
        // Counts the rows whose path matches exactly, with the path passed as a bound argument
        // rather than joined into the SQL.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), table, KEY_PATH + " = ?",
                new String[]{path}) > 0;
    }

    /**
     * Adds the bookmark, or removes it when its path is already bookmarked.
     */
    public void addOrRemoveBookmark(String table, Bookmark bookmark) {
        // The check and the write are two separate database calls. For example, toggling
        // "/sdcard/a.jpg" twice first inserts the row and then deletes it.
        if (isBookmarkExist(table, bookmark.getPath())) {
            removeBookmark(table, bookmark.getPath());
        } else {
            ContentValues values = new ContentValues();
            values.put(KEY_NAME, bookmark.getName());
            values.put(KEY_PATH, bookmark.getPath());
            getWritableDatabase().insert(table, null, values);
        }
    }

    public void addOrRemoveBookmark(String table, String path) {
        // The name is the last segment of the path; for example, "/sdcard/Music/song.mp3" gives
        // "song.mp3".
        addOrRemoveBookmark(table, new Bookmark(new File(path).getName(), path));
    }

    public void removeBookmark(String table, String path) {
        getWritableDatabase().delete(table, KEY_PATH + " = ?", new String[]{path});
    }
}
