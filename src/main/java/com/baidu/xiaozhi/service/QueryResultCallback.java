/*
 * Receives search outcomes: 0 with a parsed QAnswer, or -1 with only the question set.
 */
package com.baidu.xiaozhi.service;

/**
 * 检索结果回调
 */
public interface QueryResultCallback {
	
	void onResult(int errCode, Object data);
	
}
