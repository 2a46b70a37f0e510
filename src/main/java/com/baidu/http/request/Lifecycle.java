/*
 * Two-call contract that ActionBroadcaster drives through startAll and stopAll.
 */
package com.baidu.http.request;

public interface Lifecycle {

    public void start();

    public void stop();

}
