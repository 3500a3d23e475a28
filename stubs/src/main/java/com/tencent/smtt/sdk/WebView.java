/* Stand-in for Tencent X5's WebView (com.tencent.smtt.sdk), written from this app's calls
 * (VideoPlayActivity): from layouts; setWebChromeClient, setWebViewClient, getSettings,
 * getX5WebViewExtension().invokeMiscMethod, loadUrl, canGoBack, goBack, onResume, onPause,
 * destroy. As X5's view, a FrameLayout around the page view; here the page view is the system
 * android.webkit.WebView, and the X5 clients are called from its clients. loadUrl goes through
 * HusaServer.rewrite (the husa.server setting), as the other stand-ins' requests do. */
package com.tencent.smtt.sdk;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tencent.smtt.export.external.extension.interfaces.IX5WebViewExtension;

import org.kymjs.kjframe.http.HusaServer;

public class WebView extends FrameLayout {

    private final android.webkit.WebView mWebView;
    private final WebSettings mSettings;

    public WebView(Context context) {
        this(context, null);
    }

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mWebView = new android.webkit.WebView(context);
        mSettings = new WebSettings(mWebView.getSettings());
        addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setWebChromeClient(final WebChromeClient client) {
        mWebView.setWebChromeClient(client == null ? null : new android.webkit.WebChromeClient() {
            @Override
            public void onReceivedTitle(android.webkit.WebView view, String title) {
                client.onReceivedTitle(WebView.this, title);
            }
        });
    }

    public void setWebViewClient(final WebViewClient client) {
        mWebView.setWebViewClient(client == null ? null : new android.webkit.WebViewClient() {
            @Override
            public void onPageFinished(android.webkit.WebView view, String url) {
                client.onPageFinished(WebView.this, url);
            }
        });
    }

    public WebSettings getSettings() {
        return mSettings;
    }

    /** X5's extra settings; the system view has none of them, so they are taken and not used. */
    public IX5WebViewExtension getX5WebViewExtension() {
        return new IX5WebViewExtension() {
            @Override
            public Object invokeMiscMethod(String method, Bundle bundle) {
                return null;
            }
        };
    }

    public void loadUrl(String url) {
        mWebView.loadUrl(HusaServer.rewrite(url));
    }

    public boolean canGoBack() {
        return mWebView.canGoBack();
    }

    public void goBack() {
        mWebView.goBack();
    }

    public void onResume() {
        mWebView.onResume();
    }

    public void onPause() {
        mWebView.onPause();
    }

    public void destroy() {
        mWebView.destroy();
    }
}
