/*
 * Closes the answer detail activity when the bound view is clicked.
 */
package com.baidu.xiaozhi.activity;

import android.view.View;

class CloseClickListener implements View.OnClickListener{

	private final AnswerDetailActivity activity;
	CloseClickListener(AnswerDetailActivity act){
		activity = act;
	}
	@Override
	public void onClick(View arg0) {
		activity.finish();
	};
}
