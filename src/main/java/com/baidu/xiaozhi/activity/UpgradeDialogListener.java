/*
 * Handles the main chat screen's upgrade dialog. The positive button opens the new version's
 * location with ACTION_VIEW, and other buttons do nothing.
 */
package com.baidu.xiaozhi.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.baidu.xiaozhi.model.VersionInfo;

class UpgradeDialogListener implements DialogInterface.OnClickListener {
	
	private final XiaoZhiActivity activity;
	private final VersionInfo updateInfo;
	UpgradeDialogListener(XiaoZhiActivity sa, VersionInfo info){
		activity = sa;
		updateInfo = info;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// 确认升级
			Intent i = new Intent(Intent.ACTION_VIEW, Uri
					.parse(updateInfo.location));
			// If no app can open the location, startActivity throws and the main activity is
			// closed instead.
			try {
				activity.startActivity(i);
			} catch (Exception execp) {
				activity.finish();
			}
		}
	}
}
