/*
 * Main chat screen. onCreate sets the layout and the media volume stream, then runs initialize,
 * which creates the ChatController with uiHandler, a MainHandler, and serviceHandler, a
 * MainMessageHandler. Each question becomes a question card and an answer card, which
 * addQuestionItem appends to rootLayout. bindCard later fills an answer card by QAnswer type and
 * hooks up its details link and tag button. On pause, speech is muted and recognition stopped; on
 * resume, the saved mute state returns. Back must be pressed twice to leave the app.
 */
package com.baidu.xiaozhi.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.voicerecognition.android.VoiceRecognitionClient;
import com.baidu.xiaozhi.R;
import com.baidu.xiaozhi.model.QAnswer;
import com.baidu.xiaozhi.model.ResultViewHolder;
import com.baidu.xiaozhi.model.VersionInfo;
import com.baidu.xiaozhi.service.StatsReporter;
import com.baidu.xiaozhi.util.AppUtils;
import com.baidu.xiaozhi.view.AutoScrollView;
import com.baidu.xiaozhi.view.VoiceRecognitionView;

/**
 * The main view of xiaozhi
 * 
 */
public class XiaoZhiActivity extends BaseActivity {

    VoiceRecognitionView voiceRecognitionView = null;

    AutoScrollView scrollView = null;

    private LinearLayout rootLayout = null;
    ChatController chatController = null;

    private ImageButton settingButton = null;

    ImageButton muteButton = null;
    private ImageButton submitButton = null;
    EditText inputEdit = null;
    private ImageButton textModeButton = null;
    private ImageButton voiceModeButton = null;
    private ImageButton voiceInputButton = null;
    private RelativeLayout voiceInputLayout = null;
    private RelativeLayout textInputLayout = null;

    /**
     * Passed to VoiceRecognizer through ChatController. uiHandler gets query results such as
     * message 3, and the delayed message -1 from resetRecognition.
     */
    private Handler serviceHandler = new MainMessageHandler(this);
    Handler uiHandler = new MainHandler(this);

    /**
     * Set by the first back press; a second press while it is still set finishes the activity and
     * exits the process.
     */
    boolean exitPending = false;
    private Handler exitHandler = new ResetHandler(this);
    private AlertDialog updateDialog = null;
    /**
     * Resource ids for the update dialog. They keep their previous values, the normal prompt if
     * never set, for update types outside 0 to 2.
     */
    private int updateMessageRes = R.string.update_tip_normal, negativeButtonRes = R.string.update_no;

    /**
     * Fills an answer card from a QAnswer by type and returns the same view. Type 1 shows the
     * short text with the tag. Type 3 loads miknowUrl into the WebView under a may-help tip and
     * links to url. Type 4 shows an asked-for-display tip naming srs and tags srs instead of the
     * question. Type 5 puts the short text in the tips line only. Type 6 is like type 1 but links
     * to url unconditionally. Other types leave the card as inflated.
     */
    View bindCard(View card, QAnswer item) {
        TextView tips = (TextView) card.findViewById(R.id.tv_tips);
        TextView text = (TextView) card.findViewById(R.id.tv_content);
        WebView html = (WebView) card.findViewById(R.id.wv_content);
        // JavaScript is enabled on each card's WebView, though only type 3 loads a page into it.
        html.getSettings().setJavaScriptEnabled(true);
        RelativeLayout linkHolder = (RelativeLayout) card.findViewById(R.id.rl_details);
        ImageButton tag = (ImageButton) card.findViewById(R.id.btn_good);
        switch (item.type) {
        case 1:
            tips.setVisibility(View.GONE);
            text.setText(item.getShortText(this));
            text.setVisibility(View.VISIBLE);
            tag.setVisibility(View.VISIBLE);
            tag.setTag(item.question);

            // The details link appears only for long answers and is bound through bindAskClick
            // with the question and the full answer.
            if (item.isLongAnswer()) {
                linkHolder.setVisibility(View.VISIBLE);
                bindAskClick(linkHolder, item.question, item.answer);
            }
            break;
        case 3:
            tips.setText(R.string.xz_this_may_help_you);
            text.setVisibility(View.GONE);
            html.setVisibility(View.VISIBLE);
            linkHolder.setVisibility(View.VISIBLE);
            tag.setVisibility(View.VISIBLE);
            tag.setTag(item.question);
            bindTagClick(linkHolder, item.url);
            html.loadUrl(item.miknowUrl);
            break;
        case 4:
            tips.setText(getString(R.string.xz_do_you_ask_for_display)
                    + "\"" + item.srs + "\"");
            text.setText(item.getShortText(this));
            text.setVisibility(View.VISIBLE);
            tag.setVisibility(View.VISIBLE);
            tag.setTag(item.srs);
            if (item.isLongAnswer()) {
                linkHolder.setVisibility(View.VISIBLE);
                bindAskClick(linkHolder, item.srs, item.answer);
            }
            break;
        case 5:
            tips.setText(item.getShortText(this));
            break;
        case 6:
            tips.setVisibility(View.GONE);
            text.setText(item.getShortText(this));
            text.setVisibility(View.VISIBLE);
            linkHolder.setVisibility(View.VISIBLE);
            tag.setVisibility(View.VISIBLE);
            tag.setTag(item.question);
            bindTagClick(linkHolder, item.url);
            break;
        default:
            break;
        }
        // The tag listener is added only when a case above made the button visible, so type 5 and
        // unknown types get none unless the layout already shows the button.
        if (tag.getVisibility() == View.VISIBLE) {
            tag.setOnClickListener(new TagClickListener(this));
        }
        return card;
    }

