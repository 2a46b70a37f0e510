package com.baidu.xiaozhi;

import java.util.ArrayDeque;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * What the user says into the device's microphone, 16-bit PCM at 8 kHz: a tone for speech, zeros
 * for silence. A read waits until something has been said.
 */
public final class Microphone implements ShadowAudioRecord.AudioRecordSource {

    private final ArrayDeque<Short> samples = new ArrayDeque<Short>();
    private long time = 0;

    public Microphone() {
        ShadowAudioRecord.setSource(this);
    }

    public synchronized Microphone say(int ms, boolean speech) {
        for (int i = 0; i < ms * 8; i++, time++) {
            samples.add(speech ? (short) (6000 * Math.sin(2 * Math.PI * 300 * time / 8000)) : 0);
        }
        notifyAll();
        return this;
    }

    @Override
    public synchronized int readInShortArray(short[] data, int offset, int size, boolean blocking) {
        while (samples.isEmpty()) {
            try {
                wait();
            } catch (InterruptedException e) {
                return 0;
            }
        }
        int n = Math.min(size, samples.size());
        for (int i = 0; i < n; i++) {
            data[offset + i] = samples.poll();
        }
        return n;
    }
}
