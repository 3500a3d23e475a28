/*
 * Stand-in for KJFrameForAndroid's KJLoger (org.kymjs.kjframe.utils), written from this app's
 * calls: log(String tag, String msg) -> android.util.Log.d; exception(Exception) ->
 * android.util.Log.e with the stack trace.
 */
package org.kymjs.kjframe.utils;

import android.util.Log;

public final class KJLoger {

	private KJLoger() {
	}

	public static void log(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void exception(Exception e) {
		Log.e("KJLoger", String.valueOf(e), e);
	}
}
