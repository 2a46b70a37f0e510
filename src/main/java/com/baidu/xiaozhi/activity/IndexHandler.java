/*
 * Handles the splash activity's startup messages: code 1 moves on to the main screen and code 2
 * closes the activity.
 */
package com.baidu.xiaozhi.activity;

import android.os.Handler;
import android.os.Message;

class IndexHandler extends Handler {
	
	private final IndexActivity activity;
	
	IndexHandler(IndexActivity act){
		activity = act;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		// 初始化完成
		case 1:
			activity.goToMain();
			break;
		// 退出应用
		case 2:
			activity.finish();
			break;
		// Any other code is ignored.
		default:
			break;
		}
	}

}
