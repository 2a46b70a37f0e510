/*
 * Robolectric tests of QAnswer.parse and VersionInfo.parse on hand-written JSON. They check which
 * inputs are rejected with JSONException, how each answer type fills its fields and display text,
 * where long answers are cut, and how two releases compare.
 */
package com.baidu.xiaozhi.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * How answers and releases are read from the server's JSON.
 */
@RunWith(RobolectricTestRunner.class)
public class ParsingTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Wraps answer data in a reply whose errNo is 0.
     */
    private static String answer(String data) {
        return "{\"errNo\":0,\"data\":" + data + "}";
    }

    /**
     * Fails the test unless the chosen parser throws JSONException; the version flag picks
     * VersionInfo over QAnswer.
     */
    private static void rejects(String json, boolean version) {
        try {
            if (version) {
                VersionInfo.parse(json);
            } else {
                QAnswer.parse(json);
            }
            fail("accepted " + json);
        } catch (JSONException expected) {
        }
    }

    @Test
    public void answersByType() throws Exception {
        // An answer with errNo 1 is rejected, and so is answer data without a type.
        rejects("{\"errNo\":1,\"data\":{\"type\":1}}", false);
        rejects(answer("{\"answer\":\"x\"}"), false);

        QAnswer none = QAnswer.parse(answer("{\"type\":2}"));
        // Type 2 is stored as type 5 and shows the fixed cannot-answer text.
        assertEquals(5, none.type);
        assertEquals("这个问题我还不会回答", none.getDisplayText(context));

        QAnswer hint = QAnswer.parse(answer("{\"type\":3,\"answer\":\"a\",\"miknowUrl\":\"m\"}"));
        // Type 3 drops the answer text and keeps only miknowUrl.
        assertEquals("", hint.answer);
        assertEquals("m", hint.miknowUrl);

        QAnswer close = QAnswer.parse(answer(
                "{\"type\":4,\"srs\":\"q\",\"url\":\"u\",\"answers\":[{\"answer\":\"a1\"},{\"answer\":\"a2\"}]}"));
        assertEquals("q", close.srs);
        assertEquals("u", close.url);
        // Type 4 takes the first of its answers and puts the guessed question, srs, in front of it
        // in the display text.
        assertEquals("a1", close.answer);
        assertEquals("您是不是要问\"q\"a1", close.getDisplayText(context));
    }

    @Test
    public void longAnswersAreCut() throws Exception {
        // 151 copies of 长; substring(1) gives 150 of them, the longest text that is kept whole.
        String text = new String(new char[151]).replace('\0', '长');
        QAnswer exact = QAnswer.parse(answer("{\"type\":1,\"answer\":\"" + text.substring(1) + "\"}"));
        assertEquals(150, exact.getShortText(context).length());
        QAnswer longer = QAnswer.parse(answer("{\"type\":1,\"answer\":\"" + text + "\"}"));
        // At 151 characters the short text keeps the first 150 and adds an ellipsis, while the
        // display text adds the see-details phrase instead.
        assertEquals(text.substring(1) + "...", longer.getShortText(context));
        assertEquals(text.substring(1) + "等等，请点击查看详情", longer.getDisplayText(context));
    }

    @Test
    public void releases() throws Exception {
        // Unlike an answer, a release with errNo 1 parses. A missing updateType reads as 0, and
        // ### in the content becomes a newline.
        VersionInfo info = VersionInfo.parse("{\"errNo\":1,\"data\":{\"versionName\":\"2.0\","
                + "\"versionCode\":7,\"location\":\"l\",\"content\":\"a###b\"}}");
        assertEquals(7, info.versionCode);
        assertEquals(0, info.updateType);
        assertEquals("a\nb", info.content);
        // A release with errNo 2 is rejected, and so is one without a location.
        rejects("{\"errNo\":2,\"data\":{\"versionName\":\"2.0\",\"versionCode\":7,\"location\":\"l\"}}", true);
        rejects("{\"errNo\":0,\"data\":{\"versionName\":\"2.0\",\"versionCode\":7}}", true);
        VersionInfo older = VersionInfo.parse("{\"errNo\":0,\"data\":{\"versionName\":\"1.0\","
                + "\"versionCode\":3,\"location\":\"l\"}}");
        // The release with code 7 and name 2.0 sorts above the one with code 3 and name 1.0.
        assertTrue(info.compareTo(older) > 0);
    }
}
