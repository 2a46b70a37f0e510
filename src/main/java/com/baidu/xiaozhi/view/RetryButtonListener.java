/*
 * Click handler that calls onRetry on the owning view's listener, read at click time.
 */
package com.baidu.xiaozhi.view;

import android.view.View;

class RetryButtonListener implements View.OnClickListener {
    final VoiceRecognitionView view;

    RetryButtonListener(VoiceRecognitionView view) {this.view = view;}

    @Override
    public void onClick(View v) {
        view.listener.onRetry();
    }
}
