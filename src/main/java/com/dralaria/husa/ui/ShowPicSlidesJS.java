/*
 * Bridge between a WebView page and native code. showPhoto is callable from page JavaScript and
 * opens PhotoLookActivity with the page's image list and the tapped index. addSelectPhoto2Layout
 * is called from Java with a picker result and sends each chosen path back to the page through the
 * registered OnProgressDialog's loadJs. A callback must be set with setmOnProgressDialog before
 * results can reach the page.
 */
package com.dralaria.husa.ui;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.dralaria.husa.activity.PhotoLookActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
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

    /**
     * 页面上传图片时宿主界面的等待框, 以及回调页面的js
     */
    public interface OnProgressDialog {
        void progressDialogShow();

        void progressDialogDismiss();

        void loadJs(String url);

        void progressDialogProgress(int i);
    }

    /**
     * Null until the host registers it, and addSelectPhoto2Layout does nothing while it is null.
     */
    private OnProgressDialog mOnProgressDialog;

    public void setmOnProgressDialog(OnProgressDialog onProgressDialog) {
        mOnProgressDialog = onProgressDialog;
    }

    /**
     * 把图片选择界面选中的图片(photoUrl: {"photoUrl":[路径...]})逐张交给页面的 addSelectPhoto(路径)
     */
    public void addSelectPhoto2Layout(Intent data) {
        String photoUrl = data.getStringExtra("photoUrl");
        // A missing callback or a missing photoUrl extra ends the call without any effect.
        if (mOnProgressDialog == null || photoUrl == null) {
            return;
        }
        try {
            JSONArray photos = new JSONObject(photoUrl).getJSONArray("photoUrl");
            for (int i = 0; i < photos.length(); i++) {
                // JSONObject.quote turns each path into an escaped, quoted string literal, so
                // quotes or backslashes in a path cannot break the script. Each path gets one
                // loadJs call, in array order; for example, two paths produce two calls.
                mOnProgressDialog.loadJs("javascript:addSelectPhoto(" + JSONObject.quote(photos.getString(i)) + ")");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only methods with this annotation can be called from page script, so addSelectPhoto2Layout
     * stays Java-only.
     */
    @JavascriptInterface
    public void showPhoto(String name, int index) {
        KJLoger.log(TAG, "======" + name);
        try {
            // The argument must be a JSON object with a "data" array. That array is passed on as
            // JSON text under imageList with the index, and a malformed argument is only printed.
            JSONObject jsonObject = new JSONObject(name);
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
