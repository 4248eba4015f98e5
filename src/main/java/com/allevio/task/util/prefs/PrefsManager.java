/*
 * Wraps one private SharedPreferences file behind a process-wide singleton. init creates it once
 * from the Application context, and getInstance returns it. Reads go straight to the preferences,
 * while every put goes through the one shared editor and commits synchronously before returning.
 */
package com.allevio.task.util.prefs;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Process-wide wrapper around one SharedPreferences file, created once by init.
 */
public class PrefsManager {


    private static PrefsManager instance;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    private PrefsManager(Context context, String fileName) {
        preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    /**
     * Only the first call has any effect. Later calls, even with a different fileName, keep the
     * original file.
     */
    public static void init(Application application, String fileName) {
        if (instance == null) {
            instance = new PrefsManager(application, fileName);
        }
    }

    public static PrefsManager getInstance() {
        if (instance != null) {
            return instance;
        } else {
            // Thrown when getInstance() is called before init.
            throw new RuntimeException("Must run init(Application application) before an mInstance can be obtained");
        }
    }

    public String getString(String key, String defValues) {
        return preferences.getString(key, defValues);
    }

    public int getInt(String key, int defValues) {
        return preferences.getInt(key, defValues);
    }

    /**
     * commit writes to disk on the calling thread and blocks until the write finishes.
     */
    public void putInt(String key, int value) {
        editor.putInt(key, value);
        editor.commit();
    }

    public void putLong(String key, long value) {
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * defValue is unboxed when passed on, so it must not be null.
     */
    public boolean getBoolean(String key, Boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
        editor.commit();
    }

}
