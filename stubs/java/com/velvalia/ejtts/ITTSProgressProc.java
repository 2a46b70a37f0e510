/*
 * Stand-in for the native speech engine's Java face (see TTSEngine): the progress callback type,
 * which the player registers but never sets.
 */
package com.velvalia.ejtts;

public interface ITTSProgressProc {
}
