/*
 * Receives query results and pairs each one with the oldest pending request in the chat
 * controller's queue. It looks up that request's view holder, stores the answer in it and posts it
 * to the controller's handler.
 */
package com.baidu.xiaozhi.activity;

import com.baidu.http.request.Request;
import com.baidu.xiaozhi.model.QAnswer;
import com.baidu.xiaozhi.model.ResultViewHolder;
import com.baidu.xiaozhi.service.QueryResultCallback;

//查询结果回调
class RecognitionResultListener implements QueryResultCallback {
	
	private final ChatController owner;
	
	RecognitionResultListener(ChatController qm){
		this.owner = qm;
	}

	@Override
	public void onResult(int errCode, Object results) {
		switch (errCode) {
		// Results are matched first in, first out, so the earliest queued request takes this
		// result. Removing the request from itemMap also releases its holder.
		case 0:
			// 取出最早的请求，通知界面更新对应的结果
			Request req = owner.pendingQueue.remove();
			if (req != null) {
				ResultViewHolder holder = owner.itemMap.remove(req);
				if (holder != null) {
					holder.answer = (QAnswer) results;
					owner.handler.sendMessage(owner.handler.obtainMessage(
							1, holder));
				}
			}
			break;
			
		// A failure dequeues in the same way, so the queue stays in step with replies, and it
		// posts message 2 instead of 1.
		case -1:
			Request reqE = owner.pendingQueue.remove();
			if (reqE != null) {
				ResultViewHolder holderE = owner.itemMap.remove(reqE);
				if (holderE != null) {
					holderE.answer = (QAnswer) results;
					owner.handler.sendMessage(owner.handler.obtainMessage(
							2, holderE));
				}
			}
			break;
		// Other codes leave the queue untouched.
		default:
			break;
		}
	}

}
