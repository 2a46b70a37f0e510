/*
 * Keeps first-boot and install-report flags in shared preferences and resets them when the
 * installed version code rises above the last saved one. sendInstallStat reports only while the
 * pending flag is set, and the callback clears the flag on success, so a failed report is retried
 * on a later call.
 */
package com.baidu.xiaozhi.config;

import android.content.Context;

import com.baidu.http.request.RequestCallback;
import com.baidu.xiaozhi.service.StatsReporter;
import com.baidu.xiaozhi.util.AppUtils;

public class FirstBootHelper {
    public static void setFirstBoot(Context context, boolean first) {
        PrefsManager.getInstance(context).putBoolean("first_boot", first);
    }

    /**
     * 首次统计是否需要上报
     */
    public static boolean isInstallStatPending(Context context) {
        // Defaults to true, so a fresh install with no stored flag counts as pending.
        return PrefsManager.getInstance(context).getBoolean("fb_ins_stat", true);
    }

    /**
     * 检查是否有版本升级
     */
    public static void checkVersionUpgrade(Context context) {
        PrefsManager prefs = PrefsManager.getInstance(context);
        // Zero when nothing is saved, so any positive installed version counts as an upgrade on
        // first run.
        int savedVer = prefs.getInt("version_code", 0);
        int nowVer = AppUtils.getVersionCode(context);

        // 版本号增加，需要重新统计首次时间
        if (nowVer > savedVer) {
            setFirstBoot(context, true);
            setInstallStatPending(context, true);

            // 保存当前版本号
            prefs.putInt("version_code", nowVer);
        }
    }

    /**
     * 设置首次统计
     */
    public static void setInstallStatPending(Context context, boolean pending) {
        PrefsManager.getInstance(context).putBoolean("fb_ins_stat", pending);
    }

    public static void sendInstallStat(Context context) {
        if (isInstallStatPending(context)) {
            StatsReporter reporter = StatsReporter.getInstance(context);
            RequestCallback callback = new InstallStatCallback(context);
            reporter.reportInstall(callback);
        }
    }
}
