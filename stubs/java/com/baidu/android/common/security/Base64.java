/*
 * Stand-in for Base64 of the maker's common Android library, which this project does not ship:
 * only the two calls that the voice SDK makes, done with java.util.Base64.
 */
package com.baidu.android.common.security;

import java.io.UnsupportedEncodingException;

public final class Base64 {

    public static String encode(byte[] data, String charset) throws UnsupportedEncodingException {
        return new String(java.util.Base64.getEncoder().encode(data), charset);
    }

    public static byte[] decode(byte[] data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }

    private Base64() {
    }
}
