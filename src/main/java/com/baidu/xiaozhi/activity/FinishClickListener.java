/*
 * When clicked, finishes the AboutActivity it was built with, closing that screen from its
 * title-bar back button.
 */
package com.baidu.xiaozhi.activity;

import android.view.View;

class FinishClickListener implements View.OnClickListener {
    final AboutActivity activity;

    FinishClickListener(AboutActivity act) {
        activity = act;
    }

    @Override
    public void onClick(View arg0) {
        activity.finish();
    }

}
