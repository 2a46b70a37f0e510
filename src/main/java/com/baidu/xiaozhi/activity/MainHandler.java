/*
 * Runs on the main chat activity's thread and turns query results and status codes into UI
 * updates: answer cards, failure footers, toasts and an update prompt.
 */
package com.baidu.xiaozhi.activity;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.baidu.xiaozhi.R;
import com.baidu.xiaozhi.model.ResultViewHolder;
import com.baidu.xiaozhi.model.VersionInfo;
import com.baidu.xiaozhi.service.StatsReporter;
import com.baidu.xiaozhi.util.AppUtils;

class MainHandler extends Handler{
	
	private final XiaoZhiActivity activity;
	MainHandler(XiaoZhiActivity xza){
		activity = xza;
	}

	@Override
	public void handleMessage(Message message) {
		ResultViewHolder holder;
		switch (message.what) {
		// 请求成功
		case 1:
			// Codes 1 to 3 carry a ResultViewHolder whose footer view is the placeholder for the
			// pending question. Each case fills that footer and then scrolls the chat to the
			// bottom.
			holder = (ResultViewHolder) message.obj;
			activity.bindCard(holder.footerView, holder.answer);
			activity.scrollToBottom();
			// Speaks the displayed text, then reports whether it was muted.
			activity.chatController.speak(holder.answer.getDisplayText(activity));
			StatsReporter.getInstance(activity.getApplicationContext())
					.reportSpeak(activity.chatController.isMuted());
			break;
		// 请求失败
		case 2:
			holder = (ResultViewHolder) message.obj;
			activity.showNoNet(holder.footerView);
			activity.scrollToBottom();
			break;
		case 3:
			holder = (ResultViewHolder) message.obj;
			activity.showNoAnswer(holder.footerView);
			activity.scrollToBottom();
			break;

		// 无网络
		case -1:
			// Codes -1 and -2 carry no object and only show a short toast.
			Toast.makeText(activity, R.string.xz_no_net,
					Toast.LENGTH_SHORT).show();
			break;
		// 输入空串
		case -2:
			Toast.makeText(activity, R.string.err_input_empty,
					Toast.LENGTH_SHORT).show();
			break;

		// 版本比较结束
		case 5:
			// Code 5 carries the server's version info, and the dialog opens only when the
			// installed version code is lower. For example, installed 12 against server 13 shows
			// it, while 13 against 13 does not.
			if (message.obj instanceof VersionInfo) {
				VersionInfo vi = (VersionInfo) message.obj;
				if (AppUtils.getVersionCode(activity) < vi.versionCode) {
					activity.showUpdateDialog(vi);
				}
			}
			break;
		default:
			break;
		}
	}
}
