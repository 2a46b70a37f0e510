/*
 * Drives the app through its launcher intent, built on Harness with the stub API server and an
 * empty spoken text, since nothing here is spoken. The tests cover the splash's hand-over and its
 * install and start reports, typed questions and their answer cards, and the error cards. Reports
 * are counted from what the API server received. ask types and sends a question and waits for its
 * card to settle, and several tests share it.
 */
package com.baidu.xiaozhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.xiaozhi.activity.AnswerDetailActivity;
import com.baidu.xiaozhi.activity.IndexActivity;
import com.baidu.xiaozhi.activity.XiaoZhiActivity;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Start and typed questions, through the app as its launcher intent starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private Harness device;

    @Before
    public void setUp() throws Exception {
        device = new Harness("");
    }

    @After
    public void tearDown() {
        device.close();
    }

    /**
     * Counts the reports the API server received whose action field equals action.
     */
    private int count(String action) {
        int n = 0;
        for (Map<String, String> report : device.api.reports()) {
            n += action.equals(report.get("action")) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void splashHandsOverAndReportsStartAndInstallOnce() {
        XiaoZhiActivity main = device.launch();
        assertNotNull(main.findViewById(R.id.btn_voice_input));
        // The install report carries the channel 1413c. A second launch of the same version must
        // leave the install count at one.
        Harness.waitFor(() -> count("start") == 1 && count("install") == 1);
        for (Map<String, String> report : device.api.reports()) {
            if ("install".equals(report.get("action"))) {
                assertEquals("1413c", report.get("channel"));
            }
        }
        // A second start of the same version reports no second install.
        device.launch();
        Harness.waitFor(() -> count("start") >= 1);
        assertEquals(1, count("install"));
    }

    @Test
    public void splashSwallowsKeys() {
        // Built with create only; the back key must be consumed on key down and must not finish
        // the splash after key up.
        IndexActivity splash = Robolectric.buildActivity(IndexActivity.class).create().get();
        assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        splash.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(splash.isFinishing());
    }

    @Test
    public void installReportIsRetriedAfterAFailure() {
        // With the API at a refused port the first install report fails. The next launch with the
        // server back must send it, so a failure does not count as done.
        ApiUrls.baseUrl = "http://127.0.0.1:1/mobileapi/";
        device.launch();
        assertEquals(0, count("install"));
        ApiUrls.baseUrl = device.api.baseUrl();
        device.launch();
        Harness.waitFor(() -> count("install") == 1);
    }

    /** Types a question, sends it and waits for its answer card to leave the waiting state. */
    static View ask(XiaoZhiActivity main, String question) {
        main.findViewById(R.id.btn_mode_text).performClick();
        ((TextView) main.findViewById(R.id.et_input)).setText(question);
        main.findViewById(R.id.btn_summit).performClick();
        LinearLayout root = main.findViewById(R.id.root);
        View card = root.getChildAt(root.getChildCount() - 1);
        String waiting = main.getString(R.string.waiting);
        TextView tips = card.findViewById(R.id.tv_tips);
        TextView content = card.findViewById(R.id.tv_content);
        Harness.waitFor(() -> !waiting.equals(tips.getText().toString())
                || content.getVisibility() == View.VISIBLE);
        return card;
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    private static boolean shown(View card, int id) {
        return card.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void typedQuestionsGetTheirAnswerCards() {
        XiaoZhiActivity main = device.launch();
        View card = ask(main, "你好");
        LinearLayout root = main.findViewById(R.id.root);
        // Child 0 is the question's own bubble; the answer card follows it.
        assertEquals("你好", text(root.getChildAt(0), R.id.tv_ask));
        assertEquals("你好，我是你的语音助手，有问题尽管问我。", text(card, R.id.tv_content));
        assertFalse(shown(card, R.id.tv_tips));
        assertFalse(shown(card, R.id.rl_details));
        assertTrue(shown(card, R.id.btn_good));

        // A long answer is cut to 150 characters, with the details link to the full text.
        card = ask(main, "北京有多少人口");
        // 153 is the 150 kept characters plus the three dots.
        assertEquals(153, text(card, R.id.tv_content).length());
        assertTrue(text(card, R.id.tv_content).endsWith("..."));
        card.findViewById(R.id.rl_details).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(AnswerDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("北京有多少人口", detail.getStringExtra("title"));
        assertTrue(detail.getStringExtra("content").length() > 150);

        card = ask(main, "怎么做红烧肉");
        assertEquals(main.getString(R.string.xz_this_may_help_you), text(card, R.id.tv_tips));
        assertTrue(shown(card, R.id.wv_content));
        card.findViewById(R.id.rl_details).performClick();
        assertTrue(shadowOf(main).getNextStartedActivity().getStringExtra("url").endsWith("page?q=红烧肉"));

        card = ask(main, "北京有多少");
        // A partial question gets the "did you ask for" tip with the full question in quotes, plus
        // a details link.
        assertEquals(main.getString(R.string.xz_do_you_ask_for_display) + "\"北京有多少人口\"",
                text(card, R.id.tv_tips));
        assertTrue(shown(card, R.id.rl_details));

        card = ask(main, "火星上有没有外星人");
        assertEquals(main.getString(R.string.xz_no_answer), text(card, R.id.tv_tips));
        assertFalse(shown(card, R.id.btn_good));

        card = ask(main, "今天天气怎么样");
        assertEquals("今天晴，气温十五到二十五度，适合出行。", text(card, R.id.tv_content));
        card.findViewById(R.id.rl_details).performClick();
        assertTrue(shadowOf(main).getNextStartedActivity().getStringExtra("url").endsWith("page?q=天气"));
        // Six questions so far, each adding a question bubble and an answer card: 6 × 2 = 12
        // children.
        assertEquals(12, root.getChildCount());

        // Tapping the thumb reports the question once and disables it.
        card.findViewById(R.id.btn_good).performClick();
        assertFalse(card.findViewById(R.id.btn_good).isEnabled());
        Harness.waitFor(() -> count("good") == 1);
    }

    @Test
    public void emptyInputWarns() {
        XiaoZhiActivity main = device.launch();
        main.findViewById(R.id.btn_mode_text).performClick();
        ((TextView) main.findViewById(R.id.et_input)).setText("   ");
        main.findViewById(R.id.btn_summit).performClick();
        Harness.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.err_input_empty), ShadowToast.getTextOfLatestToast());
        // Input of spaces only counts as empty: a toast warns and no bubble or card is added.
        assertEquals(0, ((LinearLayout) main.findViewById(R.id.root)).getChildCount());
    }

    @Test
    public void unreachableServerShowsNoNetwork() {
        XiaoZhiActivity main = device.launch();
        // Changed after launch, so only the question's request meets the refused port and its card
        // shows no network.
        ApiUrls.baseUrl = "http://127.0.0.1:1/mobileapi/";
        View card = ask(main, "你好");
        assertEquals(main.getString(R.string.xz_no_net), text(card, R.id.tv_tips));
    }

    @Test
    public void newerQuestionSupersedesAPendingOne() throws Exception {
        // first is child 1, the answer card of the question sent to the silent server.
        XiaoZhiActivity main = device.launch();
        // A server that takes the first question and never answers it.
        ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        ApiUrls.baseUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/mobileapi/";
        main.findViewById(R.id.btn_mode_text).performClick();
        ((TextView) main.findViewById(R.id.et_input)).setText("你好");
        main.findViewById(R.id.btn_summit).performClick();
        LinearLayout root = main.findViewById(R.id.root);
        View first = root.getChildAt(1);
        // A 5 s timeout makes accept fail rather than hang if the app never connects.
        silent.setSoTimeout(5000);
        // The text button report and the question.
        Socket held = silent.accept();
        Socket question = silent.accept();
        ApiUrls.baseUrl = device.api.baseUrl();
        View second = ask(main, "今天天气怎么样");
        // Once the newer question is answered, the pending card shows no answer rather than
        // staying in the waiting state.
        assertEquals(main.getString(R.string.xz_no_answer), text(first, R.id.tv_tips));
        assertEquals("今天晴，气温十五到二十五度，适合出行。", text(second, R.id.tv_content));
        held.close();
        question.close();
        silent.close();
    }
}
