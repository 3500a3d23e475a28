/*
 * Stand-in for KJFrameForAndroid's HttpCallBack (org.kymjs.kjframe.http), written from this
 * app's overrides: onSuccess(String), onSuccess(byte[]), onFailure(int, String). Every method is
 * empty; KJHttp calls them on the main looper.
 * - post/jsonPost success: onSuccess(String) with the body decoded as UTF-8.
 * - download success: onSuccess(byte[]) with the bytes written to the file.
 * - failure: onFailure(HTTP status, body or message), or onFailure(-1, message) when no
 *   answer came (connection error, bad URL, file not writable).
 */
package org.kymjs.kjframe.http;

public abstract class HttpCallBack {

	public void onSuccess(String t) {
	}

	public void onSuccess(byte[] t) {
	}

	public void onFailure(int errorNo, String strMsg) {
	}
}
