/*
 * Arms a one-shot Timer at construction that runs TimeoutTask after the connect timeout, 30000 ms
 * by default. cancel discards the timer and ends its thread.
 */
package com.baidu.http.request;

import java.util.Timer;

class TimeoutWatchdog {

    final RequestTask task;
    private Timer timer;
    private RequestConfig config;

    public TimeoutWatchdog(RequestTask task, RequestConfig config)
    {
        this.task = task;
        this.config = config;
        this.timer = new Timer();
        this.timer.schedule(new TimeoutTask(this), this.config.getConnectTimeout());
    }

    public void cancel()
    {
        this.timer.cancel();
    }

}
