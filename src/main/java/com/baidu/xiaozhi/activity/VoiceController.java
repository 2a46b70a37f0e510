/*
 * checkVersion sends a request through ApiClient, and the running flag allows only one request in
 * flight until the callback clears it.
 */
package com.baidu.xiaozhi.activity;

import android.content.Context;
import android.os.Handler;

import com.baidu.xiaozhi.service.ApiClient;
import com.baidu.xiaozhi.service.ResultCallback;

public class VoiceController extends ContextHandlerBase {
	private ApiClient apiClient = null;
	/**
	 * Package-visible so the callback can reset it; it stays true while a request is outstanding.
	 */
	boolean running = false;
	private ResultCallback callback = new VoiceCallbackListener(this);


	protected VoiceController(Context context, Handler cb) {
		super(context, cb);
		apiClient = new ApiClient(context);
	}

	public void checkVersion() {
		if(!(running)){
			running = true;
			apiClient.send(callback);
		}
	}
}
