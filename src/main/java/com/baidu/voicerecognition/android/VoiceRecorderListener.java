/*
 * Callbacks a VoiceRecorder's thread makes into its listener: engine setup once the recorder is
 * ready, volume, batched samples, errors, and end of recording.
 */
package com.baidu.voicerecognition.android;

interface VoiceRecorderListener
{

    public abstract void onRecordStopped(VoiceRecorder voicerecorder);

    public abstract void onVolume(VoiceRecorder voicerecorder, long volume);

    public abstract void onAudioData(VoiceRecorder voicerecorder, short[] audioData, int dataLen);

    public abstract boolean onInitEngine(VoiceRecorder voicerecorder, boolean recorderReady);

    public abstract void onError(int status);
}