    /**
     * Appends two views to rootLayout: the question card showing the text, and an answer card kept
     * as footerView. It then scrolls down. ChatController.enqueueQuestion pairs the returned
     * holder with its request.
     */
    ResultViewHolder addQuestionItem(String text) {
        ResultViewHolder result = new ResultViewHolder();
        result.text = text;

        // Inflated with a null parent, so the card's layout params come from rootLayout.addView
        // defaults.
        View question = getLayoutInflater().inflate(R.layout.card_ask, null);
        ((TextView) question.findViewById(R.id.tv_ask)).setText(text);
        rootLayout.addView(question);

        View loading = getLayoutInflater().inflate(R.layout.card_answer, null);
        rootLayout.addView(loading);
        result.titleView = question;
        result.footerView = loading;

        scrollToBottom();
        return result;
    }

    /**
     * Writes only the no-network text into the card's tips line; the other views keep their state.
     */
    void showNoNet(View card) {
        TextView tips = (TextView) card.findViewById(R.id.tv_tips);
        tips.setText(R.string.xz_no_net);
    }

    void showUpdateDialog(VersionInfo info) {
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
                new UpgradeDialogListener(this, info);
        String title = info.title;
        String message = info.content;
        // Null or empty title and content fall back to the remind string and the chosen tip. A
        // VersionInfo with only updateType set therefore still gives a complete dialog.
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
        // Kept in a field because showDialog(1) reaches it through onCreateDialog, which Android
        // calls only once per id; removeDialog(1) drops an earlier prompt so this one is shown.
        updateDialog = builder.create();
        updateDialog.setOnKeyListener(new DialogBackKeyListener(this));
        // While finishing, the dialog is built and stored but not displayed.
        if (!isFinishing()) {
            removeDialog(1);
            showDialog(1);
        }
    }

    final void showNoAnswer(View card) {
        TextView tips = (TextView) card.findViewById(R.id.tv_tips);
        tips.setText(R.string.xz_no_answer);
    }

    /**
     * Posting runs the scroll on a later turn of the message queue, after the views just added
     * have been queued for layout.
     */
    final void scrollToBottom() {
        scrollView.post(new ScrollToBottomRunnable(this));
    }

    /**
     * The order matters. Mute state is restored before initViews reads isMuted for the icon, and
     * listeners need the views found. checkVersion runs last.
     */
    protected void initialize() {
        chatController = new ChatController(this,
                uiHandler,
                serviceHandler);
        chatController.restoreMuteState();
        initViews();
        initListeners();
        chatController.checkVersion();
    }

    /**
     * Makes the whole card clickable, opening link through OpenUrlClickListener.
     */
    protected void bindTagClick(View card, String link) {
        card.setOnClickListener(new OpenUrlClickListener(this, link));
    }

    protected void bindAskClick(View card, String question, String answer) {
        card.setOnClickListener(new OpenDetailClickListener(this, question,
                answer));
    }

    protected void initViews() {
        voiceRecognitionView =
                (VoiceRecognitionView) findViewById(R.id.voice_recognition_view);
        scrollView = (AutoScrollView) findViewById(R.id.scroll);
        rootLayout = (LinearLayout) findViewById(R.id.root);
        settingButton = (ImageButton) findViewById(R.id.btn_setting);
        muteButton = (ImageButton) findViewById(R.id.btn_mute);
        submitButton = (ImageButton) findViewById(R.id.btn_summit);
        inputEdit = (EditText) findViewById(R.id.et_input);

        textModeButton = (ImageButton) findViewById(R.id.btn_mode_text);
        voiceModeButton = (ImageButton) findViewById(R.id.btn_mode_voice);
        voiceInputButton =
                (ImageButton) findViewById(R.id.btn_voice_input);
        voiceInputLayout =
                (RelativeLayout) findViewById(R.id.rl_voice_input);
        textInputLayout =
                (RelativeLayout) findViewById(R.id.rl_text_input);

        // The icon is set once here; later changes come from MuteClickListener.
        if (chatController.isMuted()) {
            muteButton.setImageResource(R.drawable.ic_speaker_off);
        } else {
            muteButton.setImageResource(R.drawable.ic_speaker_on);
        }

    }

