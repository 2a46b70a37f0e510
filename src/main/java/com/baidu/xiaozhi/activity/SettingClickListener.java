/*
 * Dispatches clicks on the settings rows by view id. The rows lead to rating in the app market, a
 * feedback page, a version check or the about screen.
 */
package com.baidu.xiaozhi.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.baidu.xiaozhi.R;
import com.baidu.xiaozhi.util.AppUtils;

class SettingClickListener implements View.OnClickListener{
	
	private final SettingActivity activity;
	SettingClickListener(SettingActivity sa){
		activity = sa;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 去Google Play评分
		case R.id.item_google_play_comment_layout:
			AppUtils.openMarket(activity.getPackageName(), activity);
			break;
		// 意见反馈
		case R.id.item_feedback_layout:
			// Feedback uses an ACTION_VIEW intent, so the system picks the app that handles the
			// web address.
			Intent ft = new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://forum.example/feedback"));
			activity.startActivity(ft);
			break;
		// 检测版本更新
		case R.id.item_check_layout:
			// The version check runs through the settings activity's checker, and its result
			// arrives later through a handler.
			activity.updateChecker.checkVersion();
			break;
		// 关于
		case R.id.item_about_layout:
			Intent i2 = new Intent(activity, AboutActivity.class);
			activity.startActivity(i2);
			break;
		// Clicks on unknown ids do nothing.
		default:
			break;
		}
	}
}
