/*
 * Relays the controller's request result to its handler, as message 1 with the data or message 2
 * on error, and then clears the running flag.
 */
package com.baidu.xiaozhi.activity;

import com.baidu.xiaozhi.service.ResultCallback;

class VoiceCallbackListener implements ResultCallback{
	
	private final VoiceController controller;
	VoiceCallbackListener(VoiceController vc){
		controller = vc;
	}

	@Override
	public void onResult(int errCode, Object results) {
		switch (errCode) {
		case 0:
			controller.handler.sendMessage(controller.handler.obtainMessage(1,
					results));
			break;
		case -1:
			// 发生错误

			controller.handler.sendEmptyMessage(2);
			break;
		default:
			break;
		}
		// This runs for every code, so checkVersion can send again.
		controller.running = false;
	}

}
