package com.baidu.voicerecognition.android;

/**
 * The native front end in BDVoiceRecognitionClient_V1, which MfeEngine loads: speech detection on
 * the audio sent in, and the audio to upload handed back.
 */
final class JNI {

    native int mfeSetParam(int type, int value);

    native int mfeInit(int sampleRate, int mode);

    native int mfeOpen();

    native int mfeStart();

    native int mfeStop();

    native int mfeClose();

    native int mfeExit();

    native int mfeSendData(short[] data, int length);

    native int mfeDetect();

    native int mfeGetCallbackData(byte[] buffer, int length);
}
