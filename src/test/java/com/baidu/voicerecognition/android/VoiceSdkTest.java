/*
 * Tests the voice SDK against the harness's loopback recognition server, with the Microphone
 * supplying audio. The shared listener collects the result of each finished recognition and each
 * error code. Some tests go through VoiceRecognitionClient and check that statistics are recorded
 * and uploaded, and that over-long speech is reported. Others drive MfeEngine or an uploader
 * directly. The uploader tests catch its network statuses on a main-looper handler and check chunk
 * order, error codes and the end of the turn.
 */
package com.baidu.voicerecognition.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.baidu.android.common.util.Util;
import com.baidu.xiaozhi.Harness;
import com.baidu.xiaozhi.Microphone;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The voice SDK on its own: result statistics, and the uploader's chunks and error codes.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceSdkTest {

    private Harness device;
    /**
     * finished gets the obj of every CLIENT_STATUS_FINISH, and errors gets every error code, in
     * order of arrival.
     */
    private final List<Object> finished = new ArrayList<Object>();
    private final List<Integer> errors = new ArrayList<Integer>();

    private final VoiceRecognitionClient.VoiceClientStatusChangeListener listener =
            new VoiceRecognitionClient.VoiceClientStatusChangeListener() {
        @Override
        public void onClientStatusChange(int status, Object obj) {
            if (status == VoiceRecognitionClient.CLIENT_STATUS_FINISH) {
                finished.add(obj);
            }
        }

        @Override
        public void onNetworkStatusChange(int status, Object obj) {
        }

        @Override
        public void onError(int type, int errorCode) {
            errors.add(errorCode);
        }
    };

    @Before
    public void setUp() throws Exception {
        device = new Harness("北京有多少人口");
    }

    @After
    public void tearDown() {
        // bufferSize is static and shared, so it is reset to -1 here, letting later tests size
        // buffers by network again.
        BufferConfig.bufferSize = -1;
        device.close();
    }

    /**
     * Plays 300 ms of silence, starts recognition, then 800 ms of speech and 1000 ms of silence so
     * the end of speech ends the turn. Comparing against the size taken before means only this
     * run's result can satisfy the wait.
     */
    private void recognise(VoiceRecognitionClient client, Microphone mic) {
        int before = finished.size();
        mic.say(300, false);
        assertEquals(0, client.startVoiceRecognition(listener, new VoiceRecognitionConfig(816)));
        mic.say(800, true).say(1000, false);
        Harness.waitFor(() -> finished.size() > before);
        assertEquals(Arrays.asList("北京有多少人口"), finished.get(before));
    }

    @Test
    public void selectionsAreRecordedAndSentWhenReportingIsOn() {
        Microphone mic = new Microphone();
        VoiceRecognitionClient client = VoiceRecognitionClient.getInstance(device.app);
        // The record file's name is the MD5 of a fixed string, computed with Util.toMd5.
        String writeFile = Util.toMd5("fileForWrite".getBytes(), false);
        client.setOpenResultToServer(true);
        recognise(client, mic);
        // With reporting on, a selection after a finished recognition is written to the record
        // file.
        client.setUserSelection(1);
        assertTrue(FileUtils.fileExists(device.app, writeFile));

        // A day later the next finished recognition sends what was recorded.
        SettingsStore.putString(device.app, Constants.timestampKey,
                String.valueOf(System.currentTimeMillis() - 25 * 3600 * 1000L));
        // The stored timestamp now lies 25 hours back, more than a day, so this finished run
        // triggers the upload.
        recognise(client, mic);
        Harness.waitFor(() -> device.recognition.statistics().size() == 1);
        // One upload whose JSON holds one date key, and under it one numeric key with the value
        // "1".
        assertTrue(device.recognition.statistics().get(0).matches("\\{\"days\":\\{\"[0-9-]+\":\\{\"\\d+\":\"1\"}}}"));
        // Once the upload has finished, the post file is gone.
        Harness.waitFor(() -> !FileUtils.fileExists(device.app, StatisticUploader.POST_FILE_NAME));

        // With reporting on, a new selection writes the record file again. Turning reporting off
        // deletes the file, and later selections do not recreate it.
        client.setUserSelection(1);
        assertTrue(FileUtils.fileExists(device.app, writeFile));
        client.setOpenResultToServer(false);
        assertFalse(FileUtils.fileExists(device.app, writeFile));
        client.setUserSelection(1);
        assertFalse(FileUtils.fileExists(device.app, writeFile));
    }

    @Test
    public void speechOverTheLimitIsReportedAsTooLong() {
        Microphone mic = new Microphone();
        VoiceRecognitionClient client = VoiceRecognitionClient.getInstance(device.app);
        mic.say(300, false);
        assertEquals(0, client.startVoiceRecognition(listener, new VoiceRecognitionConfig(816)));
        mic.say(31000, true);
        Harness.waitFor(() -> !errors.isEmpty());
        assertEquals(VoiceRecognitionClient.ERROR_CLIENT, Utility.getMessageGroup(errors.get(0)));
        assertNotEquals(VoiceRecognitionClient.ERROR_CLIENT_TOO_SHORT, (int) errors.get(0));
    }

    @Test
    public void aSessionStoppedBeforeItsAudioEndsAfterASilentOne() {
        Microphone mic = new Microphone();
        List<Integer> states = new CopyOnWriteArrayList<Integer>();
        MfeEngine engine = new MfeEngine();
        engine.setListener(new EngineListener() {
            public void onStarted(boolean flag) {
            }

            public void onVolume(long volume) {
            }

            public void onError(int status) {
            }

            public void onResult(int detectState, int lastState, byte[] audioBuffer, int size) {
                states.add(detectState);
            }
        });
        VoiceRecognitionConfig config = new VoiceRecognitionConfig(816);
        engine.start(device.app, config);
        // Silence that the engine takes whole, 16 reads of 320 ms, ends it with no speech (3).
        mic.say(5120, false);
        Harness.waitFor(() -> states.contains(3));
        states.clear();
        // Only states from this second session count, because the list was cleared. It is stopped
        // at once, and 100 ms more audio must still bring it to state 3.
        engine.start(device.app, config);
        engine.stop();
        mic.say(100, false);
        Harness.waitFor(() -> states.contains(3));
    }

    /**
     * Message.obtain copies each message, because the looper recycles the original once
     * handleMessage returns.
     */
    private List<Message> statuses(DataUploader uploader) {
        List<Message> messages = new ArrayList<Message>();
        uploader.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(Message.obtain(msg));
            }
        });
        return messages;
    }

    private static byte[] bytes(int n, int value) {
        byte[] data = new byte[n];
        Arrays.fill(data, (byte) value);
        return data;
    }

    @Test
    public void uploaderChunksTheAudioInOrder() {
        // A 1000-byte buffer: a (600) is held, adding b would make 1200 so a is sent, and c (1500)
        // cannot fit at all.
        BufferConfig.bufferSize = 1000;
        VoiceRecognitionConfig config = new VoiceRecognitionConfig(816);
        AudioPostUploader uploader = new AudioPostUploader(device.app, config);
        List<Message> messages = statuses(uploader);
        byte[] a = bytes(600, 1), b = bytes(600, 2), c = bytes(1500, 3), d = bytes(100, 4);
        // a waits in the buffer, b pushes it out, c is too big to buffer and goes with b, d ends.
        uploader.onReceiveData(a, false, false);
        uploader.onReceiveData(b, false, false);
        uploader.onReceiveData(c, false, false);
        uploader.onReceiveData(d, false, true);
        Harness.waitFor(() -> messages.size() == 2);
        // Both statuses fall in the network group 65536, as Utility.getMessageGroup computes it.
        assertEquals(65537, messages.get(0).what);
        assertEquals(65538, messages.get(1).what);
        // Each status carries the uploader itself as obj, as DataUploader.notifyNetworkStatus
        // sends it.
        assertTrue(messages.get(1).obj == uploader);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        for (byte[] part : new byte[][] {a, b, c, d}) {
            expected.write(part, 0, part.length);
        }
        // The server's first session received all four arrays joined in their original order, so
        // chunking neither reorders nor drops bytes.
        assertArrayEquals(expected.toByteArray(),
                device.recognition.audio(device.recognition.sessions().get(0)));
        assertEquals(Arrays.asList("北京有多少人口"), uploader.getResult().candidates);
    }

    @Test
    public void aFailedChunkFreesItsUploadSlot() {
        VoiceRecognitionConfig config = new VoiceRecognitionConfig(816);
        config.serverUrl = "http://127.0.0.1:1/echo.fcgi";
        AudioPostUploader uploader = new AudioPostUploader(device.app, config);
        List<Message> messages = statuses(uploader);
        uploader.onReceiveData(bytes(5000, 1), false, false);
        Harness.waitFor(() -> messages.size() == 2);
        assertEquals(VoiceRecognitionClient.ERROR_NETWORK_CONNECT_ERROR, messages.get(1).what);
        // The server is back for the last chunk, which ends the turn.
        ReflectionHelpers.setField(uploader, "serverUrl", device.recognition.url());
        uploader.onReceiveData(bytes(100, 2), false, true);
        Harness.waitFor(() -> messages.size() == 3);
        assertEquals(VoiceRecognitionClient.NETWORK_STATUS_FINISH, messages.get(2).what);
    }

    @Test
    public void anEmptyEndOfTurnStillEndsTheTurn() {
        // Null data flagged as the last package must still produce NETWORK_STATUS_FINISH as the
        // second status.
        AudioUploader uploader = new AudioUploader(device.app, new VoiceRecognitionConfig(816));
        List<Message> messages = statuses(uploader);
        uploader.onReceiveData(null, false, true);
        Harness.waitFor(() -> messages.size() == 2);
        assertEquals(VoiceRecognitionClient.NETWORK_STATUS_FINISH, messages.get(1).what);
    }

    @Test
    public void uploaderMapsFailuresToErrorCodes() {
        VoiceRecognitionConfig config = new VoiceRecognitionConfig(816);
        config.serverUrl = "http://127.0.0.1:1/echo.fcgi";
        AudioPostUploader refused = new AudioPostUploader(device.app, config);
        List<Message> messages = statuses(refused);
        refused.onReceiveData(bytes(100, 1), false, true);
        Harness.waitFor(() -> messages.size() == 2);
        assertEquals(VoiceRecognitionClient.ERROR_NETWORK_CONNECT_ERROR, messages.get(1).what);

        // A page that is not the recogniser's JSON.
        config.serverUrl = device.api.baseUrl() + "page?q=x";
        AudioPostUploader unreadable = new AudioPostUploader(device.app, config);
        List<Message> more = statuses(unreadable);
        unreadable.onReceiveData(bytes(100, 1), false, true);
        Harness.waitFor(() -> more.size() == 2);
        assertEquals(VoiceRecognitionClient.ERROR_NETWORK_PARSE_EERROR, more.get(1).what);
        assertEquals(VoiceRecognitionClient.ERROR_NETWORK,
                Utility.getMessageGroup(more.get(1).what));
        // CLIENT_STATUS_ERROR is at most 65535, so its group is 0.
        assertEquals(0, Utility.getMessageGroup(VoiceRecognitionClient.CLIENT_STATUS_ERROR));
    }
}
