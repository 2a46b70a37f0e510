/*
 * Splash screen: onCreate hides the title, sets the index layout, creates the RequestQueueProvider
 * instance and starts InitThread. navHandler is an IndexHandler bound to this activity. goToMain
 * opens XiaoZhiActivity and finishes this one. Every key press, including back, is swallowed while
 * this screen is up.
 */
package com.baidu.xiaozhi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;

import com.baidu.xiaozhi.R;
import com.baidu.xiaozhi.request.RequestQueueProvider;

/**
 * Start screen that leads to the main view of xiaozhi
 * 
 */
public class IndexActivity extends BaseActivity {
    Handler navHandler = new IndexHandler(this);

    /**
     * Go to the main page
     */
    final void goToMain() {
        Intent mainIntent = new Intent(this, XiaoZhiActivity.class);
        startActivity(mainIntent);
        finish();
        // Applied after finish so the hold and index_out animations replace the default
        // transition.
        this.overridePendingTransition(R.anim.hold, R.anim.index_out);
    }

    private void initData() {
        // Called only for its side effect of creating the shared instance with this context.
        RequestQueueProvider.getInstance(this);
    }

    private void startLoadingThread() {
        InitThread thread = new InitThread(this);
        thread.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.index);
        initData();
        startLoadingThread();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallow all key events
        return true;
    }

}
