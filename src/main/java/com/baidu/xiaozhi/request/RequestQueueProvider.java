/*
 * Holds one process-wide RequestContext, created lazily from the first Context passed in; later
 * calls return it and ignore their Context argument.
 */
package com.baidu.xiaozhi.request;

import android.content.Context;

import com.baidu.http.request.RequestContext;

public class RequestQueueProvider {

    private static RequestContext instance = null;

    public synchronized static RequestContext getInstance(Context context) {
        if (null == instance) {
            instance = new RequestContext(context);
        }
        return instance;
    }
    
}
