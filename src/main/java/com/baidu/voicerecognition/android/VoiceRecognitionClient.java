/*
 * Runs one speech-recognition session at a time through a shared instance. startVoiceRecognition
 * checks its preconditions, picks an uploader, and starts the engine either at once or after a
 * begin tone finishes. EngineCallback turns engine output into audio chunks for the uploader and
 * into status or error codes posted to a main-looper Handler. The handler sorts each code by
 * Utility.getMessageGroup into dispatchStatus, handleError or handleNetworkStatus, which update
 * recognitionStatus and networkState and call the listener. Finish, error and cancel all end in
 * reset, which returns the state to idle so the next start is accepted.
 */
package com.baidu.voicerecognition.android;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.baidu.android.common.net.ConnectManager;

import java.util.List;

public final class VoiceRecognitionClient {

    public static final int START_WORK_RESULT_WORKING = 0;

    public static final int START_WORK_RESULT_NET_UNUSABLE = 1;

    public static final int START_WORK_RESULT_NULL_LISTENER = 2;

    public static final int START_WORK_RESULT_RECORDER_UNUSABLE = 3;

    public static final int START_WORK_RESULT_RECOGNITING = 4;
    
    public static final int START_WORK_RESULT_RELEASED = 5;

    public static final int SPEAK_FINISH_RESULT_OK = 0;

    public static final int SPEAK_FINISH_RESULT_ILLEGAL_STATE = -1;

    public static final int CLIENT_STATUS_START_RECORDING = 0;

    public static final int CLIENT_STATUS_NONE = 1;

    public static final int CLIENT_STATUS_SPEECH_START = 2;

    public static final int CLIENT_STATUS_SPEECH_END = 4;

    public static final int CLIENT_STATUS_FINISH = 5;

    public static final int CLIENT_STATUS_PLAY_BEGINE_TONE_START = 6;

    public static final int CLIENT_STATUS_PLAY_BEGINE_TONE_END = 7;

    public static final int CLIENT_STATUS_PLAY_END_TONE_START = 8;

    public static final int CLIENT_STATUS_PLAY_END_TONE_END = 9;

    /**
     * The user-canceled and error statuses sit below 65536, so they land in the status group
     * handled by dispatchStatus, not the error path.
     */
    public static final int CLIENT_STATUS_USER_CANCELED = 61440;

    public static final int CLIENT_STATUS_ERROR = 65535;

    /**
     * Network statuses are 65536 plus 1 and 2; the handler's case 65536 routes them to
     * handleNetworkStatus.
     */
    public final static int NETWORK_STATUS_START = 65537;

    public final static int NETWORK_STATUS_FINISH = 65538;

    /**
     * Each error code is a group base plus an offset, e.g. ERROR_CLIENT_NO_SPEECH is 131072 + 2;
     * handleError receives the base as the type and the full code.
     */
    public static final int ERROR_CLIENT = 131072;

    public static final int ERROR_CLIENT_UNKNOWN = 131073;

    public static final int ERROR_CLIENT_NO_SPEECH = 131074;

    public static final int ERROR_CLIENT_TOO_SHORT = 131075;

    public static final int ERROR_CLIENT_TOO_LONG = 131076;

    public static final int ERROR_CLIENT_JNI_EXCEPTION = 131077;

    public static final int ERROR_RECORDER = 196608;

    public static final int ERROR_RECORDER_UNAVAILABLE = 196609;

    public static final int ERROR_RECORDER_INTERCEPTED = 196610;

    public static final int ERROR_NETWORK = 262144;

    public static final int ERROR_NETWORK_UNUSABLE = 262145;
    
    public static final int ERROR_NETWORK_CONNECT_ERROR = 262146;

    public static final int ERROR_NETWORK_TIMEOUT = 262147;
    
    public static final int ERROR_NETWORK_PARSE_EERROR = 262148; //解析异常
        

    public static final int ERROR_SERVER = 327680;

    public static final int ERROR_SERVER_RECOGNITION_TIMEOUT = 327681;

    public static final int ERROR_SERVER_SPEECH_TOO_SHORT = 327682;

    public static final int ERROR_SERVER_SPEECH_TOO_LONG = 327683;

    public static final int ERROR_SERVER_NO_RESULT_FINDED = 327684;

    public static final int ERROR_SERVER_SPEECH_SILENCE = 327685;

