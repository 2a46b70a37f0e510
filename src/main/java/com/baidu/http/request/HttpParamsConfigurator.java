package com.baidu.http.request;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.ProxyInfo;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.params.HttpParams;

/**
 * Sets the connection parameters that depend on the device's network.
 */
class HttpParamsConfigurator {

    /**
     * Routes through the proxy that the active network names; without one the params stay as
     * they are.
     */
    static void configure(Context context, HttpParams params)
    {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        ProxyInfo proxy = manager == null ? null : manager.getDefaultProxy();
        if (proxy != null && proxy.getHost() != null && proxy.getPort() > 0)
        {
            params.setParameter(ConnRoutePNames.DEFAULT_PROXY,
                    new HttpHost(proxy.getHost(), proxy.getPort()));
        }
    }

}
