/*
 * Tracks each text query as a Request in pendingQueue, paired with its ResultViewHolder in
 * itemMap, and tries to cancel a single waiting query before sending a new one. Voice capture goes
 * to VoiceRecognizer. Speech and the mute flag go to the TtsEngine singleton, and the flag is
 * stored under the mute key through PrefsManager. Version checks go through ApiClient with
 * StatusListener as the callback.
 */
package com.baidu.xiaozhi.activity;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.baidu.http.request.Request;
import com.baidu.xiaozhi.config.PrefsManager;
import com.baidu.xiaozhi.model.ResultViewHolder;
import com.baidu.xiaozhi.service.ApiClient;
import com.baidu.xiaozhi.service.QueryClient;
import com.baidu.xiaozhi.service.QueryResultCallback;
import com.baidu.xiaozhi.service.ResultCallback;
import com.baidu.xiaozhi.service.TtsEngine;
import com.baidu.xiaozhi.service.VoiceRecognizer;

import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Ties together the query client, the voice recognizer, speech output and the API client for
 * the main screen. Results reach the UI through handler.
 */
public class ChatController extends ContextHandlerBase {
    private QueryClient queryClient = null;
    private VoiceRecognizer voiceService = null;

    /**
     * Holds requests in send order; itemMap maps each one back to the card it belongs to.
     */
    Queue<Request> pendingQueue = null;
    ConcurrentHashMap<Request, ResultViewHolder> itemMap = null;

    private QueryResultCallback queryListener = new RecognitionResultListener(
            this);

    private ApiClient apiClient = null;
    boolean checkingVersion = false;
    private ResultCallback versionListener = new StatusListener(this);

    protected ChatController(Context context, Handler handler,
                             Handler serviceHandler) {
        super(context, handler);
        queryClient = new QueryClient(context);
        voiceService = new VoiceRecognizer(context,
                serviceHandler);
        pendingQueue = new ConcurrentLinkedQueue<Request>();
        itemMap = new ConcurrentHashMap<Request, ResultViewHolder>();
        apiClient = new ApiClient(context);
    }

    private void cancelPendingQuery() {
        // Acts only when exactly one request is waiting. If queryClient.cancel refuses it, the
        // request stays in both the queue and the map. On success, the holder removed from the map
        // is sent to handler as message 3; it is null if no entry remained.
        if (pendingQueue.size() == 1) {
            Request prev = pendingQueue.peek();
            if (queryClient.cancel(prev)) {
                pendingQueue.poll();
                ResultViewHolder item = itemMap
                        .remove(prev);
                handler.sendMessage(handler.obtainMessage(
                        3, item));
            }
        }
    }

    /**
     * Returns the status code from VoiceRecognizer.start, which XiaoZhiActivity compares with the
     * VoiceRecognitionClient start results.
     */
    public int startListening() {
        return voiceService.start();
    }

    public void enqueueQuestion(ResultViewHolder item, String action) {
        // Null or empty text sends nothing and leaves any waiting query in place.
        if (item == null || TextUtils.isEmpty(item.text)) {
            return;
        }
        cancelPendingQuery();
        // The Request returned by query is the key used later to find the card and to cancel the
        // query.
        Request request = queryClient.query(queryListener,
                item.text,
                action);
        pendingQueue.add(request);
        itemMap.put(request, item);

    }

    public void speak(String text) {
        TtsEngine.getInstance().speak(text);
    }

    /**
     * The mute flag is kept in TtsEngine, and isMuted reads the same flag.
     */
    public void setMuted(boolean muted) {
        TtsEngine.getInstance().setMuted(muted);
    }

    public void stopVoice() {
        voiceService.stop();
    }

    public void finishSpeaking() {
        voiceService.finishSpeaking();
    }

    public int getErrorSeverity() {
        return voiceService.getErrorSeverity();
    }

    public boolean isMuted() {
        return TtsEngine.getInstance().isMuted();
    }

    public void saveMuteState() {
        boolean muted = TtsEngine.getInstance().isMuted();
        PrefsManager.getInstance(context.getApplicationContext())
                .putBoolean("mute", muted);
    }

    public void restoreMuteState() {
        // With no saved value the default is true, so a first run starts muted.
        boolean muted = PrefsManager
                .getInstance(context.getApplicationContext())
                .getBoolean("mute", true);

        TtsEngine.getInstance().setMuted(muted);
    }

    public void checkVersion() {
        // Sends nothing while a check is running; StatusListener clears checkingVersion.
        if (!checkingVersion) {
            checkingVersion = true;
            apiClient.send(versionListener);
        }
    }
}
