/*
 * Builds a GET for the start endpoint. The action parameter is optional and reaches the URL only
 * if setAction is called before createHttpRequest builds the query string.
 */
package com.baidu.xiaozhi.request;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

import com.baidu.xiaozhi.util.DebugLog;

public class StatRequest extends BaseRequest {

    public StatRequest() {
        super();
    }
    
    @Override
    public HttpUriRequest createHttpRequest() {
        String url = getBaseUrl() + "start?";
        url += this.buildQueryString();
        DebugLog.log("StatRequestAdapter", url);
        HttpGet get = new HttpGet(url);
        return get;
    }

    public void setAction(String action) {
        addParam("action", action);
    }

}
