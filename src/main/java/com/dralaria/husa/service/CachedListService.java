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
 * 服务器列表(推荐栏目、分类),保存到本地: 同 YHRecommendService, 把 data.list 写进 banner_data 的 key.
 * columnId 为 null 时不带栏目参数.
 */
public abstract class CachedListService extends IntentService {

    private final String TAG;
    private final String url;
    private final String columnId;
    private final boolean hasEntityInfo;
    private final String key;

    private KJHttp http = new KJHttp();

    protected CachedListService(String name, String url, String columnId, boolean hasEntityInfo, String key) {
        super(name);
        this.TAG = name;
        this.url = url;
        this.columnId = columnId;
        this.hasEntityInfo = hasEntityInfo;
        this.key = key;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        HuSaHttpParams params = new HuSaHttpParams(getApplicationContext());
        if (columnId != null) {
            params.put("columnId", columnId);
            params.put("hasEntityInfo", String.valueOf(hasEntityInfo));
        }
        http.post(url, params, new HttpCallBack() {

            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                KJLoger.log(TAG, "================" + t);
                try {
                    JSONObject jsonObject = new JSONObject(t);
                    if ("000000".equals(jsonObject.getString("code"))) {
                        JSONObject dataObj = jsonObject.getJSONObject("data");
                        PreferenceHelper.write(getApplicationContext(), "banner_data", key, dataObj.getJSONArray("list").toString());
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
