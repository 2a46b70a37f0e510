package com.baidu.http.request;

import org.apache.http.HttpVersion;
import org.apache.http.protocol.HTTP;

/**
 * Per-context HTTP settings with fixed defaults. No setters exist here, so every request of a
 * RequestContext uses these values.
 */
public class RequestConfig {

    private HttpVersion version = HttpVersion.HTTP_1_1;
    private String charset = HTTP.UTF_8;
    /**
     * The cap on concurrently active tasks; zero or less means no cap.
     */
    private int maxActiveTasks = 0;
    private boolean expectContinue = false;
    /**
     * Milliseconds. TimeoutWatchdog also uses it as the delay before cancelling a request.
     */
    private int connectTimeout = 30000;
    private int socketTimeout = 30000;

    private ListenerList listeners = new ListenerList(this);

    public RequestConfig()
    {

    }
    //<editor-fold desc="Request Callback">
    /**
     * get http version
     */
    public HttpVersion getVersion()
    {
        return this.version;
    }

    /**
     * add callback
     *
     * @param listener request callback
     * @return true: success false: failure
     */
    public boolean addListener(Listener listener)
    {
        return this.listeners.add(listener);
    }
    //</editor-fold>

    public String getCharset()
    {
        return charset;
    }

    public boolean isExpectContinue()
    {
        return expectContinue;
    }

    /**
     * get time out of connecting
     */
    public int getConnectTimeout()
    {
        return connectTimeout;
    }

    public int getSocketTimeout()
    {
        return socketTimeout;
    }

    public int getMaxActiveTasks()
    {
        return maxActiveTasks;
    }

}
