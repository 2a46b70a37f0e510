/*
 * Tests the TTS parts under the player with Robolectric in place of a device. It covers
 * AudioBuffer's byte ring between a writing and a reading thread, and TtsPlayer's pause and resume
 * states. It also covers the AudioTrack that AudioReader builds from the engine's output type, and
 * the chunks in which TextProvider hands text to the engine's input callback.
 */
package com.velvalia.tts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.velvalia.ejtts.ByteBuffer;
import com.velvalia.ejtts.LongInt;
import com.velvalia.ejtts.TTSEngine;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The ring buffer between synthesis and playback, and the text handed to the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class TtsPartsTest {

    /**
     * Bytes counting up from from, wrapping at 256, so each read can be matched to the exact span
     * that was written.
     */
    private static byte[] count(int from, int n) {
        byte[] data = new byte[n];
        for (int i = 0; i < n; i++) {
            data[i] = (byte) (from + i);
        }
        return data;
    }

    @Test
    public void bufferWrapsAround() {
        AudioBuffer buffer = new AudioBuffer();
        buffer.allocate(16);
        buffer.start();
        buffer.write(count(0, 12), 12);
        byte[] out = new byte[8];
        assertEquals(0, buffer.read(out, 8));
        assertArrayEquals(count(0, 8), out);
        // 4 bytes left; 10 more wrap past the end of the 16.
        buffer.write(count(12, 10), 10);
        // Ring positions 8 to 15 hold values 8..15. The read of 5 after it comes from positions 0
        // to 4, where the wrapped values 16..20 landed, leaving only value 21 at position 5.
        assertEquals(0, buffer.read(out, 8));
        assertArrayEquals(count(8, 8), out);
        assertEquals(0, buffer.read(out, 5));
        assertArrayEquals(count(16, 5), Arrays.copyOf(out, 5));
        // One byte left is not more than asked for: nothing is copied.
        assertEquals(1, buffer.read(out, 1));
    }

    @Test
    public void finishWakesAWriterWaitingForRoom() throws Exception {
        AudioBuffer buffer = new AudioBuffer();
        buffer.allocate(16);
        buffer.start();
        // Twenty bytes cannot fit a 16-byte ring that nobody reads, so this writer has to block.
        Thread writer = new Thread(() -> buffer.write(count(0, 20), 20));
        writer.setDaemon(true);
        writer.start();
        // Waiting until the thread is parked proves finish reaches a writer that is already
        // blocked, not one that has not started waiting yet.
        while (writer.getState() != Thread.State.WAITING) {
            Thread.sleep(5);
        }
        buffer.finish();
        // The join is bounded, so a writer that finish failed to wake fails the assert instead of
        // hanging the run. As a daemon thread, it also cannot keep the JVM alive.
        writer.join(2000);
        assertFalse(writer.isAlive());
    }

    private static TtsPlayer player() {
        TtsPlayer player = new TtsPlayer();
        player.init("cn", null, null, new LongInt());
        return player;
    }

    @Test
    public void pauseHoldsTheSpeechAndResumeGoesOn() {
        TtsPlayer player = player();
        // Pause, resume and the synthesizer's setState all take this engine handle as the job.
        long job = player.getHandle().nValue;
        // The state play sets while it speaks.
        player.getSynthesizer().setState(3, job);
        assertEquals(0, player.pause(job));
        assertEquals(4, player.getSynthesizer().getState());
        assertEquals(0, player.resume(job));
        assertEquals(3, player.getSynthesizer().getState());
    }

    private static AudioTrack track(TtsPlayer player) {
        // A fresh buffer is enough because only the track built by onStart is inspected, read from
        // its private audioTrack field.
        AudioReader reader = new AudioReader(new AudioBuffer(), player);
        reader.onStart();
        return ReflectionHelpers.getField(reader, "audioTrack");
    }

    @Test
    public void theTrackFollowsTheEnginesAudioType() {
        TtsPlayer player = player();
        long job = player.getHandle().nValue;
        // Type 9: 8-bit samples at 44100 Hz.
        TTSEngine.jtTTSSetParam(job, 7, 9);
        AudioTrack track = track(player);
        assertEquals(AudioFormat.ENCODING_PCM_8BIT, track.getAudioFormat());
        assertEquals(44100, track.getSampleRate());
        // When the engine cannot say, 16-bit samples at 16000 Hz.
        TTSEngine.jtTTSEnd(job);
        track = track(player);
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, track.getAudioFormat());
        assertEquals(16000, track.getSampleRate());
    }

    private static int[] sizes(String text) {
        TextProvider provider = new TextProvider();
        provider.setText(text);
        // 1024 matches the size of the input buffer the stub engine passes to this callback.
        ByteBuffer buffer = new ByteBuffer(1024);
        LongInt size = new LongInt();
        int[] sizes = new int[4];
        // Four calls capture both the chunk sizes and the size 0 that the stub engine's read loop
        // takes as the end of the text.
        for (int i = 0; i < 4; i++) {
            provider.callBackProc(buffer, size);
            sizes[i] = (int) size.nValue;
        }
        return sizes;
    }

    @Test
    public void textGoesOutInKilobyteChunks() {
        String a = new String(new char[2500]).replace('\0', 'a');
        // 2500 characters split as 1024 + 1024 + 452, after which the size is 0.
        assertArrayEquals(new int[] {1024, 1024, 452, 0}, sizes(a));
        // An exact multiple of 1024 gives no empty chunk before the 0.
        assertArrayEquals(new int[] {1024, 1024, 0, 0}, sizes(a.substring(0, 2048)));
        // Two Chinese characters give 6, so sizes count encoded bytes, which fits UTF-8's three
        // bytes for each of these characters.
        assertArrayEquals(new int[] {6, 0, 0, 0}, sizes("你好"));
    }
}
