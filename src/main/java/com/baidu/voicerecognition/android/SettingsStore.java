/*
 * Reads and writes single string and boolean settings in app-private shared preferences, such as
 * the device id and the statistics start time.
 */
package com.baidu.voicerecognition.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.android.common.util.Util;

/**
 * All values share one private preferences file named by the MD5 of a fixed string.
 * commit() writes synchronously and blocks the caller.
 */
final class SettingsStore
{
  private static final String PREFS_NAME = Util.toMd5("bdvrsetting".getBytes(), false);

  /**
   * Returns defValue when the key was never stored.
   */
  public static String getString(Context context, String key, String defValue) {
    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    return settings.getString(key, defValue);
  }

  public static boolean getBoolean(Context context, String key, boolean defValue) {
    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    return settings.getBoolean(key, defValue);
  }

  /**
   * Each put opens its own editor and commits one key. commit's boolean result is not passed on to
   * the caller.
   */
  public static void putString(Context context, String key, String value) {
    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    settings.edit().putString(key, value).commit();
  }

  public static void putBoolean(Context context, String key, boolean value) {
    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    settings.edit().putBoolean(key, value).commit();
  }
}
