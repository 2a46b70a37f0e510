/*
 * Stand-in for the native speech engine's Java face (see TTSEngine): the bytes that a callback
 * fills or reads.
 */
package com.velvalia.ejtts;

public class ByteBuffer {
    public byte[] arrBytes;

    public ByteBuffer(int size) {
        arrBytes = new byte[size];
    }
}
