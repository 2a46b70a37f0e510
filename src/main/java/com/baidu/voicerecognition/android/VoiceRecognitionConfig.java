package com.baidu.voicerecognition.android;

import android.media.AudioRecord;

/**
 * Settings of one recognition run: product, server, statistics, tones, and the options that the
 * recorder and the engine read.
 */
public class VoiceRecognitionConfig {

    int productId;

    String serverUrl = Constants.vseUrl;

    String statistics = null;

    boolean beginToneEnabled = false;

    int beginToneResId = 0;

    boolean endToneEnabled = false;

    int endToneResId = 0;

    /**
     * Speech mode of the engine, 0 or 1.
     */
    int speechMode = Constants.startMode;

    /**
     * Sample rate in Hz; 0 or less lets the recorder choose it by network.
     */
    int sampleRate = -1;

    /**
     * Whether the volume is measured while recording.
     */
    boolean volumeEnabled = true;

    /**
     * An AudioRecord to use instead of a new one.
     */
    AudioRecord audioRecord = null;

    public VoiceRecognitionConfig(int productId) {
        this.productId = productId;
    }

    public void enableBeginSoundEffect(int resId) {
        beginToneEnabled = true;
        beginToneResId = resId;
    }

    public void enableEndSoundEffect(int resId) {
        endToneEnabled = true;
        endToneResId = resId;
    }
}
