/*
 * Shows the topic live screen: a progress web view loads a page bundled in the app's assets, under
 * the live title, with the right title button hidden.
 */
package com.dralaria.husa.activity.hsk;

import android.view.View;
import android.webkit.WebViewClient;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.ui.ProgressWebView;

import org.kymjs.kjframe.ui.BindView;

/**
 * @ClassName: TopicLiveDetailActivity 话题直播详情 */

public class TopicLiveDetailActivity extends BaseActivity {
	//直播网页
	@BindView(id = R.id.wv_topic_live_detail_live)
	private ProgressWebView webViewWV;

	@Override
	public void setRootView() {
		setContentView(R.layout.activity_topic_live_detail);
	}

	@Override
	public void initWidget() {
		super.initWidget();

		// A plain WebViewClient keeps navigation inside this WebView instead of handing links to
		// an external browser.
		webViewWV.setWebViewClient(new WebViewClient());
		webViewWV.loadUrl("file:///android_asset/lv.html");
		
		titleTV.setText(getString(R.string.str_topic_live));
		rightTV.setVisibility(View.GONE);
	}

}
