/*
 * Holds one chunk's audio, its signed index and its session key for upload.
 */
package com.baidu.voicerecognition.android;

class UploadTask {

    byte[] audio = null;
    int index;
    String globalKey;

    public UploadTask(byte[] audio, int index, String globalKey) {
        this.audio = audio;
        this.index = index;
        this.globalKey = globalKey;
    }

    /**
     * Null audio counts as zero length.
     */
    public int audioLength() {
        return audio == null ? 0 : audio.length;
    }
}
