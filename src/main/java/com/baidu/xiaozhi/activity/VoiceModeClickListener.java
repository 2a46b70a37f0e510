package com.baidu.xiaozhi.activity;

import android.view.View;

/**
 * Switches to voice input and hides the keyboard. resetRecognition may then schedule message -1.
 */
class VoiceModeClickListener implements View.OnClickListener {
    final XiaoZhiActivity activity;

    VoiceModeClickListener(XiaoZhiActivity act) {
        activity = act;
    }

    @Override
    public void onClick(View v) {
        activity.showVoiceInput();
        activity.resetRecognition();
    }
}
