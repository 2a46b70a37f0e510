/*
 * Stand-in for the native speech engine's Java face (see TTSEngine): a long passed by reference.
 */
package com.velvalia.ejtts;

public class LongInt {
    public long nValue;
}
