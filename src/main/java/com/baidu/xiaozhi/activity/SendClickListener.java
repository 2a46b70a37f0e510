/*
 * Handles the send button. It reports the tap, reads the typed text, and either posts it as a text
 * question or shows a delayed empty-input toast.
 */
package com.baidu.xiaozhi.activity;

import android.text.TextUtils;
import android.view.View;

import com.baidu.xiaozhi.model.ResultViewHolder;
import com.baidu.xiaozhi.service.StatsReporter;
import com.baidu.xiaozhi.util.AppUtils;

class SendClickListener implements View.OnClickListener {
	private final XiaoZhiActivity activity;

	SendClickListener(XiaoZhiActivity xza) {
		activity = xza;
	}

	@Override
	public void onClick(View v) {
		// 上报点击发送事件
		StatsReporter.getInstance(activity.getApplicationContext())
				.reportTextButton();
		// 点击文本消息的发送按钮后进行文本消息的提交
		// 1. 校验输入
		String text = activity.inputEdit.getText().toString();
		// The field is cleared even when the text is only spaces. For example, "   " is wiped,
		// trims to empty, and still leads to the toast.
		if (!TextUtils.isEmpty(text)) {
			// 2. 清空控件上的录入内容
			activity.inputEdit.setText("");
			// 3. 处理输入内容
			text = text.trim();
			if (!TextUtils.isEmpty(text)) {
				// 4. 隐藏软键盘
				AppUtils.hideSoftInput(activity);
				activity.chatController.speak("");
				// The question item is added to the chat first, and the holder it returns is what
				// gets queued.
				ResultViewHolder request = activity.addQuestionItem(text);
				activity.chatController.enqueueQuestion(request, "text");
				return;
			}
		}
		// 输入为空时提示
		activity.uiHandler.removeMessages(-2);
		activity.uiHandler.sendMessageDelayed(activity.uiHandler
				.obtainMessage(-2), 300);
	}
}
