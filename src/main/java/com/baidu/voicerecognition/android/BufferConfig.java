package com.baidu.voicerecognition.android;

/**
 * Overrides for the uploaders; -1 means unset, so the size and timeout follow the network.
 */
final class BufferConfig {

    static int bufferSize = -1;

    static int connectionTimeout = -1;

    private BufferConfig() {
    }
}
