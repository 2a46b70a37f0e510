/*
 * Runs keyword searches and hands each answer to the caller's callback. query registers the shared
 * listener and stores the callback in pendingQueries. The listener pulls the entry out on
 * completion and calls deliverResult; cancel pulls it out first, so no result is reported
 * afterwards.
 */
package com.baidu.xiaozhi.service;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.http.request.Request;
import com.baidu.http.request.RequestCallback;
import com.baidu.xiaozhi.model.QAnswer;
import com.baidu.xiaozhi.request.QSearchRequest;
import com.baidu.xiaozhi.request.RequestQueueProvider;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;

/**
 * 检索请求封装
 */
public class QueryClient {
	
	private Context context = null;
	
	private RequestCallback listener = new QueryClientCallback(this);
	
	ConcurrentHashMap pendingQueries = new ConcurrentHashMap();
	
	public QueryClient(Context mContext) {
		this.context = mContext;
	}
	
	/**
	 * 发送检索请求
	 * @param callback
	 * @param keyWord
	 * @param action
	 * @return
	 */
	public Request query(QueryResultCallback callback, String keyWord, String action) {
		
		// A null callback or a null or empty keyword sends nothing and returns null.
		if (callback == null || TextUtils.isEmpty(keyWord)) {
			return null;
		}
		
		QSearchRequest request = new QSearchRequest(keyWord, action);
		request.addListener(listener);
		pendingQueries.put(request, callback);
		RequestQueueProvider.getInstance(context).getManager().addRequest(request);
		
		return request;
	}

	/**
	 * 提交检索结果
	 * @param keyWord
	 * @param result
	 * @param callback
	 * @throws JSONException
	 */
	void deliverResult(String keyWord, String result, QueryResultCallback callback) throws JSONException {
		
		QAnswer qAnswer = QAnswer.parse(result);
		// Overwrites whatever question the parsed answer carried with the keyword that was sent.
		qAnswer.question = keyWord;
		callback.onResult(0, qAnswer);
	}
    
    /**
     * 取消请求
     * @param request
     * @return
     */
    public boolean cancel(Request request) {
        
        boolean success = false;
        
        if (request != null) {

            // Locking on the request, as every listener handler does, keeps cancel from
            // interleaving with a delivery. A true result means the entry was still present, so no
            // result will be delivered later.
            synchronized (request) {

                request.removeListener(listener);
                Object listenerObject = pendingQueries.remove(request);
                if (listenerObject != null) {
                    success = true;
                }
            }
        }
        return success;
    }
	
}
