/*
 * Sends the version-check request and routes its parsed result to the caller's callback. send
 * attaches the one shared listener and records the caller's callback in pendingRequests, keyed by
 * the request. The listener later removes that entry and calls parseAndDeliver on success.
 */
package com.baidu.xiaozhi.service;

import android.content.Context;

import com.baidu.http.request.Request;
import com.baidu.http.request.RequestCallback;
import com.baidu.xiaozhi.model.VersionInfo;
import com.baidu.xiaozhi.request.RequestQueueProvider;
import com.baidu.xiaozhi.request.CheckVersionRequest;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;

/**
 * 业务接口请求封装
 */
public class ApiClient {
	
	private static ApiClient instance = null;
	
	private Context context = null;
	
	private RequestCallback callback = new ApiClientCallback(this);
	
	/**
	 * Maps each request to its caller's callback. An entry exists only while the request is
	 * unanswered, and the listener uses the entry's removal to decide which event reports.
	 */
	ConcurrentHashMap pendingRequests = new ConcurrentHashMap();
	
	public ApiClient(Context mContext) {
		context = mContext;
	}

	/**
	 * 解析版本信息
	 * @param result
	 * @param callback
	 * @throws JSONException
	 */
	final void parseAndDeliver(String result, ResultCallback callback) throws JSONException {
		
		VersionInfo versionInfo = VersionInfo.parse(result);
		callback.onResult(0, versionInfo);
	}
	
	/**
	 * 客户端更新接口
	 * @param callback
	 * @return
	 */
	public Request send(ResultCallback callback) {
		
		if (callback == null) {
			return null;
		}
		
		CheckVersionRequest request = new CheckVersionRequest();
		request.addListener(this.callback);
		pendingRequests.put(request, callback);
		
		RequestQueueProvider.getInstance(context).getManager().addRequest(request);	// 执行请求

		return request;
	}
	
}
