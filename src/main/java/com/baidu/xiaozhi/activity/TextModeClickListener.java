package com.baidu.xiaozhi.activity;

import android.view.View;

/**
 * Switches the input area to text entry, focuses it and shows the keyboard.
 */
class TextModeClickListener implements View.OnClickListener {
    final XiaoZhiActivity activity;

    TextModeClickListener(XiaoZhiActivity act) {
        activity = act;
    }

    @Override
    public void onClick(View v) {
        activity.showTextInput();
    }
}
