/*
 * Marker type with no methods; RequestConfig's listener list accepts implementers such as
 * RequestManager.
 */
package com.baidu.http.request;

public interface Listener {

}
