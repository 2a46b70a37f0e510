/*
 * Callbacks for the cancel, finish and retry buttons of VoiceRecognitionView.
 */
package com.baidu.xiaozhi.view;

public interface VoiceRecognitionListener {
	public void onCancel();
	public void onFinish();
	public void onRetry();
}
