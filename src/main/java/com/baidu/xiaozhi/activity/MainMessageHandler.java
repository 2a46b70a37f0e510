package com.baidu.xiaozhi.activity;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.baidu.http.request.Request;
import com.baidu.xiaozhi.service.StatsReporter;

import java.util.List;

class MainMessageHandler extends Handler{
	
	private final XiaoZhiActivity activity;
	MainMessageHandler(XiaoZhiActivity xza){
		activity = xza;
	}

	@Override
	public void handleMessage(Message message) {
		// Handles the voice recognition stages on the UI thread. Unknown codes are ignored.
		switch (message.what) {
		// 语音识别启动
		case 0:
			activity.voiceManager.setListening(true);
			activity.voiceView.showStart();
			break;
		// 语音识别成功
		case 5:
			activity.voiceView.setVisibility(View.GONE);
			// Only the first recognition candidate becomes the query. A null or empty list sends
			// nothing, but the button is still reset.
			@SuppressWarnings("unchecked")
			List<String> results = (List<String>) message.obj;
			// 语音识别结果
			if (results != null && results.size() > 0) {
				// Voice input is reported only when a candidate exists.
				StatsReporter.getInstance(activity.getApplicationContext())
						.reportVoiceInput(true);
				Request req = activity.buildRequest((String) results.get(0));
				activity.voiceManager.query(req, "voice");
			}
			activity.voiceManager.resetVoiceButton();
			break;

		case 2:
			activity.voiceView.showFail();
			break;
		case 4:
			activity.voiceView.showReady();
			break;

		case 61440:
			activity.voiceManager.resetVoiceButton();
			activity.voiceView.reset();
			break;

		// 语音接口错误
		case 65535:
			activity.voiceView.setError(activity.voiceManager.getError());
			break;
		default:
			break;
		}
	}

}
