/*
 * Runs speech commands on the TTS worker looper, so play and stop happen in the order TtsEngine
 * posted them. Message 1 plays its text, message 2 interrupts current output, and any other code
 * is ignored.
 */
package com.baidu.xiaozhi.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class TtsHandler extends Handler {
	
    final TtsEngine engine;
	
    TtsHandler(TtsEngine engine, Looper looper) {
        super(looper);
        
        this.engine = engine;
    }
    
    @Override
    public void handleMessage(Message msg) {
    	
        switch (msg.what) {
        case 1: {
            // muted is checked again because it may have changed during the 100 ms delay;
            // non-String payloads are ignored.
            if (engine.muted || !(msg.obj instanceof String)) {
                return;
            }
            engine.ttsCore.play(0, (String) msg.obj, null, engine.handle.nValue);
            return;
        }
        case 2: {
            // A paused synthesizer is resumed first and then stopped unless it is already
            // stopping, mirroring TtsEngine.cleanupPlayback.
            if (engine.ttsCore.getSynthesizer().getState()
                    == engine.ttsCore.getSynthesizer().statePaused) {
                engine.ttsCore.resume(engine.handle.nValue);
            }
            if (engine.ttsCore.getSynthesizer().getState()
                    != engine.ttsCore.getSynthesizer().stateStopping) {
                engine.ttsCore.stop(1, engine.handle.nValue);
            }
            return;
        }
        default: {
            return;
        }
        }
    }
}
