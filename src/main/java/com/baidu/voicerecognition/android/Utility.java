package com.baidu.voicerecognition.android;

import android.media.AudioFormat;
import android.os.Build;

final class Utility {

    /**
     * The group base of a message code: 0 for client statuses up to 65535, otherwise the code with
     * its low 16 bits cleared (65536 network, 131072 client, 196608 recorder, 262144 network
     * errors, 327680 server errors).
     */
    static int getMessageGroup(int code) {
        if (code <= 65535) {
            return 0;
        }
        return code & 0xFFFF0000;
    }

    /**
     * Number of shorts that ms milliseconds of audio take; 8-bit samples are packed two a short.
     */
    static int getVoiceDataSizeInShort(int ms, int sampleRate, int audioFormat) {
        int samples = (int) ((long) ms * sampleRate / 1000);
        if (audioFormat == AudioFormat.ENCODING_PCM_8BIT) {
            return samples / 2;
        }
        return samples;
    }

    static String getPlatform() {
        return "Android&" + Build.VERSION.RELEASE + "&" + Build.MODEL;
    }

    private Utility() {
    }
}
