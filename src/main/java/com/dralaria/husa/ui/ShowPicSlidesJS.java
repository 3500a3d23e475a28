package com.dralaria.husa.ui;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.dralaria.husa.activity.PhotoLookActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.kymjs.kjframe.utils.KJLoger;

/**
 * JavaScript与Android本地交互接口
 *
 */
public class ShowPicSlidesJS {

    private static final String TAG = "com.dralaria.husa.ui.ShowPicSlidesJS"; //Log标记

    private Context mContext;

    public ShowPicSlidesJS(Context c) {
        mContext = c;
    }

    @JavascriptInterface
    public void showPhoto(String name, int index) {
        KJLoger.log(TAG, "======" + name);
        try {
            JSONTokener jsonTokener = new JSONTokener(name);
            JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
            JSONArray dataObj = jsonObject.getJSONArray("data");
            Intent intent = new Intent(mContext, PhotoLookActivity.class);
            intent.putExtra("imageList", dataObj.toString());
            intent.putExtra("index", index);
            intent.putExtra("isCanlooper", false);
            mContext.startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
