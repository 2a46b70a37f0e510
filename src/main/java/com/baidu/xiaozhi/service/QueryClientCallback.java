/*
 * Turns search request events into one result call on the callback that QueryClient recorded.
 * Every terminal handler locks on the request, detaches itself and removes the pending entry, and
 * only a reporting handler that finds the entry calls back. Cancel and failure report -1 with an
 * otherwise empty QAnswer that carries just the searched word. Success parses the body through
 * deliverResult.
 */
package com.baidu.xiaozhi.service;

import com.baidu.http.request.Request;
import com.baidu.http.request.RequestCallback;
import com.baidu.xiaozhi.model.QAnswer;
import com.baidu.xiaozhi.request.QSearchRequest;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * 检索请求监听
 */
class QueryClientCallback implements RequestCallback {
	
	final QueryClient owner;
	
	QueryClientCallback(QueryClient client) {
		owner = client;
	}

	/*
	 * (non-Javadoc)
	 * @see com.baidu.http.request.RequestCallback#onCancel(com.baidu.http.request.Request)
	 */
	@Override
	public void onCancel(Request request) {
		
		synchronized (request) {
			
			request.removeListener(this);
			QueryResultCallback callback = (QueryResultCallback) owner.pendingQueries.remove(request);
			if (callback != null) {
				QAnswer qAnswer = new QAnswer();
				// QueryClient adds this listener only in query, where the request is always a
				// QSearchRequest, and this cast depends on that.
				qAnswer.question = ((QSearchRequest) request).getWord();
				callback.onResult(-1, qAnswer);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.baidu.http.request.RequestCallback#onData(com.baidu.http.request.Request, org.apache.http.HttpResponse, byte[])
	 */
	@Override
	public void onData(Request request, HttpResponse response, byte[] buffer) {
		
	}

	/*
	 * (non-Javadoc)
	 * @see com.baidu.http.request.RequestCallback#onFailure(com.baidu.http.request.Request, java.lang.Exception)
	 */
	@Override
	public void onFailure(Request request, Exception exception) {
		
		synchronized (request) {
			
			request.removeListener(this);
			QueryResultCallback callback = (QueryResultCallback) owner.pendingQueries.remove(request);
			if (callback != null) {
				QAnswer qAnswer = new QAnswer();
				qAnswer.question = ((QSearchRequest) request).getWord();
				callback.onResult(-1, qAnswer);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.baidu.http.request.RequestCallback#onFinish(com.baidu.http.request.Request)
	 */
	@Override
	public void onFinish(Request request) {
		
		synchronized (request) {

			request.removeListener(this);
			// Cleans up only: if this runs first, later success or failure events find no entry
			// and report nothing.
			owner.pendingQueries.remove(request);
		}
		
	}

	/*
	 * (non-Javadoc)
	 * @see com.baidu.http.request.RequestCallback#onStart(com.baidu.http.request.Request)
	 */
	@Override
	public void onStart(Request request) {
		
	}

	/*
	 * (non-Javadoc)
	 * @see com.baidu.http.request.RequestCallback#onSuccess(com.baidu.http.request.Request, org.apache.http.HttpResponse)
	 */
	@Override
	public void onSuccess(Request request, HttpResponse response) {
		
		synchronized (request) {
			
			request.removeListener(this);
			QueryResultCallback callback = (QueryResultCallback) owner.pendingQueries.remove(request);
			if (callback == null) {
				return;
			}
			try {
				// The keyword is read back from the request because the pending map holds only the
				// callback.
				owner.deliverResult(((QSearchRequest) request).getWord(), EntityUtils.toString(response.getEntity()), callback);
				
			} catch (Exception ex) {
				// Read, parse and callback exceptions all end here, answering -1 with a QAnswer
				// whose question is still set.
				ex.printStackTrace();
				QAnswer qAnswer = new QAnswer();
				qAnswer.question = ((QSearchRequest) request).getWord();
				callback.onResult(-1, qAnswer);
			}
		}
	}
	
	
}
