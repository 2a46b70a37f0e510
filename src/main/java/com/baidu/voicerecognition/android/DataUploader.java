package com.baidu.voicerecognition.android;

import android.os.Handler;

/**
 * Base of the uploaders: takes the engine's audio and reports network statuses to the client's
 * handler, with itself as the message's obj.
 */
public abstract class DataUploader {

    private Handler handler;

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    protected void notifyNetworkStatus(int status) {
        if (handler != null) {
            handler.obtainMessage(status, this).sendToTarget();
        }
    }

    public abstract ResultHolder getResult();

    public abstract void onReceiveData(byte[] data, boolean startAsNewPackage, boolean isLastPackage);

    public abstract void stop();
}
