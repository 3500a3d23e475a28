/* Stand-in for Tencent X5's WebViewClient (com.tencent.smtt.sdk), written from this app's calls
 * (VideoPlayActivity overrides onPageFinished); the WebView stand-in calls it. */
package com.tencent.smtt.sdk;

public class WebViewClient {

    public void onPageFinished(WebView view, String url) {
    }
}
