/*
 * Click listener with an empty onClick, so clicks on the view it is set on do nothing.
 */
package com.baidu.xiaozhi.activity;

import android.view.View;

class EmptyClickListener implements View.OnClickListener {
    final XiaoZhiActivity activity;

    EmptyClickListener(XiaoZhiActivity act) {
        activity = act;
    }

    @Override
    public void onClick(View v) {

    }
}
