package com.dralaria.husa.net;

import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.http.HttpParams;

/**
 * 网络请求：全应用共用一个KJHttp
 */
public class HuSaHttp {

	private static HuSaHttp instance;

	private final KJHttp mKJHttp = new KJHttp();

	private HuSaHttp() {
	}

	public static synchronized HuSaHttp getInstance() {
		if (instance == null) {
			instance = new HuSaHttp();
		}
		return instance;
	}

	public void post(String url, HttpParams params, HttpCallBack callBack) {
		mKJHttp.post(url, params, callBack);
	}

	public void post(String url, HttpParams params, boolean useCache, HttpCallBack callBack) {
		mKJHttp.post(url, params, useCache, callBack);
	}
}