    /**
     * Requires initViews first, since each call here dereferences a view it found.
     */
    protected void initListeners() {
        voiceRecognitionView
                .setOnButtonClickListener(new ActionListener(this));
        voiceRecognitionView
                .setOnClickListener(new EmptyClickListener(this));
        settingButton.setOnClickListener(new OpenSettingClickListener(this));
        muteButton.setOnClickListener(new MuteClickListener(this));

        textModeButton.setOnClickListener(new TextModeClickListener(this));
        voiceModeButton.setOnClickListener(new VoiceModeClickListener(this));
        voiceInputButton.setOnClickListener(new VoiceInputClickListener(this));

        submitButton.setOnClickListener(new SendClickListener(this));
        rootLayout.setOnClickListener(new HideKeyboardListener(this));
        scrollView.setOnSizeChangedListener(new ScrollListener(this));
    }

    /**
     * Hides the voice panel and focuses the text field before asking AppUtils to show the soft
     * keyboard, so the keyboard targets the edit box.
     */
    protected void showTextInput() {
        voiceInputLayout.setVisibility(View.GONE);
        textInputLayout.setVisibility(View.VISIBLE);
        inputEdit.requestFocus();
        AppUtils.showSoftInput(this);
    }

    /**
     * Exceptions from normal dispatch are printed, and the event is reported as unhandled by
     * returning false instead of crashing the activity.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Back is handled only on ACTION_DOWN, and it returns true whichever branch runs. For example,
     * the first back sets exitPending, shows a toast and queues message 0 on exitHandler for 2000
     * ms later. Another back before exitPending is cleared finishes the activity and ends the
     * process with System.exit(0).
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (exitPending) {
                    finish();
                    System.exit(0);
                } else {
                    exitPending = true;
                    Toast.makeText(getApplicationContext(),
                            R.string.try_again_exit_app,
                            Toast.LENGTH_SHORT).show();
                    exitHandler.sendEmptyMessageDelayed(0,
                            2000L);
                }
                break;

            default:
                ret = super.onKeyDown(keyCode, event);
                break;
            }
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * Hides the keyboard before swapping panels, the reverse of showTextInput.
     */
    protected void showVoiceInput() {
        AppUtils.hideSoftInput(this);
        voiceInputLayout.setVisibility(View.VISIBLE);
        textInputLayout.setVisibility(View.GONE);
    }

    /**
     * Reports the voice button to StatsReporter on each call, even when recognition fails to
     * start.
     */
    protected void resetRecognition() {
        StatsReporter.getInstance(getApplicationContext()).reportVoiceButton();
        // Only a network refusal schedules message -1.
        int status = chatController.startListening();
        if (status == VoiceRecognitionClient.START_WORK_RESULT_NET_UNUSABLE) {
            // Removing earlier -1 messages first keeps quick repeated taps from queuing several;
            // the new message arrives 300 ms later.
            uiHandler.removeMessages(-1);
            uiHandler.sendMessageDelayed(uiHandler.obtainMessage(-1),
                    300L);
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.xiaozhi_main);
        setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        initialize();
    }

    /**
     * Id 1 returns the dialog stored by showUpdateDialog; Android caches the result per id until
     * removeDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 1:
            return updateDialog;
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.xiaozhi_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Settings and exit return true after acting; other items go to the superclass. Exit here
        // finishes only this activity, unlike the double back press.
        switch (item.getItemId()) {
        case R.id.menu_settings:
            Intent settingIntent = new Intent(this, SettingActivity.class);
            startActivity(settingIntent);
            break;

        case R.id.menu_exit:
            finish();
            break;

        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        // Pausing forces mute and stops voice capture without saving, so the preference keeps the
        // user's choice for onResume to restore.
        super.onPause();
        chatController.setMuted(true);
        chatController.stopVoice();
    }

    @Override
    public void onResume() {
        super.onResume();
        chatController.restoreMuteState();
    }

    @Override
    public void onStart() {
        // Only delegates; the shared activity count is kept in BaseActivity's onStart and onStop.
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
