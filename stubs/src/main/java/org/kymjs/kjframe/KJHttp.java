/*
 * Stand-in for KJFrameForAndroid's KJHttp (org.kymjs.kjframe), written from this app's calls:
 * post(url, params, cb), post(url, params, useCache, cb), jsonPost(url, params, cb),
 * jsonPost(url, params, useCache, cb), download(filePath, url, cb), cancelAll().
 * Real HTTP with HttpURLConnection on a small background thread pool; the callback runs on the
 * main looper. Every URL first goes through HusaServer.rewrite (the husa.server setting).
 * - post: POST of params.getUrlParams() as application/x-www-form-urlencoded (UTF-8).
 * - jsonPost: POST of params.getJsonParams() as application/json (UTF-8); an empty body when
 *   putJsonParams was not called. The form params are not sent.
 * - download: GET; the body is written to filePath, then onSuccess(byte[]).
 * - useCache is accepted and ignored: every call goes to the server.
 * - cancelAll(): requests of this instance still running deliver no callback.
 * The params are read when the call is made, on the caller's thread.
 */
package org.kymjs.kjframe;

import android.os.Handler;
import android.os.Looper;

import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.http.HttpParams;
import org.kymjs.kjframe.http.HusaServer;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class KJHttp {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final String FORM = "application/x-www-form-urlencoded; charset=UTF-8";
	private static final String JSON = "application/json; charset=UTF-8";

	/** Shared by every KJHttp and by KJBitmap. */
	static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4, new ThreadFactory() {
		private final AtomicInteger count = new AtomicInteger();

		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "KJHttp-" + count.incrementAndGet());
			t.setDaemon(true);
			return t;
		}
	});

	private final List<Call> calls = new ArrayList<Call>();

	public KJHttp() {
	}

	public void post(String url, HttpParams params, HttpCallBack callback) {
		post(url, params, true, callback);
	}

	public void post(String url, HttpParams params, boolean useCache, HttpCallBack callback) {
		byte[] body = params == null ? new byte[0]
				: params.getUrlParams().toString().getBytes(UTF8);
		request("POST", url, FORM, body, null, callback);
	}

	public void jsonPost(String url, HttpParams params, HttpCallBack callback) {
		jsonPost(url, params, true, callback);
	}

	public void jsonPost(String url, HttpParams params, boolean useCache, HttpCallBack callback) {
		String json = params == null ? null : params.getJsonParams();
		byte[] body = json == null ? new byte[0] : json.getBytes(UTF8);
		request("POST", url, JSON, body, null, callback);
	}

	public void download(String storeFilePath, String url, HttpCallBack callback) {
		request("GET", url, null, null, storeFilePath, callback);
	}

	public void cancelAll() {
		synchronized (calls) {
			for (Call call : calls) {
				call.cancelled = true;
				if (call.future != null) {
					call.future.cancel(true);
				}
			}
			calls.clear();
		}
	}

	private static final class Call {
		volatile boolean cancelled;
		Future<?> future;
	}

	/** Status code and body of one exchange. */
	static final class Response {
		final int code;
		final byte[] body;

		Response(int code, byte[] body) {
			this.code = code;
			this.body = body;
		}

		boolean ok() {
			return code >= 200 && code < 300;
		}
	}

	private void request(final String method, final String url, final String contentType,
			final byte[] body, final String filePath, final HttpCallBack callback) {
		final Call call = new Call();
		synchronized (calls) {
			calls.add(call);
			call.future = EXECUTOR.submit(new Runnable() {
				@Override
				public void run() {
					int code = -1;
					byte[] data = null;
					String error = null;
					try {
						Response r = execute(method, url, contentType, body);
						code = r.code;
						data = r.body;
						if (!r.ok()) {
							error = data != null && data.length > 0 ? new String(data, UTF8)
									: "HTTP " + code;
						} else if (filePath != null) {
							OutputStream out = new FileOutputStream(filePath);
							try {
								out.write(data);
							} finally {
								out.close();
							}
						}
					} catch (Exception e) {
						code = -1;
						error = String.valueOf(e);
					}
					deliver(call, callback, code, data, error, filePath != null);
				}
			});
		}
	}

	private void deliver(final Call call, final HttpCallBack callback, final int code,
			final byte[] data, final String error, final boolean isDownload) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				synchronized (calls) {
					calls.remove(call);
				}
				if (call.cancelled || callback == null) {
					return;
				}
				if (error != null) {
					callback.onFailure(code, error);
				} else if (isDownload) {
					callback.onSuccess(data);
				} else {
					callback.onSuccess(new String(data, UTF8));
				}
			}
		});
	}

	/** One blocking exchange with the (rewritten) url; body null means no request body. */
	static Response execute(String method, String url, String contentType, byte[] body)
			throws IOException {
		String target = HusaServer.rewrite(url);
		if (target == null) {
			throw new IOException("no url");
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
		try {
			conn.setRequestMethod(method);
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setInstanceFollowRedirects(false);
			conn.setUseCaches(false);
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType);
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				try {
					out.write(body);
				} finally {
					out.close();
				}
			}
			int code = conn.getResponseCode();
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			return new Response(code, readAll(in));
		} finally {
			conn.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		if (in == null) {
			return new byte[0];
		}
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			int n;
			while ((n = in.read(b)) != -1) {
				buf.write(b, 0, n);
			}
			return buf.toByteArray();
		} finally {
			in.close();
		}
	}
}
