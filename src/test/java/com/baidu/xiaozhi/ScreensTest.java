package com.baidu.xiaozhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.baidu.xiaozhi.activity.AboutActivity;
import com.baidu.xiaozhi.activity.AnswerDetailActivity;
import com.baidu.xiaozhi.activity.SettingActivity;
import com.baidu.xiaozhi.activity.XiaoZhiActivity;

import java.security.Permission;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Answer detail, update check, settings, about and leaving the app.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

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
     * Reads the text of the view with the given id, cast to TextView; a missing id ends in a
     * NullPointerException at getText.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * True only for VISIBLE, so INVISIBLE and GONE both count as hidden.
     */
    private static boolean shown(android.app.Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void answerDetailShowsTextOrPageOrCloses() {
        XiaoZhiActivity main = device.launch();
        // The details row inside the view returned by ask starts the detail screen; that intent is
        // taken from the main screen's shadow and fed to buildActivity, so the detail gets the
        // same extras.
        MainScreenTest.ask(main, "北京有多少人口").findViewById(R.id.rl_details).performClick();
        AnswerDetailActivity detail = Robolectric.buildActivity(AnswerDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("关于\"北京有多少人口\"的详细回答",
                text(detail, R.id.textview_xiaozhi_answer_detail_title));
        // A text answer is shown in full here, and over 150 characters shows it is not the card's
        // short form, which ParsingTest cuts at 150.
        assertTrue(text(detail, R.id.textview_xiaozhi_answer_detail_content).length() > 150);
        assertFalse(shown(detail, R.id.imgv_show_loading));
        detail.findViewById(R.id.button_title_bar_left).performClick();
        assertTrue(detail.isFinishing());

        // The weather question gets a page rather than text, so the detail loads a URL into its
        // WebView.
        MainScreenTest.ask(main, "今天天气怎么样").findViewById(R.id.rl_details).performClick();
        detail = Robolectric.buildActivity(AnswerDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        WebView page = detail.findViewById(R.id.webview_xiaozhi_answer_detail_content);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("page?q=天气"));
        // The WebView stays hidden until its page reports finished. Robolectric loads nothing, so
        // the test calls onPageFinished on the screen's own client to move it on.
        assertFalse(shown(detail, R.id.webview_xiaozhi_answer_detail_content));
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertTrue(shown(detail, R.id.webview_xiaozhi_answer_detail_content));
        assertFalse(shown(detail, R.id.imgv_show_loading));

        // Built without an intent, the detail screen is already finishing once create has run.
        assertTrue(Robolectric.buildActivity(AnswerDetailActivity.class).create().get().isFinishing());
    }

    @Test
    public void newerReleaseOnTheMainScreenOffersTheUpdate() {
        // Version 1.3.0 with code 4 is newer than the app's 1.2.0 and code 3 seen in the other
        // tests, so the launch should prompt.
        device.api.offerRelease("1.3.0", 4);
        XiaoZhiActivity main = device.launch();
        // The release check finishes asynchronously, so the test polls for the dialog instead of
        // reading it at once.
        Harness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's effect is posted to the main looper, which has to be idled before the
        // started activity can be read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent update = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals(device.api.baseUrl() + "download/xiaozhi-1.3.0.apk", update.getDataString());
    }

    @Test
    public void sameReleaseOnTheMainScreenShowsNothing() throws Exception {
        device.launch();
        Harness.waitFor(() -> device.api.reports().size() >= 2);
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void settingsItemsOpenTheirTargets() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(settings.getString(R.string.xz_setting), text(settings, R.id.textview_title_bar_text));

        settings.findViewById(R.id.item_google_play_comment_layout).performClick();
        assertEquals("market://details?id=com.baidu.xiaozhi",
                shadowOf(settings).getNextStartedActivity().getDataString());
        // Without a store app the web page opens instead.
        String web = "http://market.android.com/details?id=com.baidu.xiaozhi";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(device.app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(device.app).checkActivities(true);
        settings.findViewById(R.id.item_google_play_comment_layout).performClick();
        assertEquals(web, shadowOf(settings).getNextStartedActivity().getDataString());
        // Checks are turned off again so the remaining intents are recorded without needing a
        // resolver.
        shadowOf(device.app).checkActivities(false);

        settings.findViewById(R.id.item_feedback_layout).performClick();
        assertEquals("http://forum.example/feedback",
                shadowOf(settings).getNextStartedActivity().getDataString());
        settings.findViewById(R.id.item_about_layout).performClick();
        assertEquals(AboutActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.button_title_bar_left).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void settingsUpdateCheckSaysNewestOffersOrFails() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.item_check_layout).performClick();
        Harness.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(settings.getString(R.string.you_are_newest_version),
                ShadowToast.getTextOfLatestToast());

        device.api.offerRelease("1.3.0", 4);
        settings.findViewById(R.id.item_check_layout).performClick();
        Harness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(settings.getString(R.string.update_tip_normal),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Reset so that waitFor sees only the toast from the failing check, not the earlier one
        // that is still recorded.
        ShadowToast.reset();
        // Pointing the static ApiUrls.baseUrl at loopback port 1 makes the check's request fail,
        // so the error toast is expected.
        ApiUrls.baseUrl = "http://127.0.0.1:1/mobileapi/";
        settings.findViewById(R.id.item_check_layout).performClick();
        Harness.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(settings.getString(R.string.check_version_err), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachUpdatePromptShowsItsOwnRelease() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        String location = device.api.baseUrl() + "download/xiaozhi-1.3.0.apk";
        // An update type that the app has no prompt of its own for, with no content.
        ReflectionHelpers.setField(device.api, "release",
                new String[] {"release", "1.3.0", "4", "3", "", "", location});
        settings.findViewById(R.id.item_check_layout).performClick();
        Harness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // With no content of its own, the prompt falls back to the standard update tip.
        assertEquals(settings.getString(R.string.update_tip_normal),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // After dismiss the old dialog is still the latest one, which is why the next wait checks
        // isShowing rather than waiting for a non-null dialog.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ReflectionHelpers.setField(device.api, "release",
                new String[] {"release", "1.3.1", "5", "0", "", "更快了", location});
        settings.findViewById(R.id.item_check_layout).performClick();
        Harness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("更快了",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aboutShowsTheVersionAndGoesBack() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The version line is the label 版本： followed by the version name.
        assertEquals("版本：1.2.0", text(about, R.id.version));
        about.findViewById(R.id.button_title_bar_left).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void backTwiceWithinTwoSecondsLeavesTheApp() {
        XiaoZhiActivity main = device.launch();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first press is consumed and only shows the try-again toast.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(main.getString(R.string.try_again_exit_app), ShadowToast.getTextOfLatestToast());
        // After two seconds a press counts as the first again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2001));
        // A press after the two seconds counts as a first press again, so the screen stays open.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertFalse(main.isFinishing());
        SecurityManager before = System.getSecurityManager();
        // System.exit must not end the test JVM, so this SecurityManager turns the exit check into
        // an exception that carries the status. checkPermission is left empty so every other check
        // passes, including restoring the old manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // A second press within two seconds finishes the screen and calls System.exit(0),
            // which surfaces here as the SecurityException.
            main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            fail("the app did not exit");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        // The screen is already finishing even though exit threw, so finish ran before the exit
        // call.
        assertTrue(main.isFinishing());
    }

    @Test
    public void menuOpensSettingsOrExits() {
        XiaoZhiActivity main = device.launch();
        // RoboMenuItem carries only the id, which is all that onOptionsItemSelected reads here.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        assertEquals(SettingActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(main.isFinishing());
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_exit));
        assertTrue(main.isFinishing());
    }
}
