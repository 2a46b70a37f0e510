/*
 * A voice-input panel with four display states: listening, speaking, recognizing and error. Each
 * state is entered by a show or setError call that sets every child's visibility, starts or stops
 * the two frame animations and makes the panel visible; hide stops both animations and removes the
 * panel. Button clicks go through small listener classes that read the package-visible listener
 * field. Every state and listener method needs the children looked up by initViews, which only the
 * two-argument constructor runs.
 */
package com.baidu.xiaozhi.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.baidu.xiaozhi.R;

public class VoiceRecognitionView extends LinearLayout {

    /**
     * Children of the inflated voice_recognition layout, found once in initViews; the text fields
     * are ImageViews too.
     */
    private ImageView micIcon = null;
    private ImageView recognizingIcon = null;
    private ImageView errorIcon = null;
    private ImageView speakingIcon = null;
    private ImageView pleaseSpeakText = null;
    private ImageView recognizingText = null;
    private ImageView cancelMidButton = null;
    private ImageView cancelButton = null;
    private ImageView retryButton = null;
    private ImageView finishButton = null;
    private ImageView errorText = null;

    /**
     * Frame animations taken from the speaking and recognizing icons' drawables; only showSpeaking
     * and showRecognizing start one, and every other state stops both.
     */
    private AnimationDrawable speakingAnimation = null;
    private AnimationDrawable recognizingAnimation = null;

    /**
     * Package-visible so the button listener classes can read it on each click; set through
     * setOnButtonClickListener.
     */
    VoiceRecognitionListener listener = null;

    /**
     * Does not inflate the layout or run initViews, so the child and animation fields stay null.
     */
    public VoiceRecognitionView(Context context) {
        super(context);
    }

    public VoiceRecognitionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot true adds the inflated children under this LinearLayout, which is what lets
        // findViewById in initViews find them.
        inflater.inflate(R.layout.voice_recognition, this, true);
        initViews();
    }

    private void initViews() {
        micIcon = (ImageView)findViewById(R.id.img_mic);
        recognizingIcon = (ImageView)findViewById(R.id.img_recognizing);
        errorIcon = (ImageView)findViewById(R.id.img_error);
        errorText = (ImageView)findViewById(R.id.txt_error);
        speakingIcon = (ImageView)findViewById(R.id.img_speaking);
        pleaseSpeakText = (ImageView)findViewById(R.id.txt_please_speak);
        recognizingText = (ImageView)findViewById(R.id.txt_recognizing);
        cancelMidButton = (ImageView)findViewById(R.id.cancle_mid_btn);
        cancelButton = (ImageView)findViewById(R.id.cancle_btn);
        retryButton = (ImageView)findViewById(R.id.retry_btn);
        finishButton = (ImageView)findViewById(R.id.finish_btn);

        // The casts require the layout to give both icons an AnimationDrawable; start and stop
        // later act on these same instances.
        speakingAnimation = (AnimationDrawable)speakingIcon.getDrawable();
        recognizingAnimation = (AnimationDrawable)recognizingIcon.getDrawable();
    }

    /**
     * Idle microphone state: prompt text, cancel and finish buttons, both animations stopped.
     */
    public void showListening() {
        micIcon.setVisibility(View.VISIBLE);
        recognizingIcon.setVisibility(View.GONE);
        errorIcon.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        speakingIcon.setVisibility(View.GONE);
        pleaseSpeakText.setVisibility(View.VISIBLE);
        recognizingText.setVisibility(View.GONE);
        cancelMidButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
        finishButton.setVisibility(View.VISIBLE);

        speakingAnimation.stop();
        recognizingAnimation.stop();

        this.setVisibility(View.VISIBLE);
    }

    /**
     * Same as listening, except the speaking icon replaces the prompt text and its animation runs.
     */
    public void showSpeaking() {
        micIcon.setVisibility(View.VISIBLE);
        recognizingIcon.setVisibility(View.GONE);
        errorIcon.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        speakingIcon.setVisibility(View.VISIBLE);
        pleaseSpeakText.setVisibility(View.GONE);
        recognizingText.setVisibility(View.GONE);
        cancelMidButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
        finishButton.setVisibility(View.VISIBLE);

        speakingAnimation.start();
        recognizingAnimation.stop();

        this.setVisibility(View.VISIBLE);
    }

    /**
     * Only the recognizing icon, text and mid cancel button show, with the recognizing animation
     * running; finish and retry are hidden.
     */
    public void showRecognizing() {
        micIcon.setVisibility(View.GONE);
        recognizingIcon.setVisibility(View.VISIBLE);
        errorIcon.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        speakingIcon.setVisibility(View.GONE);
        pleaseSpeakText.setVisibility(View.GONE);
        recognizingText.setVisibility(View.VISIBLE);
        cancelMidButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        finishButton.setVisibility(View.GONE);

        speakingAnimation.stop();
        recognizingAnimation.start();

        this.setVisibility(View.VISIBLE);
    }

    /**
     * Both animations are stopped before hiding so neither keeps running while the panel is GONE.
     */
    public void hide() {
        speakingAnimation.stop();
        recognizingAnimation.stop();
        this.setVisibility(View.GONE);
    }

    /**
     * Codes 1, 2 and 3 pick the no-mic, no-network and no-result image; any other code keeps
     * whatever image errorText already shows. The panel then shows the error icon and text with
     * cancel and retry.
     */
    public void setError(int errorCode) {
        switch (errorCode) {
            case 1:
                errorText.setImageResource(R.drawable.voice_txt_no_mic);
                break;
            case 2:
                errorText.setImageResource(R.drawable.voice_txt_no_net);
                break;
            case 3:
                errorText.setImageResource(R.drawable.voice_txt_no_result);
                break;
            default:
                break;
        }

        micIcon.setVisibility(View.GONE);
        recognizingIcon.setVisibility(View.GONE);
        errorIcon.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.VISIBLE);
        speakingIcon.setVisibility(View.GONE);
        pleaseSpeakText.setVisibility(View.GONE);
        recognizingText.setVisibility(View.GONE);
        cancelMidButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
        finishButton.setVisibility(View.GONE);

        speakingAnimation.stop();
        recognizingAnimation.stop();

        this.setVisibility(View.VISIBLE);
    }

    /**
     * Click handlers are attached only for a non-null listener, and a null listener detaches them.
     * They read the listener field on each click.
     */
    public void setOnButtonClickListener(VoiceRecognitionListener listener_) {
        listener = listener_;

        // Each call with a non-null listener gives the four buttons fresh handler objects, all
        // bound to this view.
        if (listener != null) {
            cancelButton.setOnClickListener(new CancelButtonListener(this));
            cancelMidButton.setOnClickListener(new CancelMidButtonListener(this));
            finishButton.setOnClickListener(new FinishButtonListener(this));
            retryButton.setOnClickListener(new RetryButtonListener(this));
        } else {
            cancelButton.setOnClickListener(null);
            cancelMidButton.setOnClickListener(null);
            finishButton.setOnClickListener(null);
            retryButton.setOnClickListener(null);
        }
    }
}
