/*
 * Reports a tapped tag's string to statistics and disables the view, so it cannot be tapped again.
 */
package com.baidu.xiaozhi.activity;

import android.view.View;

import com.baidu.xiaozhi.service.StatsReporter;

class TagClickListener implements View.OnClickListener {
	private final XiaoZhiActivity activity;

	TagClickListener(XiaoZhiActivity xza) {
		activity = xza;
	}

	@Override
	public void onClick(View v) {
		// 点击标签事件
		Object tog = v.getTag();
		// Tags that are not strings, including null, skip the report but still disable the view.
		if (tog instanceof String) {
			StatsReporter.getInstance(activity.getApplicationContext())
					.reportQuery((String) tog);
		}
		v.setEnabled(false);
	}
}
