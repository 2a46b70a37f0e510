/*
 * Gzip-compresses a byte array in memory and returns the compressed bytes.
 */
package com.baidu.voicerecognition.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

final class ByteCompressor {

    /**
     * Gzip of data.
     */
    static byte[] compress(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(data);
            // Closing writes the gzip trailer, so the buffer is complete only after this call.
            gzip.close();
        } catch (IOException e) {
            // Writing to memory does not fail.
        }
        return out.toByteArray();
    }

    private ByteCompressor() {
    }
}
