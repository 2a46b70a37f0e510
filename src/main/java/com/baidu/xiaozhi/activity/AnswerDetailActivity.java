/*
 * Shows one answer in detail, either as a web page or as plain text under a heading. onCreate
 * reads the launch intent through readExtras. When that returns false, the activity finishes at
 * once; otherwise it calls showContent, which picks the mode from isUrlMode. The back button is
 * wired to CloseClickListener. Touch dispatch is wrapped so that an exception thrown while
 * handling a touch is printed instead of propagated.
 */
package com.baidu.xiaozhi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.xiaozhi.R;

public class AnswerDetailActivity extends BaseActivity {

	private Button backButton = null;
	private TextView titleBarText = null;
	private TextView answerTitle = null;
	WebView contentWebView = null;
    private TextView contentText = null;
    private String url = null;
    private String title = null;
    private String content = null;
    private boolean isUrlMode = false;
    ImageView loadingImage = null;
    
    /**
     * 读取传入参数
     */
    public boolean readExtras() {
        // A content extra takes priority, and with it the title extra is also required. Any url
        // extra is then ignored, so content without a title returns false even when a url is
        // present. Without content, a url extra selects web mode, and with neither extra the
        // result is false.
        Intent intent = getIntent();
        if (intent.hasExtra("content")) {
            content = intent.getStringExtra("content");
            if (intent.hasExtra("title")) {
            	title = intent.getStringExtra("title");
            	isUrlMode = false;
            	return true;
            }      
            return false;
        }
        if (intent.hasExtra("url")) {
        	url = intent.getStringExtra("url");
        	isUrlMode = true;
            return true;
        }        
        return false;
    }
	
    /**
     * 显示内容
     */
    public void showContent() {
		initTitleBar();
		// Web mode enables JavaScript and installs AnswerDetailWebViewClient before loadUrl, so
		// the client is in place for the first page load.
		if (this.isUrlMode) {
			loadingImage = (ImageView) findViewById(R.id.imgv_show_loading);
			contentWebView = (WebView) findViewById(R.id.webview_xiaozhi_answer_detail_content);
			contentWebView.getSettings().setJavaScriptEnabled(true);
			contentWebView.setWebViewClient(new AnswerDetailWebViewClient(this));
			contentWebView.loadUrl(url);		
		} else {	
			loadingImage = (ImageView) findViewById(R.id.imgv_show_loading);
			loadingImage.setVisibility(View.GONE);
			RelativeLayout textAnswerLayout = (RelativeLayout) findViewById(R.id.text_xiaozhi_answer);
			textAnswerLayout.setVisibility(View.VISIBLE);
			contentText = (TextView) findViewById(R.id.textview_xiaozhi_answer_detail_content);
			contentText.setText(content);
			answerTitle = (TextView) findViewById(R.id.textview_xiaozhi_answer_detail_title);
			// For example, a title of weather gives the about string, then "weather" in quotes,
			// then the detail-answer string.
			answerTitle.setText(getString(R.string.about) + "\"" + this.title + "\"" + getString(R.string.xz_de_detail_answer));			
		}
		
    }

    /**
     * 初始化标题栏
     */
	public void initTitleBar() {
		backButton = (Button) findViewById(R.id.button_title_bar_left);
		backButton.setVisibility(View.VISIBLE);
		titleBarText = (TextView) findViewById(R.id.textview_title_bar_text);
		backButton.setText(R.string.back);
		titleBarText.setText(R.string.detail_page);
		backButton.setOnClickListener(new CloseClickListener(this));
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		try {
			return super.dispatchTouchEvent(ev);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
		
	@Override
	public void onCreate(Bundle state) {
	    super.onCreate(state);
	    
	    setContentView(R.layout.xiaozhi_answer_detail);
	    setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
	    
	    if (!readExtras()) {
	        finish();
	    } else {
	    	showContent();
	    }
	}	
	
}
