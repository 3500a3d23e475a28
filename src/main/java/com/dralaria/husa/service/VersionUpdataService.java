/*
 * Fetches the latest app version record and caches its fields locally. On each service start it
 * posts only the shared request parameters to the last-version endpoint. When the reply code is
 * "000000", it copies versionCode, downloadURL, memo and type from the data object into the
 * banner_data preferences as strings. Network failures are only logged.
 */
package com.dralaria.husa.service;

import android.app.IntentService;
import android.content.Intent;

import com.dralaria.husa.utils.HuSaHttpParams;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.PreferenceHelper;

/**
 * 最新版本信息服务,获取最新版本信息保存到本地
 *
 */
public class VersionUpdataService extends IntentService {

    private static final String TAG = "com.dralaria.husa.service.VersionUpdataService";


    /**
     * Client used for this instance's request.
     */
    private KJHttp http = new KJHttp();

    public VersionUpdataService() {
        super("com.dralaria.husa.service.VersionUpdataService");
    }

    public VersionUpdataService(String name) {
        super(name);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        HuSaHttpParams params = new HuSaHttpParams(getApplicationContext());
        // Unlike the two recommend-list services, this request uses the post overload that takes
        // an extra boolean, passed here as false.
        http.post("http://203.0.113.10/app/verison/lastversion", params, false, new HttpCallBack() {

            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                KJLoger.log(TAG, "================" + t);
                try {
                    JSONObject jsonObject = new JSONObject(t);
                    // Any reply code other than "000000" writes nothing, so the cached version
                    // fields keep their previous values.
                    if ("000000".equals(jsonObject.getString("code"))) {
                        JSONObject dataObj = jsonObject.getJSONObject("data");
                        // The four writes run in order, and a missing key throws before the later
                        // writes happen. For example, if memo is absent, version_code and
                        // download_url are already updated, while download_memo and download_type
                        // keep their old values.
                        PreferenceHelper.write(getApplicationContext(), "banner_data", "version_code", dataObj.getString("versionCode"));
                        PreferenceHelper.write(getApplicationContext(), "banner_data", "download_url", dataObj.getString("downloadURL"));
                        PreferenceHelper.write(getApplicationContext(), "banner_data", "download_memo", dataObj.getString("memo"));
                        PreferenceHelper.write(getApplicationContext(), "banner_data", "download_type", dataObj.getString("type"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                KJLoger.log(TAG, "================" + strMsg);
            }
        });
    }
}
