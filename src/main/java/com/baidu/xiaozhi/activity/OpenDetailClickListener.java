/*
 * Opens the answer detail screen for a fixed title and content pair, passing them as the "title"
 * and "content" extras.
 */
package com.baidu.xiaozhi.activity;

import android.content.Intent;
import android.view.View;

class OpenDetailClickListener implements View.OnClickListener {
	private final XiaoZhiActivity activity;
	private final String title;
	private final String content;

	OpenDetailClickListener(XiaoZhiActivity xza, String t, String c) {
		activity = xza;
		title = t;
		content = c;
	}

	@Override
	public void onClick(View v) {
		// The values are fixed at construction, so each answer card needs its own listener
		// instance.
		Intent i = new Intent(activity, AnswerDetailActivity.class);
		i.putExtra("title", title);
		i.putExtra("content", content);
		activity.startActivity(i);
	}
}
