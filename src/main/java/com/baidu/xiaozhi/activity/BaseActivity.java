/*
 * Counts started activities in a lock-guarded static counter shared by every subclass. It reports
 * an app start through StatsReporter only when the count rises from zero.
 */
package com.baidu.xiaozhi.activity;

import android.app.Activity;

import com.baidu.xiaozhi.service.StatsReporter;

public class BaseActivity extends Activity {
	private static Object lock = new Object();
	private static int activeCount = 0;

	@Override
	protected void onStart() {
		super.onStart();
		boolean isFirstActive = false;
		synchronized (lock) {
			if (activeCount == 0) {
				isFirstActive = true;
			}
			activeCount++;
		}
		if (isFirstActive) {
			StatsReporter.getInstance(getApplicationContext()).reportStart();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		synchronized (lock) {
			activeCount--;
		}
	}

}
