/*
 * Click handler that calls onFinish on the owning view's listener as it stands when the click
 * happens.
 */
package com.baidu.xiaozhi.view;

import android.view.View;

class FinishButtonListener implements View.OnClickListener {
    final VoiceRecognitionView view;

    FinishButtonListener(VoiceRecognitionView view) {this.view = view;}

    @Override
    public void onClick(View v) {
        view.listener.onFinish();
    }
}
