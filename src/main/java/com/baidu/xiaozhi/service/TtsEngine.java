/*
 * Wraps a speech synthesis player as a process-wide singleton with its own worker thread. init
 * creates the player, starts the engine and starts a HandlerThread whose TtsHandler makes the
 * actual play and stop calls. speak and setMuted only post message 1 (speak text) and message 2
 * (interrupt). release shuts everything down and clears the instance, so the next getInstance
 * builds a new engine.
 */
package com.baidu.xiaozhi.service;

import android.os.Handler;
import android.os.HandlerThread;

import com.velvalia.tts.TtsPlayer;
import com.velvalia.ejtts.LongInt;

import java.io.File;

/**
 * 语音合成引擎
 */
public class TtsEngine {
    
    TtsPlayer ttsCore = null;
    /**
     * Passed to the engine's init call; its nValue is handed to every later engine call on this
     * instance.
     */
    LongInt handle = null;
    /**
     * Starts true, and speak does nothing while it is true; setMuted(false) must come first before
     * any speech.
     */
    boolean muted = true;
    private Handler workerHandler = null;
    
    private static TtsEngine instance = null;
    
    private TtsEngine() {
        init();

    }
    
    public static synchronized TtsEngine getInstance() {
        
        if (instance == null) {
            instance = new TtsEngine();
        }
        
        return instance;
    }
    
    /**
     * 关闭对象
     */
    public static synchronized void release() {
        
        if (instance != null) {
            instance.shutdown();
            instance = null;
        }
    }
    
    /**
     * 启动语音合成引擎
     */
    private synchronized void init() {
        
        ttsCore = new TtsPlayer();
        handle = new LongInt();
        
        // 配置文件检查
        String rom32File = "/data/data/com.baidu.xiaozhi/lib/libENPackage.so";
        String rom16File = "/data/data/com.baidu.xiaozhi/lib/libDMPackage.so";
        File file1 = new File(rom32File);
        // Missing optional packages are passed to the engine as null.
        if (!file1.exists()) {
            rom32File = null;
        }
        File file2 = new File(rom16File);
        if (!file2.exists()) {
            rom16File = null;
        }
        
        // 启动引擎
        ttsCore.init("/data/data/com.baidu.xiaozhi/lib/libCNPackage.so",
                rom32File, rom16File, handle);
        
        // 初始化消息循环
        HandlerThread thread = new HandlerThread("TTS Worker Thread");
        thread.start();
        workerHandler = new TtsHandler(this, thread.getLooper());
    }
    
    /**
     * 停止语音合成引擎
     */
    private synchronized void shutdown() {
        
        cleanupPlayback();  // 语音中断（清除队列中的语音）
        
        ttsCore.close(handle.nValue);
        
        handle = null;
        // Quitting the looper lets the worker thread end; cleanupPlayback has already cleared the
        // thread's queue.
        workerHandler.getLooper().quit();  // 结束工作线程
        workerHandler = null;
    }
    
    /**
     * 语音中断
     */
    private void cleanupPlayback() {
        
        // Runs on the calling thread, not the worker. Queued messages are dropped, then a paused
        // engine is resumed before the stop, matching the handler's message 2.
        workerHandler.removeCallbacksAndMessages(null);
        
        // 按引擎当前状态中断合成
        if (ttsCore.getSynthesizer().getState() == ttsCore.getSynthesizer().statePaused) {
           ttsCore.resume(handle.nValue);
        }
        if (ttsCore.getSynthesizer().getState() != ttsCore.getSynthesizer().stateStopping) {
            ttsCore.stop(1, handle.nValue);
        }
    }
    
    /**
     * 语音合成
     * @param word
     */
    public synchronized void speak(String word) {
        
        if (!muted) {
            // Example: speak("a") followed by speak("b") 50 ms later removes a's pending message
            // before it fires. After the interrupt, only b plays, about 100 ms after the second
            // call.
            workerHandler.removeMessages(1);
            workerHandler.sendEmptyMessage(2);  // 中断正在播放的
            workerHandler.sendMessageDelayed(workerHandler.obtainMessage(1, word), 100);
        }
    }
    
    /**
     * 设置状态
     * @param muted
     */
    public synchronized void setMuted(boolean muted) {
        
        this.muted = muted;
        if (muted) {
            workerHandler.removeMessages(1);
            ttsCore.pause(handle.nValue);
            workerHandler.sendEmptyMessage(2);  // 中断正在播放的
        }
    }
    
    public synchronized boolean isMuted() {
        return muted;
    }

}
