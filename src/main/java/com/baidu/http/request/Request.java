/*
 * Base for an HTTP request that a RequestTask runs. Subclasses build the HttpUriRequest and hook
 * in before and after execution, while this class keeps URL-encoded parameters, callbacks and
 * streaming settings. WorkerThread reads isStreaming and getBufferSize to decide whether, and in
 * what chunk size, the body is passed to onData. ResponseDispatcher walks getListeners to notify
 * each callback.
 */
package com.baidu.http.request;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HTTP;

public abstract class Request {

    /**
     * When true, WorkerThread reads the response body and sends each chunk to the callbacks'
     * onData before success.
     */
    protected boolean streaming = false;
    protected int bufferSize = 4096;
    protected List listeners = new CopyOnWriteArrayList();
    protected HashMap params = new HashMap();
    protected HashMap headers = new HashMap();
    protected HashMap extras = new HashMap();

	public Request() {
	}

    /**
     * RequestTask.executeRequest calls this between onPrepare and onExecute to get the request the
     * client runs.
     */
    public abstract HttpUriRequest createHttpRequest();

	public void addParam(String key, String value) {
        // Null or empty values are stored as an empty string. Other values are URL-encoded in
        // UTF-8, so "a b" becomes "a+b"; if encoding throws, the raw value is kept.
        String param = value;
        if(TextUtils.isEmpty(value))
        {
            param = "";
        }
        else
        {
            try {
                param = URLEncoder.encode(value, HTTP.UTF_8);
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // A null or empty key drops the parameter, and a repeated key replaces the earlier value.
        if(!TextUtils.isEmpty(key))
        {
            this.params.put(key, param);
        }
	}

	/**
	 * override 
	 * called before the http request is executed
	 * @param client
	 */
	public abstract void onPrepare(AbstractHttpClient client);

    /**
     * Rejects null and any callback already in the list, so each callback is notified once per
     * event.
     */
    public synchronized boolean addListener(RequestCallback listener)
    {
        if(listener == null || this.listeners.contains(listener))
        {
            return false;
        }

        return this.listeners.add(listener);
    }

	/**
	 * override
	 * called after the http request is executed
	 * @param client
	 */
	public abstract void onExecute(AbstractHttpClient client);


	public boolean hasParams() {
		return params != null && !params.isEmpty();
	}

    public synchronized boolean removeListener(RequestCallback listener)
    {
        return this.listeners.remove(listener);
    }

	public String buildQueryString() {
		String result = "";

		// With no parameters, returns an empty string without calling QueryStringUtils.
		if (!hasParams()) {
			return result;
		}

		return QueryStringUtils.build(params);
	}
    /**
     * Returns the live list, not a copy. It is copy-on-write, so iterating it while a callback
     * removes itself is safe.
     */
    public List getListeners()
    {
        return this.listeners;
    }

    public boolean isStreaming()
    {
        return this.streaming;
    }

    public int getBufferSize()
    {
        return this.bufferSize;
    }
}
