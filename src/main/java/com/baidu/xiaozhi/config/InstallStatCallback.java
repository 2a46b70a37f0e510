/*
 * Handles the install-report request: only success clears the pending flag in FirstBootHelper, and
 * every callback except onStart detaches this listener from the request.
 */
package com.baidu.xiaozhi.config;

import android.content.Context;

import com.baidu.http.request.Request;
import com.baidu.http.request.RequestCallback;

import org.apache.http.HttpResponse;

/**
 * 首次安装统计回调
 */
final class InstallStatCallback implements RequestCallback {
    final Context context;

    InstallStatCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onStart(Request request) {
    }

    @Override
    public void onData(Request request, HttpResponse response, byte[] data) {
        request.removeListener(this);
    }

    @Override
    public void onSuccess(Request request, HttpResponse response) {
        // Cleared only here, so a failure or cancel leaves the report pending for the next
        // sendInstallStat call.
        FirstBootHelper.setInstallStatPending(context, false);
        request.removeListener(this);
    }

    @Override
    public void onFailure(Request request, Exception e) {
        request.removeListener(this);
    }

    @Override
    public void onCancel(Request request) {
        request.removeListener(this);
    }

    @Override
    public void onFinish(Request request) {
        request.removeListener(this);
    }
}
