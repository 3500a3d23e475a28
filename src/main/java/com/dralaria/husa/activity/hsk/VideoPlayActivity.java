/*
 * Plays a web video in an X5 WebView, loading the address from the url Intent extra. initWidget
 * configures the web view, hands it video parameters that start playback full screen, loads the
 * page and runs a loading animation that onPageFinished hides. The back key and the title back
 * button step through web history before leaving, and the lifecycle callbacks forward resume,
 * pause and destroy to the web view.
 */
package com.dralaria.husa.activity.hsk;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import org.kymjs.kjframe.ui.BindView;

/**
 * 描述：视频播放界面
 */
public class VideoPlayActivity extends BaseActivity {
    @BindView(click = true, id = R.id.tv_title_close)
    private TextView closeTV;//关闭按钮

    @BindView(id = R.id.forum_context)
    private WebView webViewWV;//X5的WebView

    @BindView(click = true, id = R.id.iv_title_web_back)
    private ImageView backTV;//h5返回按钮

    @BindView(id = R.id.tv_title_right)
    private TextView rightTV;

    @BindView(id = R.id.rl_loading)
    private RelativeLayout loadingLL;//加载布局

    @BindView(id = R.id.iv_loading)
    private ImageView loadingIV;

    private View customView;

    @Override
    public void setRootView() {
        setContentView(R.layout.activity_video_play);
    }

    @Override
    public void initWidget() {
        super.initWidget();
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        rightTV.setVisibility(View.GONE);
        webViewWV.setDrawingCacheEnabled(true);
        //设置WebChromeClient
        webViewWV.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The page's title replaces the title bar text each time one is received.
                titleTV.setText(title);
            }
        });
        //设置WebViewClient
        webViewWV.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView webView, String s) {
                // Hides the loading layout once a page finishes, which can happen again as the
                // user navigates inside the web view.
                super.onPageFinished(webView, s);
                //隐藏加载布局
                loadingLL.setVisibility(View.GONE);
            }
        });
        WebSettings webSettings = webViewWV.getSettings();
        //支持javascript
        webSettings.setJavaScriptEnabled(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setSupportZoom(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        // Lets the page start media without a tap, so the video can begin as soon as it loads.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        Intent intent = getIntent();
        // Collects video options and passes them to the X5 extension by the method name
        // setVideoParams, before the page is loaded.
        Bundle data = new Bundle();
        data.putBoolean("standardFullScreen", false);
        // true表示标准全屏，false表示X5全屏
        data.putBoolean("supportLiteWnd", false);
        // false：关闭小窗；true：开启小窗
        data.putInt("DefaultVideoScreen", 2);
        // 1：以页面内开始播放，2：以全屏开始播放
        webViewWV.getX5WebViewExtension().invokeMiscMethod("setVideoParams", data);
        webViewWV.loadUrl(intent.getStringExtra("url"));

        //加载动画
        loadingIV.setImageResource(R.drawable.loading_anim);
        // The cast requires loading_anim to be an animation-list drawable; any other drawable type
        // throws ClassCastException here.
        AnimationDrawable loadingAD = (AnimationDrawable) loadingIV.getDrawable();
        loadingAD.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps back through the page history and only leaves the activity when there
        // is none; the method returns false for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webViewWV.canGoBack()) {
                webViewWV.goBack();
            } else {
                onBackPressed();
            }
        }
        return false;
    }

    @Override
    public void widgetClick(View v) {
        super.widgetClick(v);
        switch (v.getId()) {
            // Same history-first behaviour as the back key, while the close button below leaves at
            // once regardless of history.
            case R.id.iv_title_web_back:
                if (webViewWV.canGoBack()) {
                    webViewWV.goBack();
                } else {
                    onBackPressed();
                }
                break;
            case R.id.tv_title_close:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        webViewWV.onResume();
    }

    @Override
    protected void onPause() {
        // The web view is paused before the activity's own onPause and destroyed before its
        // onDestroy, the reverse of onResume, where it resumes after super.
        webViewWV.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        webViewWV.destroy();
        super.onDestroy();
    }

    @Override
    public void showLoadingPW() {
        mLoadingPW.showAtLocation(webViewWV, Gravity.CENTER, 0, 0);
    }

    @Override
    public void dismissLoadingPW() {
        mLoadingPW.dismiss();
    }

}
