/*
 * Click listener whose only action is to dismiss the soft keyboard of the main chat activity.
 */
package com.baidu.xiaozhi.activity;

import android.view.View;

import com.baidu.xiaozhi.util.AppUtils;

class HideKeyboardListener implements View.OnClickListener {
	private final XiaoZhiActivity activity;

	HideKeyboardListener(XiaoZhiActivity xza) {
		activity = xza;
	}

	@Override
	public void onClick(View v) {
		// 迫使软键盘消失
		AppUtils.hideSoftInput(activity);
	}
}
