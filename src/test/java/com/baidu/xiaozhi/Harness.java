/*
 * Sets up each test's environment. It clears the app's singletons by reflection, starts the stub
 * API and recognition servers on loopback, and points ApiUrls.baseUrl and Constants.vseUrl at
 * them. It also grants the phone-state and recording permissions, reports an active mobile
 * network, and gives the two tones a length. A test builds one Harness before touching the app and
 * calls close in teardown. launch, waitFor and texts then stand in for a user, for passing time
 * and for reading the screen.
 */
package com.baidu.xiaozhi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.xiaozhi.activity.IndexActivity;
import com.baidu.xiaozhi.activity.XiaoZhiActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubs.ApiServer;
import stubs.RecognitionServer;

/**
 * The host's part: the stand-ins of stubs/ on loopback, the app pointed at them, and what a user
 * or the device does (permissions, the tones' lengths, time passing).
 */
public final class Harness {

    public final ApiServer api;
    public final RecognitionServer recognition;
    public final Application app;

    public Harness(String spokenText) throws Exception {
        // Cleared first, so no instance created in an earlier test carries its state into this
        // one.
        resetSingletons();
        api = new ApiServer();
        recognition = new RecognitionServer(spokenText);
        ApiUrls.baseUrl = api.baseUrl();
        // VoiceRecognitionConfig takes serverUrl from Constants.vseUrl when it is constructed, so
        // configs made after this line use the recognition server.
        setStatic("com.baidu.voicerecognition.android.Constants", "vseUrl", recognition.url());
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO);
        // A mobile network, named as a device names it.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(mobile);
        // Registers a 150 ms length with no preparation delay for each tone, so ShadowMediaPlayer
        // can play them and complete after 150 ms of looper time.
        for (int tone : new int[] {R.raw.audio_start, R.raw.audio_end}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                    + app.getPackageName() + "/" + tone), new ShadowMediaPlayer.MediaInfo(150, 0));
        }
    }

    public void close() {
        api.stop();
        recognition.stop();
    }

    /** Launches the app as its launcher icon does and waits for the splash to hand over. */
    public XiaoZhiActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        IndexActivity splash = Robolectric.buildActivity(IndexActivity.class, launcher).setup().get();
        // The splash starts the next activity only after its own delay, which waitFor lets pass on
        // the looper clock.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The main activity is built from the exact intent the splash started, extras included.
        return Robolectric.buildActivity(XiaoZhiActivity.class, next).setup().get();
    }

    /** Lets time pass, 50 ms of the device clock a step, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // The 15 s limit is wall-clock time, while each step moves the device clock by 50 ms. The
        // 10 ms sleep gives worker threads and sockets real time to progress.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle runs whatever the last step posted before the caller inspects state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the visible TextViews under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<String>();
        // An invisible view hides its whole subtree, so its children are not visited. Empty
        // TextViews are left out, and children are visited depth-first in index order.
        if (root.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (root instanceof TextView && ((TextView) root).getText().length() > 0) {
            texts.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return texts;
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** Each test starts from a fresh process, so the app's singletons start empty. */
    private static void resetSingletons() throws Exception {
        // Each of these classes has a static field named instance, which is set to null.
        // BaseActivity's activeCount goes back to 0.
        String[] classes = {"com.baidu.xiaozhi.config.PrefsManager",
                "com.baidu.xiaozhi.config.ChannelManager", "com.baidu.xiaozhi.service.StatsReporter",
                "com.baidu.xiaozhi.request.RequestQueueProvider", "com.baidu.xiaozhi.service.TtsEngine",
                "com.baidu.voicerecognition.android.VoiceRecognitionClient",
                "com.baidu.voicerecognition.android.StatisticUploader"};
        for (String name : classes) {
            setStatic(name, "instance", null);
        }
        setStatic("com.baidu.xiaozhi.activity.BaseActivity", "activeCount", 0);
    }

    /**
     * Reflection with setAccessible reaches private statics, and the null target works because the
     * field is static.
     */
    static void setStatic(String className, String field, Object value) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
