/*
 * Robolectric tests that answers reach the audio output only while sound is on, that the mute
 * choice survives pause, resume and a new screen, and that releasing the TTS engine ends its
 * worker thread. A listener on ShadowAudioTrack counts the non-zero bytes written to any track, so
 * both silence and no output leave the count unchanged.
 */
package com.baidu.xiaozhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageButton;

import com.baidu.xiaozhi.activity.XiaoZhiActivity;
import com.baidu.xiaozhi.service.TtsEngine;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Answers are spoken through the TTS player to the AudioTrack unless muted.
 */
@RunWith(RobolectricTestRunner.class)
public class SpokenAnswerTest {

    private Harness device;
    /**
     * Counts non-zero bytes, not writes, so a track fed only zeros stays at 0.
     */
    private final AtomicInteger sound = new AtomicInteger();
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
        for (byte b : data) {
            if (b != 0) {
                sound.incrementAndGet();
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        device = new Harness("");
        ShadowAudioTrack.addAudioDataListener(speaker);
    }

    @After
    public void tearDown() {
        // ShadowAudioTrack listeners are registered statically, so this one is removed before the
        // next test registers its own.
        ShadowAudioTrack.removeAudioDataListener(speaker);
        device.close();
    }

    /**
     * Reads which drawable resource the mute button currently shows.
     */
    private static int icon(XiaoZhiActivity main) {
        ImageButton mute = main.findViewById(R.id.btn_mute);
        return shadowOf(mute.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void answersAreSpokenUnlessMuted() throws Exception {
        XiaoZhiActivity main = device.launch();
        // Muted until the user turns the sound on.
        assertEquals(R.drawable.ic_speaker_off, icon(main));
        MainScreenTest.ask(main, "你好");
        // While muted there is nothing to wait for, so a fixed half second gives any speech the
        // chance to show up in the count.
        Thread.sleep(500);
        assertEquals(0, sound.get());

        main.findViewById(R.id.btn_mute).performClick();
        assertEquals(R.drawable.ic_speaker_on, icon(main));
        MainScreenTest.ask(main, "你好");
        // More than 1000 non-zero bytes means real speech reached the track.
        Harness.waitFor(() -> sound.get() > 1000);

        main.findViewById(R.id.btn_mute).performClick();
        assertEquals(R.drawable.ic_speaker_off, icon(main));
        Thread.sleep(500);
        // The count is cleared only after a pause, so the tail of the earlier answer does not
        // spill into the muted check.
        sound.set(0);
        MainScreenTest.ask(main, "今天天气怎么样");
        Thread.sleep(500);
        Harness.waitFor(() -> true);
        assertEquals(0, sound.get());
    }

    @Test
    public void muteChoiceIsKeptAndLeavingTheScreenSilencesIt() {
        ActivityController<XiaoZhiActivity> controller =
                Robolectric.buildActivity(XiaoZhiActivity.class).setup();
        XiaoZhiActivity main = controller.get();
        main.findViewById(R.id.btn_mute).performClick();
        // Pausing sets the engine muted even though sound was turned on; resume brings back that
        // choice.
        controller.pause();
        // The engine's ready flag is the mute flag.
        assertTrue(TtsEngine.getInstance().isMuted());
        controller.resume();
        assertFalse(TtsEngine.getInstance().isMuted());
        // A new screen starts with the saved choice.
        XiaoZhiActivity again = Robolectric.buildActivity(XiaoZhiActivity.class).setup().get();
        assertEquals(R.drawable.ic_speaker_on, icon(again));
    }

    @Test
    public void releaseEndsTheEnginesWorkerThread() throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        TtsEngine.getInstance();
        // The worker is the thread named TTS Worker Thread that did not exist before getInstance;
        // get() throws if no new one was started.
        Thread worker = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("TTS Worker Thread") && !before.contains(t))
                .findFirst().get();
        TtsEngine.release();
        // join waits at most two seconds, so a thread that never stops fails the assertion instead
        // of hanging the test.
        worker.join(2000);
        assertFalse(worker.isAlive());
    }
}
