/*
 * Binds an Android Context to one RequestConfig and one RequestManager. The config is created
 * before the manager because the manager's constructor registers itself with that config.
 */
package com.baidu.http.request;

import android.content.Context;

public class RequestContext {

    protected RequestManager manager = null;
    protected RequestConfig config = null;
    protected Context context = null;

	public RequestContext(Context androidContext) {
        if (androidContext == null) {
            throw new IllegalArgumentException("context cannot be null");
        }

        this.context = androidContext;
		this.config = new RequestConfig();
		this.manager = new RequestManager(this);
	}

    public RequestManager getManager()
    {
        return manager;
    }

	public RequestConfig getConfig() {
		return config;
	}

    public Context getAndroidContext()
    {
        return context;
    }
}
