/*
 * Opens the answer detail screen carrying only a "url" extra, instead of a title and content.
 */
package com.baidu.xiaozhi.activity;

import android.content.Intent;
import android.view.View;

class OpenUrlClickListener implements View.OnClickListener {
	private final XiaoZhiActivity activity;
	private final String url;

	OpenUrlClickListener(XiaoZhiActivity xza, String u) {
		activity = xza;
		url = u;
	}

	@Override
	public void onClick(View v) {
		// The URL is fixed at construction, so each link needs its own listener.
		Intent i = new Intent(activity, AnswerDetailActivity.class);
		i.putExtra("url", url);
		activity.startActivity(i);
	}
}
