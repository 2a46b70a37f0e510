/*
 * Common base for GET requests against ApiUrls.baseUrl. The constructor records terminal and app
 * version parameters, and buildQueryString puts them ahead of whatever subclasses add through the
 * inherited addParam. onPrepare and onExecute are empty hooks.
 */
package com.baidu.xiaozhi.request;

import android.text.TextUtils;

import com.baidu.http.request.QueryStringUtils;
import com.baidu.http.request.Request;
import com.baidu.xiaozhi.ApiUrls;
import com.baidu.xiaozhi.UrlCache;

import java.util.HashMap;

import org.apache.http.impl.client.AbstractHttpClient;

public abstract class BaseRequest extends Request {

    protected HashMap baseParams = new HashMap();

    public BaseRequest() {
        // UrlCache values are read when each request is constructed, so later changes reach only
        // new requests.
        addBaseParam("terminal", "android_" + UrlCache.terminalVersion);
        addBaseParam("app_version", "xiaozhi_" + UrlCache.appVersion);
    }

    private void addBaseParam(String key, String value) {
        // A missing version is sent as an empty value rather than dropped; only an empty key is
        // skipped.
        if (TextUtils.isEmpty(value)) {
            value = "";
        }
        if (!TextUtils.isEmpty(key)) {
            baseParams.put(key, value);
        }
    }

    @Override
    public void onExecute(AbstractHttpClient httpclient) {

    }

    @Override
    public void onPrepare(AbstractHttpClient httpclient) {

    }

    @Override
    public String buildQueryString() {
        String rs1 = super.buildQueryString();
        String rs2 = QueryStringUtils.build(baseParams);
        // Base parameters come first, joined to the parent's string by '&'; if super returns an
        // empty string the result ends in a trailing '&'.
        return rs2 + "&" + rs1;
    }

    public String getBaseUrl() {
        return ApiUrls.baseUrl;
    }

}
