/*
 * Opens SettingActivity on click, starting it from the XiaoZhiActivity passed in so it opens above
 * the chat screen.
 */
package com.baidu.xiaozhi.activity;

import android.content.Intent;
import android.view.View;

class OpenSettingClickListener implements View.OnClickListener {
    final XiaoZhiActivity activity;

    OpenSettingClickListener(XiaoZhiActivity act) {
        activity = act;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity, SettingActivity.class);
        activity.startActivity(intent);
    }
}
