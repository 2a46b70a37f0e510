/*
 * Closes the settings activity when its bound view is clicked.
 */
package com.baidu.xiaozhi.activity;

import android.view.View;

class SettingCloseListener implements View.OnClickListener {
	
	private final SettingActivity activity;
	SettingCloseListener(SettingActivity sa){
		activity = sa;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
