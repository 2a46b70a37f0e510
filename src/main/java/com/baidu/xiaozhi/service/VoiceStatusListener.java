/*
 * Bridges recognition client callbacks to VoiceRecognizer. Every status is forwarded through
 * dispatch, and the start-recording, finish, cancel and error statuses set or clear the listening
 * flag. Error codes are sorted by range into severity levels, and network status changes are
 * ignored.
 */
package com.baidu.xiaozhi.service;

import com.baidu.voicerecognition.android.VoiceRecognitionClient;

/**
 * 语音识别状态监听实例
 */
class VoiceStatusListener implements VoiceRecognitionClient.VoiceClientStatusChangeListener {
	
	final VoiceRecognizer owner;
	
	VoiceStatusListener(VoiceRecognizer mOwner) {
		owner = mOwner;
	}

	/*
	 * (non-Javadoc)
	 * @see com.baidu.voicerecognition.android.VoiceRecognitionClient.VoiceClientStatusChangeListener#onClientStatusChange(int, java.lang.Object)
	 */
	@Override
	public void onClientStatusChange(int status, Object obj) {

		// Dispatch happens before the flag update, and the Handler processes the message later on
		// its own looper's thread.
		owner.dispatch(status, obj);
		// 根据状态码更新录音标记
		switch (status) {
		case VoiceRecognitionClient.CLIENT_STATUS_START_RECORDING: {
			owner.listening = true;
			break;
		}
		case VoiceRecognitionClient.CLIENT_STATUS_FINISH:
		case VoiceRecognitionClient.CLIENT_STATUS_USER_CANCELED:
		case VoiceRecognitionClient.CLIENT_STATUS_ERROR: {
			owner.listening = false;
			break;
		}
		default: {
			break;
		}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.baidu.voicerecognition.android.VoiceRecognitionClient.VoiceClientStatusChangeListener#onError(int, int)
	 */
	@Override
	public void onError(int errorType, int errorCode) {

		// Only errorCode is used. For example, a code inside the network range sets 2, and a code
		// outside all three ranges also falls back to 2.
		if (errorCode >= VoiceRecognitionClient.ERROR_CLIENT
				&& errorCode <= VoiceRecognitionClient.ERROR_CLIENT_JNI_EXCEPTION) {
			
			owner.errorSeverity = 3;
			
		} else if (errorCode >= VoiceRecognitionClient.ERROR_NETWORK
				&& errorCode <= VoiceRecognitionClient.ERROR_NETWORK_PARSE_EERROR) {
			
			owner.errorSeverity = 2;
			
		} else if (errorCode >= VoiceRecognitionClient.ERROR_RECORDER
				&& errorCode <= VoiceRecognitionClient.ERROR_RECORDER_INTERCEPTED) {
			
			owner.errorSeverity = 1;
			
		} else {
			
			owner.errorSeverity = 2;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.baidu.voicerecognition.android.VoiceRecognitionClient.VoiceClientStatusChangeListener#onNetworkStatusChange(int, java.lang.Object)
	 */
	@Override
	public void onNetworkStatusChange(int arg0, Object arg1) {
		
	}
}
