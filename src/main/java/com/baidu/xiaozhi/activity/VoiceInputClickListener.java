package com.baidu.xiaozhi.activity;

import android.view.View;

/**
 * Reports the voice button and may schedule message -1. The input layouts are not changed.
 */
class VoiceInputClickListener implements View.OnClickListener {
    final XiaoZhiActivity activity;

    VoiceInputClickListener(XiaoZhiActivity act) {
        activity = act;
    }

    @Override
    public void onClick(View v) {
        activity.resetRecognition();
    }
}
