/*
 * Static helpers for an Activity or Context: showing and hiding the soft keyboard for the focused
 * view, opening an app's store page, and reading this package's version code and name.
 */
package com.baidu.xiaozhi.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.inputmethod.InputMethodManager;

public class AppUtils {

    public static void showSoftInput(Activity activity) {
        if (null != activity) {
            InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Without a focused view there is nothing to target, so the call does nothing.
            if (activity.getCurrentFocus() != null) {
                inputMethodManager.showSoftInput(activity.getCurrentFocus(), 0);
            }
        }
    }
    
    public static void openMarket(String packageName, Context ctx) {
        // A null context or a null or empty package name returns without starting anything.
        if (ctx == null || packageName == null || packageName.length()==0) {
            return;
        }
        boolean mAlreadyGo = false;
        String url = "market://details?id=" + packageName;
        String url2 = "http://market.android.com/details?id=" + packageName;
        try {
            // The flag is set before startActivity, so it stays true only if the market: intent
            // starts. Any exception, such as no activity handling that scheme, clears it, and the
            // http store page is tried instead.
            mAlreadyGo = true;
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ex) {
            mAlreadyGo = false;
        }
        
        if (!mAlreadyGo) {
            try {
                ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url2)));
            } catch (Exception e) {
                // If the web page also fails to open, the error is only printed and the method
                // returns normally.
                e.printStackTrace();
            }
        }
    }

    public static void hideSoftInput(Activity activity) {
        if (null != activity) {
            InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Needs a focused view for its window token; otherwise nothing is hidden.
            if (activity.getCurrentFocus() != null) {
                inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    /**
     * The versionCode of this package, or 0 if the package manager cannot tell.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // On NameNotFoundException it returns an empty string.
            return "";
        }
    }
    
}
