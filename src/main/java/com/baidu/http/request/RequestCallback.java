package com.baidu.http.request;

import org.apache.http.HttpResponse;

/**
 * Called on the worker thread. onCancel after a timeout comes on the timer's thread instead.
 */
public interface RequestCallback {

    //<editor-fold desc="Pre Request">
    /**
     * request start
     * @param request The request that will be executed
     */
    public void onStart(Request request);

    /**
     * request failure
     * @param request The request has been failed
     */
    public void onFailure(Request request, Exception e);

    //</editor-fold>

    //<editor-fold desc="Request">
    /**
     * request succeed
     * @param request The request has been executed successfully
     */
    public void onSuccess(Request request,HttpResponse response);

    /**
     * data holds the bytes of one read from the response body.
     */
    public void  onData(Request request, HttpResponse response, byte[] data);

    /**
     * request finish
     * @param request The request has finished
     */
    public void onFinish(Request request);

    /**
     * request cancel
     * @param request The request has been cancelled
     */
    public void onCancel(Request request);
    //</editor-fold>

}
