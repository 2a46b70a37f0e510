/*
 * Settings screen whose four rows share one SettingClickListener and whose back button uses
 * SettingCloseListener. onCreate builds the views before creating a VoiceController bound to
 * updateHandler, a VersionCheckHandler. showUpdateDialog turns a VersionInfo into an update prompt
 * and shows it as managed dialog 1. It falls back to the remind title and the stored message
 * resource when the info's title or content is empty. UpdateDialogListener handles both buttons
 * and DialogKeyListener handles keys.
 */
package com.baidu.xiaozhi.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.xiaozhi.R;
import com.baidu.xiaozhi.model.VersionInfo;

/**
 * setting page
 * 
 */

public class SettingActivity extends BaseActivity {
    private RelativeLayout googlePlayCommentLayout, feedbackLayout, checkLayout,
            aboutLayout;

    private AlertDialog updateDialog = null;
    /**
     * String resource ids chosen in showUpdateDialog. Update types outside 0 to 2 leave them at
     * their previous values, which is the normal prompt if never set.
     */
    private int updateMessageRes = R.string.update_tip_normal, negativeButtonRes = R.string.update_no;
    private TextView titleText = null;
    private Button backButton = null;
    VoiceController updateChecker = null;
    
    private Handler updateHandler = new VersionCheckHandler(this);

    private OnClickListener itemClickListener = new SettingClickListener(this);

    final void showUpdateDialog(VersionInfo info) {
        // Types 0, 1 and 2 all select the same normal tip and negative button.
        switch (info.updateType) {
        case 0:
        case 1:
        case 2:
            updateMessageRes = R.string.update_tip_normal;
            negativeButtonRes = R.string.update_no;
            break;
        default:
            break;
        }

        DialogInterface.OnClickListener listener =
                new UpdateDialogListener(this, info);
        String title = info.title;
        String message = info.content;
        // TextUtils.isEmpty treats null and empty alike, so either one falls back to resource
        // text. For example, empty content with type 1 shows the update_tip_normal string.
        if (TextUtils.isEmpty(title)) {
            title = getString(R.string.remind);
        }
        if (TextUtils.isEmpty(message)) {
            message = getString(updateMessageRes);
        }
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this).setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(R.string.update_yes, listener)
                        .setNegativeButton(negativeButtonRes, listener);
        updateDialog = builder.create();
        updateDialog.setOnKeyListener(new DialogKeyListener(this));
        // While finishing, no dialog is shown, but the built dialog has already replaced
        // updateDialog.
        if (!isFinishing()) {
            // Android calls onCreateDialog only once per managed dialog id, so the earlier
            // prompt is removed first and id 1 shows the dialog built here.
            removeDialog(1);
            showDialog(1);
        }
    }

    public void initViews() {
        initTitleBar();
        googlePlayCommentLayout =
                (RelativeLayout) findViewById(R.id.item_google_play_comment_layout);
        feedbackLayout = (RelativeLayout) findViewById(R.id.item_feedback_layout);
        checkLayout = (RelativeLayout) findViewById(R.id.item_check_layout);
        aboutLayout = (RelativeLayout) findViewById(R.id.item_about_layout);
        googlePlayCommentLayout.setOnClickListener(itemClickListener);
        feedbackLayout.setOnClickListener(itemClickListener);
        checkLayout.setOnClickListener(itemClickListener);
        aboutLayout.setOnClickListener(itemClickListener);
    }

    public void initTitleBar() {
        titleText = (TextView) findViewById(R.id.textview_title_bar_text);
        titleText.setText(R.string.xz_setting);
        backButton = (Button) findViewById(R.id.button_title_bar_left);
        backButton.setText(R.string.back);
        // Unlike the about screen, this does not set the back button's visibility, so it follows
        // the layout.
        backButton.setOnClickListener(new SettingCloseListener(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xiaozhi_setting);
        initViews();
        updateChecker = new VoiceController(this, updateHandler);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 1:
            // Returns whatever updateDialog holds when id 1 is first shown; showUpdateDialog sets
            // it before calling showDialog.
            return updateDialog;
        default:
            return super.onCreateDialog(id);
        }
    }

}
