/*
 * Handles the settings screen's update dialog. The positive button opens the new version's
 * location with ACTION_VIEW, and other buttons do nothing.
 */
package com.baidu.xiaozhi.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.baidu.xiaozhi.model.VersionInfo;

class UpdateDialogListener implements DialogInterface.OnClickListener {
	
	private final SettingActivity activity;
	private final VersionInfo updateInfo;
	UpdateDialogListener(SettingActivity sa, VersionInfo info){
		activity = sa;
		updateInfo = info;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// 确认升级
			Intent i = new Intent(Intent.ACTION_VIEW, Uri
					.parse(updateInfo.location));
			// If no app can open the location, startActivity throws and the settings activity is
			// closed instead.
			try {
				activity.startActivity(i);
			} catch (Exception execp) {
				activity.finish();
			}
		}

	}
}
