/*
 * Forwards the voice recognition panel's cancel, retry and finish events to the main activity and
 * its chat controller, which it reads through package-level fields.
 */
package com.baidu.xiaozhi.activity;

import com.baidu.xiaozhi.view.VoiceRecognitionListener;

class ActionListener implements VoiceRecognitionListener{
	
	private final XiaoZhiActivity activity;
	ActionListener(XiaoZhiActivity xza){
		activity = xza;
	}

	/**
	 * On cancel, recording stops before the mute state is restored, and then the panel is hidden.
	 */
	@Override
	public void onCancel() {
		// 停止录音
		activity.chatController.stopVoice();
		// 复位语音按钮
		activity.chatController.restoreMuteState();
		activity.voiceRecognitionView.hide();
	}

	@Override
	public void onRetry() {
		// 重新录入语音
		activity.resetRecognition();
	}

	@Override
	public void onFinish() {
		activity.chatController.finishSpeaking();
	}
}
