/*
 * Any message it receives clears the main activity's exitPending flag, whatever its code.
 */
package com.baidu.xiaozhi.activity;

import android.os.Handler;
import android.os.Message;

class ResetHandler extends Handler {
	private final XiaoZhiActivity activity;
	
	ResetHandler(XiaoZhiActivity a){
		activity = a;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		// 复位定时处理
		activity.exitPending = false;
	}
}
