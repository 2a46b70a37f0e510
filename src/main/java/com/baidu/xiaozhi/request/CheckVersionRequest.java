/*
 * Builds a GET for the checkversion endpoint, carrying the fixed app parameter plus the terminal
 * and version parameters from BaseRequest.
 */
package com.baidu.xiaozhi.request;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

import com.baidu.xiaozhi.util.DebugLog;

public class CheckVersionRequest extends BaseRequest {

    public CheckVersionRequest() {
        super();
        addParam("app", "android_xiaozhi");
    }
    
    @Override
    public HttpUriRequest createHttpRequest() {
        String url = getBaseUrl() + "checkversion?" + this.buildQueryString();
        DebugLog.log("CheckVersionRequestAdapter", url);
        HttpGet get = new HttpGet(url);
        return get;
    }

}
