/*
 * Drives a native voice detector from microphone samples and reports its states to an
 * EngineListener. start creates a VoiceRecorder whose thread calls back onInitEngine, where the
 * native engine is configured for the speech mode and sample rate. Each later onAudioData batch is
 * sent to native code and detected, and the resulting state and output bytes go to onResult.
 * lastState carries the previous detect state between batches, and onRecordStopped uses it to
 * flush a final result before releasing the engine. Callbacks from any recorder other than the
 * current one are ignored, so setting recorder to null detaches a session.
 */
package com.baidu.voicerecognition.android;

import android.content.Context;

import android.util.Log;

final class MfeEngine implements VoiceRecorderListener {

    static {
        // Loads the native library when the class loads, before any native call below can run.
        System.loadLibrary("BDVoiceRecognitionClient_V1");
    }

    public MfeEngine() {
        audioBuffer = new byte[8192];
        running = false;
        engineReady = false;
        lastState = 0;
        // A mode of -1 matches neither branch of setupEngine, so the engine cannot start until
        // start sets the mode from the config.
        mode = -1;
        jni = new JNI();
    }

    /**
     * Chooses the native init mode from the recorder's rate: 16000 Hz gives 4, while 8000 Hz and
     * any other rate give 0. Speech modes 0 and 1 each set their own parameters before init, open
     * and start; any other mode fails without native calls. Success needs all three native calls
     * to return 0.
     */
    private boolean setupEngine(VoiceRecorder voicerecorder, int mode) {
        boolean success = true;
        int sampleRate = voicerecorder.getAudioRecord().getSampleRate();
        int initMode = 0;
        if ( sampleRate == 8000) {
            initMode = 0;
        } else if (sampleRate == 16000) {
            initMode = 4;
        } else {
            initMode = 0;
        }
        if ( mode == 0) {
            jni.mfeSetParam(1, 250);
            jni.mfeSetParam(2, 400);
            jni.mfeSetParam(3, 15);
            jni.mfeSetParam(4, 5);
            jni.mfeSetParam(8, 8);
            jni.mfeSetParam(10, 0);
            jni.mfeSetParam(11, 0);
            jni.mfeSetParam(12, 0);
            boolean initOk = jni.mfeInit(sampleRate, initMode) == 0;
            boolean openOk = jni.mfeOpen() == 0;
            boolean startOk = jni.mfeStart() == 0;
            if (!initOk || !openOk || !startOk) {
                success = false;
            }
        } else if (mode == 1) {
            jni.mfeSetParam(10, 1);
            jni.mfeSetParam(5, 60);
            jni.mfeSetParam(2, 2000);
            jni.mfeSetParam(3, 224);
            jni.mfeSetParam(9, 100);
            boolean initOk = jni.mfeInit(sampleRate, initMode) == 0;
            boolean openOk = jni.mfeOpen() == 0;
            boolean startOk = jni.mfeStart() == 0;
            if (!initOk || !openOk || !startOk) {
                success = false;
            }
        } else {
            success = false;
        }
        return success;
    }

    /**
     * Refuses a second setup while one is live, so the engine must be released first, as start
     * does.
     */
    private boolean startEngine(VoiceRecorder voicerecorder, int mode) {
        boolean success = false;
        if (!engineReady) {
            success = setupEngine(voicerecorder, mode);
            engineReady = success;
        } else {
            success = false;
        }
        return success;
    }

    /**
     * Stops, closes and exits the native engine in reverse order of setup, and does nothing when
     * no engine is set up. Synchronized because it is reached from both the caller's thread and
     * the recording thread.
     */
    private synchronized void releaseEngine() {
        if (engineReady) {
            jni.mfeStop();
            jni.mfeClose();
            jni.mfeExit();
            engineReady = false;
        }
    }

    /**
     * Clearing running makes later audio and volume callbacks drop their data. The immediate stop
     * releases the AudioRecord, so the thread ends without flushing and onRecordStopped reports no
     * result.
     */
    void cancel() {
        running = false;
        if (recorder != null) {
            recorder.stopRecording(true);
        }
    }

