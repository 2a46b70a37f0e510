/*
 * Click handler for the mid cancel button, shown while recognizing; it calls onCancel on the
 * owning view's current listener.
 */
package com.baidu.xiaozhi.view;

import android.view.View;

class CancelMidButtonListener implements View.OnClickListener {
    final VoiceRecognitionView view;

    CancelMidButtonListener(VoiceRecognitionView view) {this.view = view;}

    @Override
    public void onClick(View v) {
        view.listener.onCancel();
    }
}