    public static final int ERROR_SERVER_DECODER_6 = 327686;

    public static final int ERROR_SERVER_DECODER_7 = 327687;

    public static final int ERROR_SERVER_DECODER_8 = 327688;

    public static final int ERROR_SERVER_DECODER_9 = 327689;

    public static final int ERROR_SERVER_DECODER_10 = 327696;

    public static final int ERROR_SERVER_FORMAT_UNKNOWN = 327697;

    public static final int ERROR_SERVER_PARAMETER_ERROR = 331777;

    public static final int ERROR_SERVER_RECOGNITION_ERROR = 331778;

    public static final int ERROR_SERVER_INTERNAL_ERROR = 331779;

    public static final int ERROR_SERVER_UNKNOWN_ERROR = 331780;
    
    public static final int ERROR_SERVER_INVALID_APP_NAME = 331781;  //APP注册名无效

    private static final String logTag = VoiceRecognitionClient.class.getSimpleName();

    /**
     * The single shared client, created on the first getInstance call and dropped by
     * releaseInstance.
     */
    private static VoiceRecognitionClient instance;

    Context context;

    // 0 idle, 1 uploading, 2 upload finished, 3 error
    private int networkState = 0;

    /**
     * Null whenever the client is idle; the handler discards every message while it is null.
     */
    VoiceClientStatusChangeListener statusListener;

    VoiceRecognitionConfig config;

    Handler handler;

    /**
     * Compared by identity in the completion callback, so a player replaced or cleared by a later
     * run is ignored when it finishes.
     */
    MediaPlayer startTonePlayer = null;

    MediaPlayer endTonePlayer = null;

    /**
     * resultList and resultTag keep the last finished result after reset, so setUserSelection can
     * still refer to it.
     */
    private List resultList = null;

    private String resultTag = "";

    private EngineCallback engineCallback = new EngineCallback(this);

    // 0 idle, 1 playing begin tone, 2 recording, 3 speaking, 4 speech ended, 5 playing end tone
    int recognitionStatus;

    DataUploader uploader;

    MfeEngine engine;

    /**
     * Raw volume last reported by the engine; getCurrentDBLevelMeter scales it for callers.
     */
    long dbLevel;

