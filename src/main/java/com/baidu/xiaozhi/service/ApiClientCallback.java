/*
 * Turns request lifecycle events for ApiClient into a result call on the caller's callback. Each
 * terminal handler locks on the request, detaches this listener and removes the pending entry.
 * Only a reporting handler that still finds the entry calls the callback: cancel and failure send
 * (-1, null), and success goes through parseAndDeliver. onFinish only cleans up.
 */
package com.baidu.xiaozhi.service;

import com.baidu.http.request.Request;
import com.baidu.http.request.RequestCallback;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * 业务接口请求监听
 */
class ApiClientCallback implements RequestCallback {
	
	final ApiClient owner;
	
	ApiClientCallback(ApiClient mOwner) {
		owner = mOwner;
	}

	/*
	 * (non-Javadoc)
	 * @see com.baidu.http.request.RequestCallback#onCancel(com.baidu.http.request.Request)
	 */
	@Override
	public void onCancel(Request request) {
		
		synchronized (request) {
			
			request.removeListener(this);
			// A null here means another handler already took the entry or the request was never
			// recorded, so nothing is sent.
			ResultCallback callback = (ResultCallback) owner.pendingRequests.remove(request);
			if (callback != null) {
				callback.onResult(-1, null);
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
			ResultCallback callback = (ResultCallback) owner.pendingRequests.remove(request);
			if (callback != null) {
				callback.onResult(-1, null);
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
			// Removes the entry without reporting; if onFinish runs first, a later success or
			// failure finds no entry and stays silent.
			owner.pendingRequests.remove(request);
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
			ResultCallback callback = (ResultCallback) owner.pendingRequests.remove(request);
			if (callback == null) {
				return;
			}
			try {
				// Reading or parsing the body can throw, and so can the callback's own onResult(0,
				// ...). In either case the catch also delivers -1 to the same callback.
				owner.parseAndDeliver(EntityUtils.toString(response.getEntity()), callback);
				
			} catch (Exception ex) {
				
				ex.printStackTrace();
				callback.onResult(-1, null);
			}
		}
	}
}
