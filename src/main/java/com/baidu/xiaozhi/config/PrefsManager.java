/*
 * Wraps one private shared preferences file named xiaozhi behind a process-wide singleton; the
 * Context from the first getInstance call is used.
 */
package com.baidu.xiaozhi.config;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsManager {
    private static PrefsManager instance;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    private PrefsManager(Context context) {
        prefs = context.getSharedPreferences("xiaozhi", Context.MODE_PRIVATE);
        // One editor is created here and reused by every put call, and each put commits at once.
        editor = prefs.edit();
    }

    public synchronized static PrefsManager getInstance(Context context) {
        if (instance == null)
            instance = new PrefsManager(context);
        return instance;
    }

    public int getInt(String key, int defVal) {
        return prefs.getInt(key, defVal);
    }

    public boolean getBoolean(String key, boolean defVal) {
        return prefs.getBoolean(key, defVal);
    }

    public boolean putInt(String key, int value) {
        editor.putInt(key, value);
        // commit writes synchronously and returns whether the value reached storage.
        return editor.commit();
    }

    public boolean putBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
        return editor.commit();
    }
}