    private VoiceRecognitionClient(Context applicationContext) {
        context = applicationContext;
        // Messages are handled on the main looper, so engine and uploader threads reach the
        // listener and the state fields only through this handler.
        handler = new Handler(applicationContext.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                if (statusListener == null) {
                    return;
                }
                int type = Utility.getMessageGroup(msg.what);
                switch (type) {
                    case 0:
                        dispatchStatus(msg.what);
                        break;
                    case ERROR_CLIENT:
                    case ERROR_NETWORK:
                    case ERROR_RECORDER:
                    case ERROR_SERVER:
                        handleError(type, msg.what);
                        break;
                    case 65536:
                        // Messages from an uploader that is no longer current, for example one
                        // already stopped and cleared by stopUploader, are dropped.
                        if (uploader == msg.obj) {
                            Bundle bdl = msg.getData();
                            handleNetworkStatus(msg.what, bdl);
                        }
                        break;
                }
            }
        };
        engine = new MfeEngine();
        // startVoiceRecognition refuses to start unless the state is idle (0).
        recognitionStatus = 0;
    }

    /**
     * The uploader is stopped before the listener is cleared because stopUploader may still tell
     * the listener that the upload finished.
     */
    private void reset() {
        stopUploader();
        engine.cancel();
        statusListener = null;
        config = null;
        dbLevel = 0;
        networkState = 0;
        recognitionStatus = 0;
    }

    // Updates the internal state for a client status and notifies the listener
    final void dispatchStatus(int status) {
        // The listener is captured first because finish, error and cancel call reset, which clears
        // statusListener; the captured listener still gets this final callback.
        VoiceClientStatusChangeListener listener = statusListener;
        Object result = null;
        switch (status) {
            case CLIENT_STATUS_SPEECH_START:
            // Code 3 has no public constant and is treated like speech start.
            case 3:
                recognitionStatus = 3;
                break;
            case CLIENT_STATUS_SPEECH_END:
                recognitionStatus = 4;
                break;
            case CLIENT_STATUS_START_RECORDING:
            case CLIENT_STATUS_NONE:
                recognitionStatus = 2;
                break;
            case CLIENT_STATUS_PLAY_BEGINE_TONE_START:
                recognitionStatus = 1;
                break;
            case CLIENT_STATUS_PLAY_BEGINE_TONE_END:
                // The state moves from the begin tone (1) to recording (2) only if the run was not
                // reset while the tone played.
                if (recognitionStatus == 1) {
                    recognitionStatus = 2;
                }
                break;
            case CLIENT_STATUS_PLAY_END_TONE_END:
                // The state goes from the end tone (5) back to 4 only if nothing reset the run
                // meanwhile.
                if (recognitionStatus == 5) {
                    recognitionStatus = 4;
                }
                break;
            case CLIENT_STATUS_PLAY_END_TONE_START:
                recognitionStatus = 5;
                break;
            case CLIENT_STATUS_FINISH: {
                // 结果返回了，才是一个recognitionStatus的结束
                ResultHolder holder = uploader.getResult();
                result = holder.candidates;
                resultList = (List) result;
                resultTag = holder.text;

                // Stored statistics are sent only when the opt-in setting is on.
                if (isOpenResultToServer()) {
                    StatisticUploader.getInstance().setUrl(config.serverUrl);
                    StatisticUploader.getInstance().setProduct(config.productId);
                    StatisticUploader.getInstance().sendStoredStatistics(context);
                }

                reset();
            }
                break;
            case CLIENT_STATUS_ERROR:
            case CLIENT_STATUS_USER_CANCELED:
                reset();
                break;
        }
        if (listener != null) {
            listener.onClientStatusChange(status, result);
        }

        // 当语音真正停止后再播放完成音
        if (status == CLIENT_STATUS_SPEECH_END && config != null && config.endToneEnabled == true) {
            endTonePlayer = MediaPlayer.create(context, config.endToneResId);
            endTonePlayer.setOnCompletionListener(new OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    // END_TONE_END is posted only if the state is still 5, which returns it to 4;
                    // a run reset during the tone gets no further status.
                    if (mp == endTonePlayer) {
                        if (handler != null && recognitionStatus == 5) {
                            handler.obtainMessage(CLIENT_STATUS_PLAY_END_TONE_END).sendToTarget();
                        }
                        endTonePlayer = null;
                    }
                    mp.stop();
                    mp.release();
                }
            });
            endTonePlayer.start();
            dispatchStatus(CLIENT_STATUS_PLAY_END_TONE_START);
        }
    }

    /**
     * Network errors set networkState to 3. onError is called before CLIENT_STATUS_ERROR because
     * that status resets the client and clears the listener.
     */
    private void handleError(int type, int what) {
        if (type == ERROR_NETWORK) {
            networkState = 3;
        }
        statusListener.onError(type, what);
        dispatchStatus(CLIENT_STATUS_ERROR);
    }

    /**
     * Only start and finish are acted on; finish also delivers the result through
     * CLIENT_STATUS_FINISH, and other codes in this group are ignored.
     */
    private void handleNetworkStatus(int what, Bundle bdl) {
        if (what == NETWORK_STATUS_START) {
            networkState = 1;
            statusListener.onNetworkStatusChange(what, null);
        } else if (what == NETWORK_STATUS_FINISH) {
            networkState = 2;
            statusListener.onNetworkStatusChange(what, null);
            dispatchStatus(CLIENT_STATUS_FINISH);
        }
    }

    /**
     * Synchronized with stopUploader, so a chunk is never handed to an uploader while it is being
     * stopped and cleared.
     */
    final synchronized void onAudioData(byte[] data, boolean isNew, boolean isLast) {
        if (uploader != null) {
            uploader.onReceiveData(data, isNew, isLast);
        }
    }

    private synchronized void stopUploader() {
        if (uploader != null) {
            uploader.stop();
            // If an upload was in progress, the listener is told it finished, so a started upload
            // is always followed by a finish notice.
            if (networkState == 1) {
                networkState = 2;
                statusListener.onNetworkStatusChange(NETWORK_STATUS_FINISH, null);
            }
            uploader = null;
        }
    }

    /**
     * Only the first caller's context is kept; later contexts are ignored while the instance
     * exists.
     */
    public static VoiceRecognitionClient getInstance(Context applicationContext) {
        if (instance == null) {
            instance = new VoiceRecognitionClient(applicationContext);
        }
        return instance;
    }

    /**
     * Cancels any run and clears the context, so a caller still holding the old instance gets
     * START_WORK_RESULT_RELEASED from startVoiceRecognition.
     */
    public static void releaseInstance() {
        if (instance != null) {
            instance.stopVoiceRecognition();
            instance.context = null;
            instance = null;
        }
    }

    /**
     * Clamps at 5000 and divides by 50, giving a 0 to 100 meter for non-negative levels; e.g. 2600
     * gives 52 and 8000 gives 100.
     */
    public long getCurrentDBLevelMeter() {
        if (dbLevel > 5000) {
            return 5000 / 50;
        }
        return dbLevel / 50;
    }

    public String getLibVer() {
        return "1.0.1.17";
    }

    public boolean isCanRecord() {
        return true;
    }

    public boolean isOpenResultToServer() {
        return SettingsStore
                .getBoolean(context, Constants.openResultKey, false);
        
    }

    public void setOpenResultToServer(boolean isReport) {
        SettingsStore.putBoolean(context, Constants.openResultKey, isReport);
        
        if (!isReport) {
            StatisticUploader.getInstance().clearStatistics(context);
        }
    }

    /**
     * Selection is 1-based and is recorded only when the opt-in is on and it falls within the last
     * result list. Values 1 to 5 record the number itself as text, while larger values record the
     * chosen candidate: selection 3 records "3", selection 7 records resultList.get(6).
     */
    public void setUserSelection(int selection) {
        if (isOpenResultToServer() && selection > 0 && resultList != null && selection <= resultList.size()) {

            if (selection > 5) {
                StatisticUploader.getInstance().recordStatistic(context, resultTag, (String) resultList.get(selection - 1));
            } else {
                StatisticUploader.getInstance().recordStatistic(context, resultTag, selection + "");
            }
        }
    }

    /**
     * Allowed only while recording (2) or speaking (3); stopping the engine lets it report the end
     * of audio, and any other state returns SPEAK_FINISH_RESULT_ILLEGAL_STATE.
     */
    public int speakFinish() {
        if (recognitionStatus == 2 || recognitionStatus == 3) {
            if (engine != null) {
                engine.stop();
            }
            return SPEAK_FINISH_RESULT_OK;
        } else {
            return SPEAK_FINISH_RESULT_ILLEGAL_STATE;
        }
    }

    public int startVoiceRecognition(VoiceClientStatusChangeListener listener, VoiceRecognitionConfig config) {
        return startVoiceRecognition(listener, config, null);
    }

    /**
     * Checks run in this order: released, null listener or config, recorder, busy, network;
     * resultList is cleared first, even when the start is refused.
     */
    public int startVoiceRecognition(VoiceClientStatusChangeListener listener, VoiceRecognitionConfig config, DataUploader uploader) {
        int ret;

        resultList = null;

        if (context == null) {
            return START_WORK_RESULT_RELEASED;
        }
        if (listener == null || config == null) {
            return START_WORK_RESULT_NULL_LISTENER;
        }
        if (!isCanRecord()) {
            return START_WORK_RESULT_RECORDER_UNUSABLE;
        }
        if (recognitionStatus != 0) {
            return START_WORK_RESULT_RECOGNITING;
        }

        if (!ConnectManager.isNetworkConnected(context)) {
            return START_WORK_RESULT_NET_UNUSABLE;
        }
        
        this.config = config;
        statusListener = listener;

        engine.setListener(engineCallback);

        // Without a caller-supplied uploader, the API level picks one: AudioUploader below Eclair,
        // AudioPostUploader otherwise.
        if (uploader == null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
                this.uploader = new AudioUploader(context, config);
            } else {
                this.uploader = new AudioPostUploader(context, config);
            }
        } else {
            this.uploader = uploader;
        }
        ret = START_WORK_RESULT_WORKING;
        // The uploader posts to the same handler, which accepts its network messages only while it
        // is the current uploader.
        this.uploader.setHandler(handler);

        // With a begin tone, the engine starts only when the tone completes and only if the state
        // is still 1, so a run canceled during the tone never records.
        if (config.beginToneEnabled == true) {
            startTonePlayer = MediaPlayer.create(context, config.beginToneResId);
            startTonePlayer.setOnCompletionListener(new OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (startTonePlayer == mp) {
                        if (engine != null && recognitionStatus == 1) { 
                            engine.start(context, VoiceRecognitionClient.this.config);
                            // This message moves the state from 1 to 2 through dispatchStatus on
                            // the main thread.
                            handler.obtainMessage(CLIENT_STATUS_PLAY_BEGINE_TONE_END).sendToTarget();
                        }
                        startTonePlayer = null;
                    }
                    mp.stop();
                    mp.release();
                }
            });
            startTonePlayer.start();
            dispatchStatus(CLIENT_STATUS_PLAY_BEGINE_TONE_START);
        } else {
            if (engine != null) {
                engine.start(context, config);
                // Without a begin tone the state goes straight to recording.
                recognitionStatus = 2;
            }
        }

        return ret;
    }

    /**
     * Cancellation goes through dispatchStatus, so the listener is told
     * CLIENT_STATUS_USER_CANCELED and then the client is reset.
     */
    public void stopVoiceRecognition() {
        dispatchStatus(CLIENT_STATUS_USER_CANCELED);
    }

    /**
     * onClientStatusChange gets the candidate list only with CLIENT_STATUS_FINISH and null
     * otherwise; onNetworkStatusChange always gets null here; onError gets the group base and the
     * full code.
     */
    public static interface VoiceClientStatusChangeListener {

        public void onClientStatusChange(int status, Object obj);

        public void onNetworkStatusChange(int status, Object obj);

        public void onError(int type, int errorCode);

    }

    /**
     * Turns engine callbacks, which arrive off the main thread, into uploader calls and handler
     * messages for its client.
     */
    private final static class EngineCallback implements EngineListener {

        final VoiceRecognitionClient client;

        EngineCallback(VoiceRecognitionClient client) {
            this.client = client;
        }

        @Override
        public void onError(int what) {
            // The engine's code is posted unchanged, and the handler routes it by its group.
            client.handler.obtainMessage(what).sendToTarget();
        }

        @Override
        public void onResult(int status, int lastState, byte[] recData, int recordSize) {
            if (client.statusListener == null) {
                return;
            }
            int clientStatus = CLIENT_STATUS_NONE;
            byte[] data = null;
            if (recordSize > 0) {
                data = new byte[recordSize];
                System.arraycopy(recData, 0, data, 0, recordSize);
            }
            // engine states 2 and 5 mark the end of the audio
            boolean isLast = false;
            // isLast is set for engine states 2 and 5, and isFirst only on the step from engine
            // state 1 to 0.
            if (status == 2 || status == 5) {
                isLast = true;
            }
            boolean isFirst = false;
            if (status == 0 && lastState == 1) {
                isFirst = true;
            }

            if (recordSize > 0) {
                client.onAudioData(data, isFirst, isLast);
            } else {
                // An empty final callback still sends a null chunk marked last, so the uploader
                // learns the audio has ended.
                if (isLast) {
                    client.onAudioData(null, false, true);
                }
            }

            // When status equals lastState, only the audio is forwarded and no status message is
            // posted.
            if (status == lastState) {
                return;
            }
            switch (status) {
                case 0:
                    clientStatus = CLIENT_STATUS_NONE;
                    break;
                case 1:
                    clientStatus = CLIENT_STATUS_SPEECH_START;
                    break;
                case 2:
                    clientStatus = CLIENT_STATUS_SPEECH_END;
                    break;
                case 3:
                    // Engine states 3 and 4 become client error codes, which the handler routes to
                    // handleError, ending the run.
                    clientStatus = ERROR_CLIENT_NO_SPEECH;
                    break;
                case 4:
                    clientStatus = ERROR_CLIENT_TOO_LONG;
                    break;
                case 5:
                    clientStatus = CLIENT_STATUS_SPEECH_END;
                    break;
                default:
                    return;
            }
            // Engine state 0 maps to CLIENT_STATUS_NONE, which is never posted.
            if (clientStatus != CLIENT_STATUS_NONE) {
                client.handler.obtainMessage(clientStatus, data).sendToTarget();
            }
        }

        @Override
        public void onVolume(long volume) {
            // Written from the engine side and read by getCurrentDBLevelMeter without any locking.
            client.dbLevel = volume;
        }

        @Override
        public void onStarted(boolean isNormal) {
            if (isNormal) {
                client.handler.obtainMessage(CLIENT_STATUS_START_RECORDING).sendToTarget();
            } else {
                client.handler.obtainMessage(ERROR_RECORDER_UNAVAILABLE).sendToTarget();
            }
        }
    }

}
