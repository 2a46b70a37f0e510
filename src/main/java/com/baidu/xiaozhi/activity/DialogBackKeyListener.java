/*
 * Makes a dialog on the main chat activity ignore the search and back keys by consuming them, so
 * neither key can dismiss it.
 */
package com.baidu.xiaozhi.activity;

import android.content.DialogInterface;
import android.view.KeyEvent;

class DialogBackKeyListener implements DialogInterface.OnKeyListener {
	
	private final XiaoZhiActivity activity;
	DialogBackKeyListener(XiaoZhiActivity xza){
		activity = xza;
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_SEARCH
				|| keyCode == KeyEvent.KEYCODE_BACK) {
			// 屏蔽搜索键和返回键
			return true;
		}
		// Other keys return false and get the default dialog handling.
		return false;
	}

}
