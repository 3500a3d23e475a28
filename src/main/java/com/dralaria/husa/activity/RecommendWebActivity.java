/*
 * Shows one web page in a ProgressWebView: initData takes the "url" string extra from the
 * launching intent and initWidget loads it, so initData must run first.
 */
package com.dralaria.husa.activity;

import com.dralaria.husa.R;
import com.dralaria.husa.ui.ProgressWebView;

import org.kymjs.kjframe.ui.BindView;

public class RecommendWebActivity extends BaseActivity {
	@BindView(id = R.id.wb_recommend_web)
	private ProgressWebView webView;
	private String url;


	@Override
	public void setRootView() {
		setContentView(R.layout.activity_recommend_web);
	}

	@Override
	public void initData() {
		super.initData();
		url=getIntent().getStringExtra("url");
	}

	@Override
	public void initWidget() {
		super.initWidget();
		webView.loadUrl(url);
	}
}
