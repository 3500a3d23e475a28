/*
 * Fetches the recommendation list for the home column identified by Global.RECOMMEND_HOME_YH_ID
 * and caches it locally. The request and parsing follow the thread banner service, but the result
 * goes under the home_yh key. That key sits in the same banner_data preference file, so the two
 * lists sit side by side without overwriting each other. Failures are only logged.
 */
package com.dralaria.husa.service;

import android.app.IntentService;
import android.content.Intent;

import com.dralaria.husa.Global;
import com.dralaria.husa.utils.HuSaHttpParams;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.PreferenceHelper;

/**
 * 服务器推荐信息,保存到本地
 *
 */
public class YHRecommendService extends IntentService {


    private static final String TAG = "com.dralaria.husa.service.YHRecommendService";

    /**
     * One client per service instance, used by each onHandleIntent call.
     */
    private KJHttp http = new KJHttp();

    public YHRecommendService() {
        super("com.dralaria.husa.service.YHRecommendService");
    }

    public YHRecommendService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        HuSaHttpParams params = new HuSaHttpParams(getApplicationContext());
        params.put("columnId", Global.RECOMMEND_HOME_YH_ID);
        params.put("hasEntityInfo", "false");
        http.post("http://203.0.113.10/app/recommend/list", params, new HttpCallBack() {

            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                KJLoger.log(TAG, "================" + t);
                try {
                    JSONObject jsonObject = new JSONObject(t);
                    // Only a "000000" code updates the cache. A JSONException from a missing code,
                    // data or list key is printed, and the stored value stays as it was.
                    if ("000000".equals(jsonObject.getString("code"))) {
                        JSONObject dataObj = jsonObject.getJSONObject("data");
                        // Stored as the array's JSON text, so a reader must parse it back with
                        // JSONArray.
                        PreferenceHelper.write(getApplicationContext(), "banner_data", "home_yh", dataObj.getJSONArray("list").toString());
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
