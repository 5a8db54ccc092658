/*
 * Wraps the app-wide default SharedPreferences so booleans, strings and string or object lists can
 * be stored under string keys. Lists are stored by Gson as a JSON array string. Writes use
 * apply(), so the in-memory value changes at once and a read right after a put sees it, while the
 * disk write happens later.
 */
package com.lorsara.afile.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Small key/value store over the default SharedPreferences; lists are kept as JSON (Gson).
 */
public class TinyDB {

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    public TinyDB(Context context) {
        // Using the application context means the instance never keeps a reference to the Activity
        // passed in.
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /** "" when the key is not stored. */
    public String getString(String key) {
        return preferences.getString(key, "");
    }

    /** An empty list when the key is not stored. */
    public ArrayList<String> getListString(String key) {
        // A null default tells a missing key apart from a stored list, even an empty one.
        String json = preferences.getString(key, null);
        if (json == null) {
            return new ArrayList<String>();
        }
        return gson.fromJson(json, new TypeToken<ArrayList<String>>() {}.getType());
    }

    public void putListString(String key, ArrayList<String> list) {
        preferences.edit().putString(key, gson.toJson(list)).apply();
    }

    /** Each stored element is read back as an instance of mClass. */
    public ArrayList<Object> getListObject(String key, Class<?> mClass) {
        ArrayList<Object> objects = new ArrayList<Object>();
        String json = preferences.getString(key, null);
        if (json != null) {
            // Each array element is decoded on its own as mClass, so the list holds real instances
            // rather than Gson's generic maps. Stored JSON that is not an array makes
            // getAsJsonArray throw.
            for (JsonElement element : new JsonParser().parse(json).getAsJsonArray()) {
                objects.add(gson.fromJson(element, mClass));
            }
        }
        return objects;
    }

    public void putListObject(String key, ArrayList<Object> list) {
        preferences.edit().putString(key, gson.toJson(list)).apply();
    }
}