    @Override
    public void onError(int status) {
        releaseEngine();
        listener.onError(status);
        // With recorder cleared, any later callback from that recorder fails the identity check.
        recorder = null;
    }

    /**
     * Releases any previous engine and forgets the last session's detection state. The mode is
     * kept for onInitEngine, which runs the setup on the recording thread.
     */
    void start(Context context, VoiceRecognitionConfig config) {
        if (engineReady) {
            releaseEngine();
        }
        // Starting again from 0 means a session that stops before any detection reports state 3
        // with no data.
        lastState = 0;
        running = true;
        this.mode = config.speechMode;
        recorder = new VoiceRecorder(context, this, config);
        recorder.startRecording();
    }

    /**
     * Soft stop: the thread keeps reading until the samples captured up to now are consumed, then
     * onRecordStopped delivers the final result.
     */
    void stop() {
        if (recorder != null) {
            recorder.stopRecording(false);
        }
    }

    public void setListener(EngineListener listener) {
        this.listener = listener;
    }

    @Override
    public void onRecordStopped(VoiceRecorder record) {
        if (recorder != record)
            return;
        if (running) {
            // After a batch that left state 1, an empty send flushes the native side, and one more
            // detect and read give the final result. A last state of 0 yields a synthetic state 3
            // with zero bytes; other states report nothing here.
            if (lastState == 1) {
                jni.mfeSendData(null, 0);
                int detectState = jni.mfeDetect();
                int dataLen = jni.mfeGetCallbackData(audioBuffer, audioBuffer.length);
                if (listener != null) {
                    listener.onResult(detectState, lastState, audioBuffer, dataLen);
                }
            } else {
                if (lastState == 0 && listener != null) {
                    listener.onResult(3, lastState, audioBuffer, 0);
                }
            }
        }
        recorder = null;
        releaseEngine();
    }

    @Override
    public void onVolume(VoiceRecorder record, long volume) {
        if (recorder == record && running && listener != null) {
            listener.onVolume(volume);
        }
    }

    @Override
    public void onAudioData(VoiceRecorder voicerecorder, short[] audioData, int dataLen) {
        if (voicerecorder != recorder || !running) {
            return;
        }
        int resultLen = -1;
        if (jni.mfeSendData(audioData, dataLen) != 0) {
            cancel();
            return;
        }
        int detectState = jni.mfeDetect();
        // resultLen stays -1 for detect states other than 0, 1 and 2, and that -1 is passed to
        // onResult as the size.
        if ( detectState == 0) {
            resultLen = jni.mfeGetCallbackData(audioBuffer, audioBuffer.length);
        } else if ( detectState == 1 ) {
            resultLen = jni.mfeGetCallbackData(audioBuffer, audioBuffer.length);
        } else if ( detectState == 2 ) {
            resultLen = jni.mfeGetCallbackData(audioBuffer, audioBuffer.length);
        }
        if (listener != null) {
            listener.onResult(detectState, lastState, audioBuffer, resultLen);
        }
        // States above 1 end the session: cancel stops recording at once, so no final flush
        // follows.
        if (detectState > 1) {
            cancel();
        }
        // Stored after the listener call, so each onResult receives the previous batch's state
        // alongside the new one.
        lastState = detectState;
    }

    @Override
    public boolean onInitEngine(VoiceRecorder voicerecorder, boolean recorderReady) {
        boolean engineSuccess = false;
        if (recorderReady) {
            engineSuccess = startEngine(voicerecorder, mode);
            if (engineSuccess) {
                recorder = voicerecorder;
            } 
        } else {
            engineSuccess = false;
        }
        if (recorderReady && !engineSuccess) {
            Log.e(TAG, "init engine failure");
        }
        if (listener != null) {
            listener.onStarted(engineSuccess);
        }
        return engineSuccess;
    }

    private VoiceRecorder recorder;

    private EngineListener listener;

    /**
     * The same 8192-byte array is reused for every native read, so a listener must copy the bytes
     * before the next batch overwrites them.
     */
    private byte[] audioBuffer; 

    private boolean running;

    private boolean engineReady;

    private int lastState;

    private int mode;

    private JNI jni;

    private static final String TAG = MfeEngine.class.getSimpleName();
}
