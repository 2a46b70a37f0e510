/*
 * Stand-in for the native speech engine's Java face (see TTSEngine): the engine hands over size
 * bytes of audio.
 */
package com.velvalia.ejtts;

public interface ITTSOutputVoiceProc {
    int callBackProc(long handle, ByteBuffer byteBuffer, long size);
}
