package com.baidu.xiaozhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.xiaozhi.activity.XiaoZhiActivity;
import com.baidu.xiaozhi.view.VoiceRecognitionView;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * A spoken question, from the voice button through recording, speech detection and upload to the
 * recognition stand-in, and back to a question card.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceQuestionTest {

    private Harness device;
    private Microphone mic;
    private XiaoZhiActivity main;

    @Before
    public void setUp() throws Exception {
        device = new Harness("北京有多少人口");
        // The Microphone sets itself as the AudioRecord source in its constructor, before launch,
        // so every recording in the test reads from it.
        mic = new Microphone();
        main = device.launch();
    }

    @After
    public void tearDown() {
        // Reads block while the Microphone is empty, so six seconds of silence are queued to let
        // any recorder still waiting run on before the Harness closes.
        mic.say(6000, false);
        device.close();
    }

    private boolean shown(int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Each question and each answer is one child of the root list, so a full exchange adds two.
     */
    private int cards() {
        return ((LinearLayout) main.findViewById(R.id.root)).getChildCount();
    }

    private void startListening() {
        main.findViewById(R.id.btn_voice_input).performClick();
        // A little silence gives the recorder its first samples, so the panel can reach the
        // please-speak state.
        mic.say(300, false);
        Harness.waitFor(() -> shown(R.id.voice_recognition_view) && shown(R.id.txt_please_speak));
    }

    @Test
    public void spokenQuestionIsAskedAndAnswered() {
        startListening();
        // 800 ms of tone is 6400 samples at 8 kHz, enough for the speaking picture to appear.
        mic.say(800, true);
        Harness.waitFor(() -> shown(R.id.img_speaking));
        mic.say(1000, false);
        // Either the recognizing state or an early card ends this wait, since recognition can
        // finish before the poll sees the middle state.
        Harness.waitFor(() -> shown(R.id.txt_recognizing) || cards() > 0);
        Harness.waitFor(() -> cards() == 2);
        assertEquals(View.GONE, main.findViewById(R.id.voice_recognition_view).getVisibility());
        LinearLayout root = main.findViewById(R.id.root);
        assertEquals("北京有多少人口", ((TextView) root.getChildAt(0).findViewById(R.id.tv_ask)).getText());
        TextView answer = root.getChildAt(1).findViewById(R.id.tv_content);
        Harness.waitFor(() -> answer.getVisibility() == View.VISIBLE);
        assertTrue(answer.getText().toString().startsWith("北京是中国的首都"));
        // The server got the speech: 0.8 s and the trailing silence, one byte a sample.
        byte[] audio = device.recognition.audio(device.recognition.sessions().get(0));
        // The lower bound is the 6400 samples of speech. The upper bound adds at most 600 ms of
        // silence, which is 4800 samples, plus 240, for 11440 in all.
        assertTrue(audio.length >= 6400 && audio.length <= 6400 + 8 * 600 + 240);
        boolean voiceReport = false;
        for (Map<String, String> report : device.api.reports()) {
            // Any report whose action is voice_input is enough; the order of the reports is not
            // checked.
            voiceReport |= "voice_input".equals(report.get("action"));
        }
        assertTrue(voiceReport);
    }

    @Test
    public void cancelWhileListeningAsksNothing() {
        startListening();
        main.findViewById(R.id.cancle_btn).performClick();
        Harness.waitFor(() -> !shown(R.id.voice_recognition_view));
        // Speech after the cancel must not start a question, so no card appears.
        mic.say(1000, true).say(1000, false);
        Harness.waitFor(() -> true);
        assertEquals(0, cards());
    }

    @Test
    public void aClearedButtonListenerLeavesTheButtonsInert() {
        startListening();
        ((VoiceRecognitionView) main.findViewById(R.id.voice_recognition_view))
                .setOnButtonClickListener(null);
        // performClick returns false when no click listener ran, so the cancel button no longer
        // reacts.
        assertFalse(main.findViewById(R.id.cancle_btn).performClick());
    }

    @Test
    public void finishingEarlyEndsTheSpeech() {
        startListening();
        mic.say(800, true);
        Harness.waitFor(() -> shown(R.id.img_speaking));
        main.findViewById(R.id.finish_btn).performClick();
        // Speech goes on without a pause; only the finish ends it.
        mic.say(3000, true);
        // Two cards show that the speech was sent and answered even though the tone never stopped.
        Harness.waitFor(() -> cards() == 2);
    }

    @Test
    public void silenceShowsTheNoResultPicture() {
        startListening();
        // Six seconds of silence with no speech ends in the error state.
        mic.say(6000, false);
        Harness.waitFor(() -> shown(R.id.img_error));
        ImageView error = main.findViewById(R.id.txt_error);
        // The error picture is the no-result drawable, shown with a retry button and no card.
        assertEquals(R.drawable.voice_txt_no_result, shadowOf(error.getDrawable()).getCreatedFromResId());
        assertTrue(shown(R.id.retry_btn));
        assertEquals(0, cards());
    }

    @Test
    public void withoutNetworkTheVoiceButtonWarns() {
        ConnectivityManager connectivity =
                (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection, so the voice panel never opens.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main.findViewById(R.id.btn_voice_input).performClick();
        Harness.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.xz_no_net), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, main.findViewById(R.id.voice_recognition_view).getVisibility());
    }
}
