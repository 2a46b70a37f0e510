/*
 * Relays the version-status reply to the chat controller's handler, as message 5 with the status
 * or message 6 on error, and then clears the checking flag.
 */
package com.baidu.xiaozhi.activity;

import com.baidu.xiaozhi.service.ResultCallback;

class StatusListener implements ResultCallback {
	
	private final ChatController owner;
	
	StatusListener(ChatController qm){
		this.owner = qm;
	}

	@Override
	public void onResult(int errCode, Object status) {
		switch (errCode) {
		case 0:
			// 得到服务器端状态
			// 通知界面修改状态
			owner.handler.sendMessage(owner.handler.obtainMessage(
					5, status));
			break;
			
		case -1:
			// 发生错误
			owner.handler.sendEmptyMessage(6);
			break;
		default:
			break;
		}
		// The flag is cleared for every code, so a later check can start.
		owner.checkingVersion = false;
	}

}
