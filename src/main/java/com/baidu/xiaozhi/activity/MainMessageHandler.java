/*
 * Maps voice recognition client status codes to the main activity's recognition panel and chat
 * controller. Recording mutes speech output, and the speech start and end codes move the panel
 * through its listening, speaking and recognizing states. Finish and cancel close the panel, and
 * an error shows a severity on it.
 */
package com.baidu.xiaozhi.activity;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.baidu.voicerecognition.android.VoiceRecognitionClient;
import com.baidu.xiaozhi.model.ResultViewHolder;
import com.baidu.xiaozhi.service.StatsReporter;

import java.util.List;

class MainMessageHandler extends Handler{
	
	private final XiaoZhiActivity activity;
	MainMessageHandler(XiaoZhiActivity xza){
		activity = xza;
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		// 语音识别启动
		case VoiceRecognitionClient.CLIENT_STATUS_START_RECORDING:
			// Output stays muted for the duration of recording, and the finish and cancel cases
			// restore the saved mute state.
			activity.chatController.setMuted(true);
			activity.voiceRecognitionView.showListening();
			break;
		// 语音识别成功
		case VoiceRecognitionClient.CLIENT_STATUS_FINISH:
			activity.voiceRecognitionView.setVisibility(View.GONE);
			@SuppressWarnings("unchecked")
			List<String> results = (List<String>) message.obj;
			// 语音识别结果
			if (results != null && results.size() > 0) {
				StatsReporter.getInstance(activity.getApplicationContext())
						.reportVoiceInput(true);
				ResultViewHolder req = activity.addQuestionItem(results.get(0));
				activity.chatController.enqueueQuestion(req, "voice");
			}
			activity.chatController.restoreMuteState();
			break;

		case VoiceRecognitionClient.CLIENT_STATUS_SPEECH_START:
			activity.voiceRecognitionView.showSpeaking();
			break;
		case VoiceRecognitionClient.CLIENT_STATUS_SPEECH_END:
			activity.voiceRecognitionView.showRecognizing();
			break;

		case VoiceRecognitionClient.CLIENT_STATUS_USER_CANCELED:
			activity.chatController.restoreMuteState();
			activity.voiceRecognitionView.hide();
			break;

		// 语音接口错误
		case VoiceRecognitionClient.CLIENT_STATUS_ERROR:
			// On error the panel stays visible and shows a severity taken from the chat
			// controller.
			activity.voiceRecognitionView.setError(activity.chatController.getErrorSeverity());
			break;
		default:
			break;
		}
	}

}
