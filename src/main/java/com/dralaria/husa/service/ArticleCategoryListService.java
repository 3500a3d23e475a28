package com.dralaria.husa.service;

import android.app.IntentService;
import android.content.Intent;

import com.dralaria.husa.utils.HuSaHttpParams;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.PreferenceHelper;

/**
 * 文章分类列表,保存到本地
 *
 */
public class ArticleCategoryListService extends IntentService {


    private static final String TAG = "com.dralaria.husa.service.ArticleCategoryListService";

    private KJHttp http = new KJHttp();

    public ArticleCategoryListService() {
        super("com.dralaria.husa.service.ArticleCategoryListService");
    }

    public ArticleCategoryListService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        HuSaHttpParams params = new HuSaHttpParams(getApplicationContext());
        http.post("http://203.0.113.10/app/article/categorylist", params, new HttpCallBack() {

            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                KJLoger.log(TAG, "================" + t);
                try {
                    JSONTokener jsonTokener = new JSONTokener(t);
                    JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                    if ("000000".equals(jsonObject.getString("code"))) {
                        JSONObject dataObj = jsonObject.getJSONObject("data");
                        // A null list writes nothing, so the reader asks the server itself.
                        if (!dataObj.isNull("list")) {
                            PreferenceHelper.write(getApplicationContext(), "banner_data", "article_actegorey_list", dataObj.getJSONArray("list").toString());
                        }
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
