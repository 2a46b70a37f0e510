/*
 * Receives version-check outcomes: 0 with a VersionInfo, otherwise -1 with null.
 */
package com.baidu.xiaozhi.service;

/**
 * 结果回调
 */
public interface ResultCallback {
	
	void onResult(int errCode, Object data);
}
