/*
 * Toggles the speech mute flag, saves the new value to preferences and swaps the mute button icon
 * to match. The icon follows the flag just set, not the stored one.
 */
package com.baidu.xiaozhi.activity;

import android.view.View;

import com.baidu.xiaozhi.R;

class MuteClickListener implements View.OnClickListener {
    final XiaoZhiActivity activity;

    MuteClickListener(XiaoZhiActivity act) {
        activity = act;
    }

    @Override
    public void onClick(View v) {
        boolean muted = !activity.chatController.isMuted();
        activity.chatController.setMuted(muted);
        activity.chatController.saveMuteState();
        if (muted) {
            activity.muteButton.setImageResource(R.drawable.ic_speaker_off);
        } else {
            activity.muteButton.setImageResource(R.drawable.ic_speaker_on);
        }
    }
}
