/*
 * Stand-in for AdvancedWebView (im.delight.android.webview), written from this app's calls in
 * BindingWebActivity: a WebView declared in a layout, setListener(Activity, Listener) with the
 * library's Listener callbacks, and onActivityResult. As in the library, the listener hears of the
 * page's start, finish and errors while a WebViewClient set by the app keeps getting its own
 * calls. The library's file-upload chooser is not rebuilt, so onActivityResult has nothing to
 * hand on. Web addresses (http, https) that it loads follow the husa.server setting (see
 * org.kymjs.kjframe.http.HusaServer), as the app's other requests do.
 */
package im.delight.android.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.kymjs.kjframe.http.HusaServer;

public class AdvancedWebView extends WebView {

	public interface Listener {
		void onPageStarted(String url, Bitmap favicon);

		void onPageFinished(String url);

		void onPageError(int errorCode, String description, String failingUrl);

		void onDownloadRequested(String url, String suggestedFilename, String mimeType,
				long contentLength, String contentDisposition, String userAgent);

		void onExternalPageRequest(String url);
	}

	private Listener mListener;
	private WebViewClient mCustomWebViewClient;

	public AdvancedWebView(Context context) {
		super(context);
		init();
	}

	public AdvancedWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void setListener(Activity activity, Listener listener) {
		mListener = listener;
	}

	@Override
	public void setWebViewClient(WebViewClient client) {
		mCustomWebViewClient = client;
	}

	@Override
	public void loadUrl(String url) {
		if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
			url = HusaServer.rewrite(url);
		}
		super.loadUrl(url);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}

	private void init() {
		super.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (mListener != null) {
					mListener.onPageStarted(url, favicon);
				}
				if (mCustomWebViewClient != null) {
					mCustomWebViewClient.onPageStarted(view, url, favicon);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (mListener != null) {
					mListener.onPageFinished(url);
				}
				if (mCustomWebViewClient != null) {
					mCustomWebViewClient.onPageFinished(view, url);
				}
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				if (mListener != null && request.isForMainFrame()) {
					mListener.onPageError(error.getErrorCode(), String.valueOf(error.getDescription()),
							request.getUrl().toString());
				}
				if (mCustomWebViewClient != null) {
					mCustomWebViewClient.onReceivedError(view, request, error);
				}
			}
		});
	}
}
