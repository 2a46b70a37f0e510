/*
 * Checks that each listed error code reaches the recognizer as the severity it later reports. It
 * also checks that client status changes 0 and 2 leave the recognizer's listening flag set, while
 * 61440 clears it.
 */
package com.baidu.xiaozhi.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Error codes become the 1 to 3 severity that picks the error picture.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceStatusListenerTest {

    @Test
    public void severitiesAndListening() {
        // The listener writes into this recognizer, so every assert below reads the recognizer's
        // state rather than the listener's.
        VoiceRecognizer recognizer = new VoiceRecognizer(RuntimeEnvironment.getApplication(), null);
        VoiceStatusListener listener = new VoiceStatusListener(recognizer);
        // Each pair is a code and its expected severity. The 0x0002 group gives 3 twice but 2 for
        // 0x00020006, so the leading group alone does not decide the severity.
        int[][] cases = {{0x00020002, 3}, {0x00020005, 3}, {0x00040001, 2}, {0x00030001, 1},
            {0x00030003, 2}, {0x00050004, 2}, {0x00020006, 2}};
        for (int[] c : cases) {
            listener.onError(0, c[0]);
            // The hex code is the failure message, so a failing case names its code.
            assertEquals(Integer.toHexString(c[0]), c[1], recognizer.getErrorSeverity());
        }
        listener.onClientStatusChange(0, null);
        assertTrue(recognizer.listening);
        listener.onClientStatusChange(2, null);
        assertTrue(recognizer.listening);
        listener.onClientStatusChange(61440, null);
        assertFalse(recognizer.listening);
    }
}
