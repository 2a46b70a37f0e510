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

		// Every status is forwarded, including ones that leave listening unchanged.
		owner.dispatch(status, obj);
		// 根据状态码更新录音标记
		switch (status) {
		case 0: {
			owner.listening = true;
			break;
		}
		case 5:
		case 61440:
		case 65535: {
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

		// Errors only set severity and leave listening as is. Example: 0x00020003 gives 3, while
		// 0x00030003 lies outside every range and gives 2.
		if (errorCode >= 0x00020000 && errorCode <= 0x00020005) {
			
			owner.errorSeverity = 3;
			
		} else if (errorCode >= 0x00040000 && errorCode <= 0x00040004) {
			
			owner.errorSeverity = 2;
			
		} else if (errorCode >= 0x00030000 && errorCode <= 0x00030002) {
			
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
