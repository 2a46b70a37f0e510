/*
 * Watches size changes and scrolls the chat to the bottom only when the height shrinks, for
 * example from 800 to 500.
 */
package com.baidu.xiaozhi.activity;

import com.baidu.xiaozhi.view.OnSizeChangedListener;

class ScrollListener implements OnSizeChangedListener {
	
	private final XiaoZhiActivity activity;
	ScrollListener(XiaoZhiActivity xza){
		activity = xza;
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// 键盘弹出高度发生变化
		if(oldh >h){
			// 当键盘弹出的时候，滚动到对话框底部
			activity.scrollToBottom();
		}
	}

}
