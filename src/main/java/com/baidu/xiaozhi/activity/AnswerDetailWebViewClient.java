/*
 * Swaps the detail screen's loading image for the web view once a page finishes loading, and keeps
 * link navigation inside the same web view.
 */
package com.baidu.xiaozhi.activity;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class AnswerDetailWebViewClient extends WebViewClient {
	private final AnswerDetailActivity activity;
	AnswerDetailWebViewClient(AnswerDetailActivity act){
		activity = act;
	}
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		activity.loadingImage.setVisibility(View.GONE);
		activity.contentWebView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Loads the clicked URL in this same view, so links do not leave the detail screen.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return false;
	}
}
