/*
 * Stand-in for KJFrameForAndroid's HttpParams (org.kymjs.kjframe.http), written from this app's
 * calls: put(String, String), put(String, int), putJsonParams(String), getUrlParams().
 * The form params keep insertion order. As in the library (which keeps them in a
 * ConcurrentHashMap), a null key or value throws NullPointerException.
 * getJsonParams() exists for KJHttp.jsonPost.
 */
package org.kymjs.kjframe.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class HttpParams {

	private final Map<String, String> urlParams = new LinkedHashMap<String, String>();
	private String jsonParams;

	public HttpParams() {
	}

	public void put(String key, String value) {
		if (key == null || value == null) {
			throw new NullPointerException("HttpParams: null key or value for key " + key);
		}
		urlParams.put(key, value);
	}

	public void put(String key, int value) {
		put(key, String.valueOf(value));
	}

	/** The body that KJHttp.jsonPost sends. */
	public void putJsonParams(String json) {
		this.jsonParams = json;
	}

	public String getJsonParams() {
		return jsonParams;
	}

	/** The form params as "k1=v1&k2=v2", URL-encoded in UTF-8: the body KJHttp.post sends. */
	public StringBuilder getUrlParams() {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> e : urlParams.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8"));
				sb.append('=');
				sb.append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb;
	}
}
