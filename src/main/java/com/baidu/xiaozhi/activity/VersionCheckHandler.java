/*
 * Shows the outcome of the settings screen's version check. Code 1 with version info prompts an
 * update when the server's version code is higher and otherwise shows a newest-version toast. Code
 * 2 shows an error toast.
 */
package com.baidu.xiaozhi.activity;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.baidu.xiaozhi.R;
import com.baidu.xiaozhi.model.VersionInfo;
import com.baidu.xiaozhi.util.AppUtils;

class VersionCheckHandler extends Handler {
	
	private final SettingActivity activity;
	VersionCheckHandler(SettingActivity sa){
		activity = sa;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		// 版本比较结束
		case 1:
			// A code 1 message without a VersionInfo object shows nothing.
			if (msg.obj instanceof VersionInfo) {
				VersionInfo vi = (VersionInfo) msg.obj;
				// For example, installed 20 against server 21 opens the dialog, while installed 21
				// against server 21 shows the toast.
				if (AppUtils.getVersionCode(activity) < vi.versionCode) {
					activity.showUpdateDialog(vi);
				} else {
					Toast.makeText(activity, R.string.you_are_newest_version,
							Toast.LENGTH_SHORT).show();
				}
			}
			break;

		// 版本比较异常
		case 2:
			Toast.makeText(activity, R.string.check_version_err,
					Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	};
}
