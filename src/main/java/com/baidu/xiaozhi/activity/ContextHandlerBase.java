/*
 * Base for helpers that need both a context and a handler; it stores the two for subclasses to
 * use.
 */
package com.baidu.xiaozhi.activity;

import android.content.Context;
import android.os.Handler;

public class ContextHandlerBase {
	protected Context context = null;
	protected Handler handler = null;
	
	protected ContextHandlerBase(Context context, Handler handler) {
		super();
		this.context = context;
		this.handler = handler;
	}
}
