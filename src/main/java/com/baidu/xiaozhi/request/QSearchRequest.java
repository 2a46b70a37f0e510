/*
 * Builds a GET for the qsearch endpoint with the given action and word as query parameters, and
 * keeps the word so callers can read back what was searched.
 */
package com.baidu.xiaozhi.request;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

import com.baidu.xiaozhi.util.DebugLog;

public class QSearchRequest extends BaseRequest {

    private String word = "";

    public QSearchRequest(String word, String action) {
        super();
        this.word = word;
        addParam("action", action);
        addParam("word", this.word);
    }
    
    @Override
    public HttpUriRequest createHttpRequest() {
        String url = getBaseUrl() + "qsearch?" + this.buildQueryString();
        DebugLog.log("QSearchRequestAdapter", url);
        HttpGet get = new HttpGet(url);
        return get;
    }

    public String getWord() {
        return word;
    }

}
