/*
 * Package-wide constants and settings: preference keys made by hashing fixed strings, a primary
 * and a fallback service URL, and mutable start-mode and retry values.
 */
package com.baidu.voicerecognition.android;

import com.baidu.android.common.util.Util;

final class Constants {

    final static String timestampKey = Util.toMd5("timestamp".getBytes(), false);

    static final String openResultKey = Util.toMd5("BDVRIsOpenResultToServer".getBytes(), false);

    static String vseUrl = "http://vse.example/echo.fcgi";

    static String backupUrl = "http://203.0.113.52:8002/echo.fcgi";

    public static int startMode = 0;

    public static int maxRetry = 3;

}
