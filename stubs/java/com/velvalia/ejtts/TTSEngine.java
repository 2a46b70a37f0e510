/*
 * Stand-in for the Java face of the native speech engine, which cannot be had. It keeps the
 * parameters it is given and answers them back, and jtTTSSynthesize does the engine's part of the
 * protocol: it reads the whole text through the input callback, then hands 16-bit 8 kHz mono
 * audio for it (output type 2, a tone of 120 ms a character, its pitch following the character)
 * to the output callback in chunks, until the text is spoken or jtTTSSynthStop is called.
 */
package com.velvalia.ejtts;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

public class TTSEngine {

    static final int PARAM_OUTPUT_TYPE = 7;
    static final int SAMPLE_RATE = 8000;
    static final int MS_PER_CHAR = 120;
    static final int CHUNK = 4096;

    static class Engine {
        final HashMap<Integer, Long> params = new HashMap<Integer, Long>();
        ITTSOutputVoiceProc output;
        ITTSInputTextProc input;
        volatile boolean stopped;
    }

    private static final HashMap<Long, Engine> engines = new HashMap<Long, Engine>();
    private static long nextHandle = 1;

    private static synchronized Engine get(long handle) {
        return engines.get(handle);
    }

    public static synchronized int jtTTSInit(String cnPackage, String enPackage, String dmPackage,
            LongInt handle) {
        Engine engine = new Engine();
        engine.params.put(PARAM_OUTPUT_TYPE, 2L);
        handle.nValue = nextHandle++;
        engines.put(handle.nValue, engine);
        return 0;
    }

    public static int jtTTSSetParam(long handle, int id, long value) {
        Engine engine = get(handle);
        if (engine == null) {
            return 1;
        }
        engine.params.put(id, value);
        return 0;
    }

    public static int jtTTSGetParam(long handle, int id, LongInt value) {
        Engine engine = get(handle);
        if (engine == null) {
            return 1;
        }
        Long v = engine.params.get(id);
        value.nValue = v == null ? 0 : v;
        return 0;
    }

    public static int jtTTSSetOutputVoiceCB(long handle, ITTSOutputVoiceProc callback) {
        Engine engine = get(handle);
        if (engine == null) {
            return 1;
        }
        engine.output = callback;
        return 0;
    }

    public static int jtTTSSetProgessCB(long handle, ITTSProgressProc callback) {
        return get(handle) == null ? 1 : 0;
    }

    public static int jtTTSSetInputTextCB(long handle, ITTSInputTextProc callback) {
        Engine engine = get(handle);
        if (engine == null) {
            return 1;
        }
        engine.input = callback;
        return 0;
    }

    public static int jtTTSSynthesize(long handle) {
        Engine engine = get(handle);
        if (engine == null || engine.input == null || engine.output == null) {
            return 1;
        }
        engine.stopped = false;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        ByteBuffer in = new ByteBuffer(1024);
        LongInt size = new LongInt();
        while (true) {
            size.nValue = 0;
            engine.input.callBackProc(in, size);
            if (size.nValue <= 0) {
                break;
            }
            text.write(in.arrBytes, 0, (int) size.nValue);
        }
        String words = new String(text.toByteArray());
        int perChar = SAMPLE_RATE * MS_PER_CHAR / 1000;
        ByteBuffer out = new ByteBuffer(CHUNK);
        int filled = 0;
        for (int c = 0; c < words.length() && !engine.stopped; c++) {
            double pitch = 200 + words.charAt(c) % 300;
            for (int i = 0; i < perChar; i++) {
                short sample = (short) (8000 * Math.sin(2 * Math.PI * pitch * i / SAMPLE_RATE));
                out.arrBytes[filled++] = (byte) sample;
                out.arrBytes[filled++] = (byte) (sample >> 8);
                if (filled == CHUNK) {
                    engine.output.callBackProc(handle, out, filled);
                    filled = 0;
                    if (engine.stopped) {
                        return 0;
                    }
                }
            }
        }
        if (filled > 0 && !engine.stopped) {
            engine.output.callBackProc(handle, out, filled);
        }
        return 0;
    }

    public static int jtTTSSynthStop(long handle) {
        Engine engine = get(handle);
        if (engine == null) {
            return 1;
        }
        engine.stopped = true;
        return 0;
    }

    public static synchronized int jtTTSEnd(long handle) {
        return engines.remove(handle) == null ? 1 : 0;
    }
}
