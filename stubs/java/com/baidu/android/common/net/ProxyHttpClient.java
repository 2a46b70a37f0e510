/*
 * Stand-in for ProxyHttpClient of the maker's common Android library, which this project does not
 * ship: an Apache DefaultHttpClient that close() shuts down.
 */
package com.baidu.android.common.net;

import android.content.Context;

import org.apache.http.impl.client.DefaultHttpClient;

public class ProxyHttpClient extends DefaultHttpClient {

    public ProxyHttpClient(Context context, ConnectManager connectManager) {
        super();
    }

    public void close() {
        getConnectionManager().shutdown();
    }
}
