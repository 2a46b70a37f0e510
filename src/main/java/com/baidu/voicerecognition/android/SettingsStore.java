package com.baidu.voicerecognition.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.android.common.util.Util;

/**
 * All values share one private preferences file (mode 0) named by the MD5 of a fixed string.
 * commit() writes synchronously and blocks the caller.
 */
final class SettingsStore
{
  private static final String PREFS_NAME = Util.toMd5("bdvrsetting".getBytes(), false);

  public static String getString2(Context context, String key, String defValue) {
    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);

    String temp = settings.getString(key, defValue);

    return temp;
  }

  public static boolean getBoolean2(Context context, String key, boolean defValue) {
    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
    return settings.getBoolean(key, defValue);
  }

  public static void putString2(Context context, String key, String value) {
    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
    settings.edit().putString(key, value).commit();
  }

  public static void putBoolean2(Context context, String key, boolean value) {
    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
    settings.edit().putBoolean(key, value).commit();
  }
}
