package com.baidu.xiaozhi.util;

/**
 * Every call is a no-op, yet callers still build their messages.
 */
public class DebugLog {

    // Logging is disabled in this build.
    public static void log(String key, String value) {
    }
    
}
