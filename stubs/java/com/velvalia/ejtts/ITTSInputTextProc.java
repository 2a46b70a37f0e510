/*
 * Stand-in for the native speech engine's Java face (see TTSEngine): the engine asks for the next
 * piece of text; size 0 ends it.
 */
package com.velvalia.ejtts;

public interface ITTSInputTextProc {
    int callBackProc(ByteBuffer buffer, LongInt size);
}
