/*
 * Click handler that reports a cancel to the owning view's listener field, read when the click
 * happens.
 */
package com.baidu.xiaozhi.view;

import android.view.View;

class CancelButtonListener implements View.OnClickListener {
    final VoiceRecognitionView view;

    CancelButtonListener(VoiceRecognitionView view) {this.view = view;}

    @Override
    public void onClick(View v) {
        view.listener.onCancel();
    }
}
