/*
 * Background startup for the index screen. It creates the preference, stats, speech and
 * recognition singletons and runs the first-boot version and install steps. It then tells the
 * index activity's handler whether to continue or quit.
 */
package com.baidu.xiaozhi.activity;

import com.baidu.voicerecognition.android.VoiceRecognitionClient;
import com.baidu.xiaozhi.config.FirstBootHelper;
import com.baidu.xiaozhi.config.PrefsManager;
import com.baidu.xiaozhi.service.StatsReporter;
import com.baidu.xiaozhi.service.TtsEngine;

class InitThread extends Thread {
	
	private final IndexActivity activity;
	
	InitThread(IndexActivity ia){
		activity = ia;
	}

	@Override
	public void run() {
		try {

			// 配置管理
			PrefsManager.getInstance(activity.getApplicationContext());
			// 状态记录控制器
			StatsReporter.getInstance(activity.getApplicationContext());
			// 执行必要的初始化
			FirstBootHelper.checkVersionUpgrade(activity
					.getApplicationContext());
			FirstBootHelper.sendInstallStat(activity
					.getApplicationContext());
			// TTS播放控制器
			TtsEngine.getInstance();
			// 语音识别服务
			VoiceRecognitionClient.getInstance(activity
					.getApplicationContext());
			// The one-second pause keeps the splash screen up before message 1 asks the activity
			// to go to the main screen.
			sleep(1000);
			// 初始化完成
			activity.navHandler.sendEmptyMessage(1);
		} catch (OutOfMemoryError oom) {
			// Running out of memory during setup sends message 2, so the activity finishes instead
			// of going on.
			activity.navHandler.sendEmptyMessage(2);
		} catch (InterruptedException e) {
			// If the pause is interrupted, neither message is sent.
			e.printStackTrace();
		}
	}

}
