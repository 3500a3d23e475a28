/* Stand-in for Tencent X5's WebChromeClient (com.tencent.smtt.sdk), written from this app's
 * calls (VideoPlayActivity overrides onReceivedTitle); the WebView stand-in calls it. */
package com.tencent.smtt.sdk;

public class WebChromeClient {

    public void onReceivedTitle(WebView view, String title) {
    }
}
