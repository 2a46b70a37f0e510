/*
 * Shows the about screen. onCreate sets the layout, then showVersion sets up the title bar and
 * fills the version label with the version string followed by the name from
 * AppUtils.getVersionName. The title bar's back button finishes the activity.
 */
package com.baidu.xiaozhi.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.xiaozhi.R;
import com.baidu.xiaozhi.util.AppUtils;

public class AboutActivity extends BaseActivity {

	private TextView titleText = null;
	private Button backButton = null;

	/**
	 * 显示当前版本
	 */
	public void showVersion() {
		initTitleBar();
		TextView versionText = (TextView) findViewById(R.id.version);
		versionText.setText(getString(R.string.version)
				+ AppUtils.getVersionName(getApplicationContext()));
	}

	/**
	 * 初始化标题栏
	 */
	public void initTitleBar() {
		titleText = (TextView) findViewById(R.id.textview_title_bar_text);
		titleText.setText(R.string.about_xiao_zhi);
		backButton = (Button) findViewById(R.id.button_title_bar_left);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new FinishClickListener(this));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This must come before showVersion, because findViewById finds views only in the content
		// set here.
		setContentView(R.layout.about);

		showVersion();
	}

}
