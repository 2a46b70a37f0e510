/*
 * Scrolls the main activity's scroll view fully down; as a Runnable it can be posted to run later.
 */
package com.baidu.xiaozhi.activity;

import android.widget.ScrollView;

class ScrollToBottomRunnable implements Runnable{
	
	private final XiaoZhiActivity activity;
	ScrollToBottomRunnable(XiaoZhiActivity xza){
		activity = xza;
	}

	@Override
	public void run() {
		activity.scrollView.fullScroll(ScrollView.FOCUS_DOWN);
	}

}
