/*
 * Callbacks from the speech engine to its client: start outcome, volume, error status, and
 * detection results with audio bytes.
 */
package com.baidu.voicerecognition.android;

interface EngineListener
{

    public abstract void onStarted(boolean isNormal);

    public abstract void onVolume(long volume);

    public abstract void onError(int status);

    public abstract void onResult(int detectState, int lastState, byte[] audioBuffer, int size);
}
