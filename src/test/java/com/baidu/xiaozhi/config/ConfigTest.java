package com.baidu.xiaozhi.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.baidu.xiaozhi.Harness;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The channel kept in from.cfg, and the first-boot install report.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    private Harness device;
    private Context context;

    @Before
    public void setUp() throws Exception {
        device = new Harness("");
        context = device.app;
    }

    @After
    public void tearDown() {
        device.close();
    }

    private File cfg() {
        return new File(context.getFilesDir(), "from.cfg");
    }

    /**
     * Writes the channel and version into the same XML shape the app saves. The version is written
     * as given, so a value that is not a number can be tried.
     */
    private void writeCfg(String from, String version) throws Exception {
        FileWriter out = new FileWriter(cfg());
        out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?><channel><from>" + from
                + "</from><versionCode>" + version + "</versionCode></channel>");
        out.close();
    }

    @Test
    public void firstRunSavesTheAssetChannel() throws Exception {
        // With no saved file, the channel comes from the asset, 1413c, and is saved with the app's
        // version code 3.
        assertEquals("1413c", ChannelManager.getInstance(context).getChannel());
        String saved = new String(Files.readAllBytes(cfg().toPath()));
        assertTrue(saved.contains("<from>1413c</from><versionCode>3</versionCode>"));
    }

    @Test
    public void savedChannelWinsAndItsVersionMovesForward() throws Exception {
        writeCfg("market7", "1");
        assertEquals("market7", ChannelManager.getInstance(context).getChannel());
        // The saved channel is kept, and its stored version 1 is rewritten to the current 3.
        assertTrue(new String(Files.readAllBytes(cfg().toPath())).contains("<versionCode>3<"));
    }

    @Test
    public void brokenSaveFallsBackToTheAsset() throws Exception {
        // A version code that is not a number makes the saved file unusable, so the asset channel
        // is used instead.
        writeCfg("market7", "x");
        assertEquals("1413c", ChannelManager.getInstance(context).getChannel());
    }

    @Test
    public void installReportIsPendingAfterAnUpgradeOnly() {
        PrefsManager prefs = PrefsManager.getInstance(context);
        prefs.putInt("version_code", 3);
        FirstBootHelper.setInstallStatPending(context, false);
        // A stored version equal to the app's 3 is no upgrade, so the report is not pending.
        FirstBootHelper.checkVersionUpgrade(context);
        assertFalse(FirstBootHelper.isInstallStatPending(context));

        prefs.putInt("version_code", 2);
        // A stored version of 2 is older, so the report becomes pending and the stored code moves
        // to 3.
        FirstBootHelper.checkVersionUpgrade(context);
        assertTrue(FirstBootHelper.isInstallStatPending(context));
        assertEquals(3, prefs.getInt("version_code", 0));

        FirstBootHelper.sendInstallStat(context);
        Harness.waitFor(() -> !FirstBootHelper.isInstallStatPending(context));
        assertEquals("install", device.api.reports().get(0).get("action"));
    }
}
