/*
 * Part of the stand-in for KJFrameForAndroid (org.kymjs.kjframe); not a class of that library.
 * The setting "husa.server": when the system property husa.server (e.g. http://127.0.0.1:8090)
 * is set and not empty, rewrite(url) puts it in place of the scheme, host and port of url and
 * keeps the path, query and fragment. KJHttp (post, jsonPost, download) and KJBitmap send every
 * request through it; other stand-ins (the Qiniu upload) call it too.
 */
package org.kymjs.kjframe.http;

public final class HusaServer {

	private HusaServer() {
	}

	/**
	 * Returns url with scheme+host+port replaced by the husa.server property, or url unchanged
	 * when the property is unset/empty, url is null, or url has no "scheme://" part.
	 */
	public static String rewrite(String url) {
		String server = System.getProperty("husa.server");
		if (url == null || server == null || server.trim().length() == 0) {
			return url;
		}
		String u = url.trim();
		int schemeEnd = u.indexOf("://");
		if (schemeEnd < 0) {
			return url;
		}
		int start = schemeEnd + 3;
		int end = u.length();
		for (int i = start; i < u.length(); i++) {
			char c = u.charAt(i);
			if (c == '/' || c == '?' || c == '#') {
				end = i;
				break;
			}
		}
		String base = server.trim();
		while (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		return base + u.substring(end);
	}
}
