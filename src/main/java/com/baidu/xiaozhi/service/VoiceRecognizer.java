/*
 * Starts and stops voice recognition through the recognition client and forwards its status events
 * to a caller-supplied Handler. VoiceStatusListener calls dispatch for each status and keeps
 * listening and errorSeverity current. start and stop use that flag to skip calls that do not fit
 * the current state.
 */
package com.baidu.xiaozhi.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.baidu.voicerecognition.android.VoiceRecognitionClient;
import com.baidu.voicerecognition.android.VoiceRecognitionConfig;
import com.baidu.xiaozhi.R;

/**
 * 语音识别封装
 */
public class VoiceRecognizer {
	
	private Context context = null;
	
	boolean listening = false;
	
	private VoiceRecognitionConfig config = null;
	
	private VoiceStatusListener statusListener = null;
	
	private Handler handler = null;
	
	/**
	 * Set to 1 for recorder errors, 2 for network or unclassified errors and 3 for client errors;
	 * starts at 2.
	 */
	int errorSeverity = 2;
	
	public VoiceRecognizer(Context mContext, Handler handler) {
		
		this.context = mContext;
		this.handler = handler;
        
		config = new VoiceRecognitionConfig(816);
		config.enableBeginSoundEffect(R.raw.audio_start);
		config.enableEndSoundEffect(R.raw.audio_end);
		statusListener = new VoiceStatusListener(this);
	}

	/**
	 * 事件分发
	 * @param what
	 * @param obj
	 */
	final void dispatch(int what, Object obj) {
		
		if (handler != null) {
			// The status code becomes the message's what field; without a Handler, events are
			// dropped.
			Message.obtain(handler, what, obj).sendToTarget();
		}
	}
	
	/**
	 * 开始录音
	 * @return
	 */
	public int start() {

		int status = 0;
        if (!listening) {
        	
        	status = VoiceRecognitionClient.getInstance(context).startVoiceRecognition(statusListener, config);
        	// A nonzero status leaves listening false and is returned to the caller; while already
        	// listening, 0 is returned and no call is made.
        	listening = (status == 0);
        }
        return status;
	}
	
	public void stop() {
		
		if (listening) {
			VoiceRecognitionClient.getInstance(context).stopVoiceRecognition();
			listening = false;
		}
	}
	
	public void finishSpeaking() {
        
        if (listening) {
        	// 通知识别库说话结束
        	VoiceRecognitionClient.getInstance(context).speakFinish();
        }
    }
	
	public int getErrorSeverity() {
		return errorSeverity;
	}

}
