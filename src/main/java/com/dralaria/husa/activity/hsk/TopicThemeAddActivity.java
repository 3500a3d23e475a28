/*
 * Lets the user write a post with a title, body and described photos, then publishes it. On start
 * it fetches an upload token, and publishing is refused until that token has arrived. Photos
 * chosen in PhotoSelectActivity come back as JSON paths and are rebuilt as rows holding a
 * ViewHolder tag. On publish, each row's path and description go into photoUrlList. doUploadPhoto
 * then uploads them one at a time, moving each returned key into photoUrlList2service, and
 * sendThread posts the text with those keys as image entries.
 */
package com.dralaria.husa.activity.hsk;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.utils.HuSaUtils;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.http.HttpParams;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.PreferenceHelper;

import zhy.imageloader.PhotoSelectActivity;

/**
 * 话说帖发布界面
 */
public class TopicThemeAddActivity extends BaseActivity {

    private String TAG = "com.dralaria.husa.activity.hsk.TopicThemeAddActivity";

    /**
     * Empty until requestQiniuToken succeeds; submitTopic rejects every publish while it is empty.
     */
    private String UP_TOKEN = "";

    @BindView(id = R.id.et_topic_theme_add_title, click = false)
    private EditText themeTitleET;
    @BindView(id = R.id.et_topic_theme_add_content, click = false)
    private EditText themeContentET;
    @BindView(id = R.id.iv_topic_theme_add_photo, click = true)
    private ImageView addPhotoIV;
    @BindView(id = R.id.ll_topic_theme_photo, click = false)
    private LinearLayout photoListLL;

    private String topicId;
    private String token, uid;

    /**
     * Pending uploads, mapping a local path to its description. Because it is keyed by path, the
     * same path selected twice keeps a single entry. Entries are removed as each upload succeeds.
     */
    private HashMap<String, String> photoUrlList = new HashMap<String, String>();
    // 上传到服务的图片列表
    private HashMap<String, String> photoUrlList2service = new HashMap<String, String>();

    /**
     * Shown from the publish click until the upload and post chain stops.
     */
    private AlertDialog mProgressDialog;

    @Override
    public void setRootView() {
        setContentView(R.layout.activity_topic_theme_add);
    }

    @Override
    public void initWidget() {
        super.initWidget();
        addPhotoIV = (ImageView) findViewById(R.id.iv_topic_theme_add_photo);
        addPhotoIV.setOnClickListener(this);
        initProgressDialog();
        titleTV.setText("编辑帖子");
        rightTV.setText("发布");
    }

    @Override
    public void widgetClick(View v) {
        super.widgetClick(v);
        switch (v.getId()) {
        case R.id.tv_title_right:
            // The dialog is shown before submitTopic, and the branches below dismiss it wherever
            // they stop or fail.
            mProgressDialog.show();
            submitTopic();
            break;
        case R.id.iv_topic_theme_add_photo:
            showPhotoSelect();
            break;
        default:
            break;
        }
    }

    private void submitTopic() {
        if (TextUtils.isEmpty(UP_TOKEN)) {
            showToast("服务器正忙,请稍后...");
            mProgressDialog.dismiss();
        } else {

            boolean isSubmit = checkData();
            if (isSubmit) {
                // Rows are read at submit time, so descriptions typed after selection are
                // included.
                int count = photoListLL.getChildCount();

                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        View view = photoListLL.getChildAt(i);
                        // Only children whose runtime class is exactly LinearLayout are treated as
                        // photo rows, and each must carry the ViewHolder tag set in
                        // addSelectPhoto2Layout.
                        if (view.getClass().getSimpleName()
                                .equals("LinearLayout")) {
                            KJLoger.log(TAG, "=======" + view.toString());
                            ViewHolder viewHolder = (ViewHolder) view.getTag();
                            photoUrlList
                                    .put(viewHolder.photoUrl,
                                            viewHolder.descET.getText() == null ? ""
                                                    : viewHolder.descET
                                                            .getText()
                                                            .toString());
                        }
                    }
                    doUploadPhoto();
                } else {
                    sendThread();
                }

            } else {
                mProgressDialog.dismiss();
            }

        }
    }

    /**
     * 上传图片到七牛，并获得上传后服务器返回的图片路径。
     */
    private void doUploadPhoto() {
        // A fresh iterator takes any one remaining path. Success removes that path and recurses,
        // so uploads run one at a time until the map is empty, and only then is the post sent.
        // With three photos, three uploads and removals run, and the fourth call finds none and
        // calls sendThread.
        Set<String> photoUrls = photoUrlList.keySet();
        Iterator<String> iterator = photoUrls.iterator();
        // 判断上传列表里是否还有图片
        if (iterator.hasNext()) {
            final String url = iterator.next();
            final String desc = photoUrlList.get(url);
            // 上传到七牛
            Bitmap bitmap = HuSaUtils.getInstance(this).getimage(url);
            HuSaUtils
                    .getInstance(this)
                    .upByte2qiniu(bitmap, UP_TOKEN,
                            new UpCompletionHandler() {
                                @Override
                                public void complete(String key,
                                        ResponseInfo info, JSONObject response) {

                                    if (info.isOK()) {
                                        KJLoger.log(TAG,
                                                "=========" + response);
                                        // 上传成功后并在上传列表中删除
                                        photoUrlList.remove(url);
                                        // 加入到提交给服务器的图片列表
                                        photoUrlList2service.put(key, desc);
                                        KJLoger.log(TAG, "=========" + key
                                                + "====" + desc);
                                        doUploadPhoto();
                                    } else {
                                        // Keys uploaded so far are dropped while unsent paths stay
                                        // in photoUrlList. A later submit re-reads every row, so
                                        // all photos are uploaded again.
                                        photoUrlList2service.clear();
                                        mProgressDialog.dismiss();
                                        showToast(getString(R.string.str_net_erro));
                                    }
                                }
                            });
        } else {
            sendThread();
        }

    }

    /**
     * 向服务器发布帖子
     */
    private void sendThread() {
        try {
            // The body carries the topic id, the saved login values, the app version and the
            // entered text.
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("topicId", topicId);
            jsonObject.put("uid", uid);
            jsonObject.put("token", token);
            jsonObject.put("av", HuSaUtils.getInstance(this)
                    .getVersion());

            jsonObject.put("name", themeTitleET.getText().toString());
            jsonObject.put("content", themeContentET.getText().toString());

            JSONArray jsonArray = new JSONArray();
            KJLoger.log(TAG, "=======" + photoUrlList2service.size());
            for (Map.Entry<String, String> entry : photoUrlList2service
                    .entrySet()) {
                JSONObject item = new JSONObject();
                item.put("memo", entry.getValue());
                // Each uploaded key is prefixed with a fixed image host to form src, and its
                // description becomes memo.
                item.put("src", "http://image.example/"
                        + entry.getKey());
                jsonArray.put(item);
            }

            // With no images the array becomes null, and JSONObject.put with null removes the key,
            // so the body has no imgs field.
            if (jsonArray.length() <= 0) {
                jsonArray = null;
            }

            jsonObject.put("imgs", jsonArray);

            HttpParams params = new HttpParams();
            params.putJsonParams(jsonObject.toString());
            http.jsonPost("http://203.0.113.10/app/thread/add", params, false,
                    new HttpCallBack() {

                        @Override
                        public void onSuccess(String t) {
                            // The dialog is dismissed before parsing, so a malformed reply still
                            // releases it.
                            mProgressDialog.dismiss();
                            super.onSuccess(t);
                            try {
                                JSONObject resqJson = new JSONObject(t);
                                if ("000000".equals(resqJson
                                        .getString("code"))) {
                                    // The screen is left only on the success code; the server's
                                    // msg is shown either way, and the uploaded list is cleared so
                                    // a resubmit starts empty.
                                    onBackPressed();
                                }
                                showToast(resqJson.getString("msg"));
                                photoUrlList2service.clear();
                                KJLoger.log(TAG, "=======" + t);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                photoUrlList2service.clear();
                            }
                        }

                        @Override
                        public void onFailure(int errorNo, String strMsg) {
                            super.onFailure(errorNo, strMsg);
                            mProgressDialog.dismiss();
                            photoUrlList2service.clear();
                        }
                    });

        } catch (JSONException e) {
            e.printStackTrace();
            photoUrlList2service.clear();
            mProgressDialog.dismiss();
        }
    }

    /**
     * @方法描述：检测编写的数据是否符合要求
     * @return
     */
    private boolean checkData() {
        // The title is checked before the content, so only the first missing field is reported.
        boolean isValid = false;
        String content = themeContentET.getText().toString(), title = themeTitleET
                .getText().toString();

        if (TextUtils.isEmpty(title)) {
            showToast("标题不能为空！");
        } else if (TextUtils.isEmpty(content)) {
            showToast("帖子内容不能为空！");
        } else {
            isValid = true;
        }

        return isValid;
    }

    /**
     * @方法描述：初始操作时的提示框
     */
    private void initProgressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.str_qiniu_up));
        // Built once here and reused for every publish attempt.
        mProgressDialog = builder.create();
    }

    @Override
    public void initData() {
        super.initData();
        token = PreferenceHelper.readString(this, "husa_config",
                "login_token", "");
        uid = PreferenceHelper.readString(this, "husa_config",
                "user_uid", "");
        // If the launching intent lacks this extra the value is null, and the post then omits
        // topicId.
        topicId = getIntent().getStringExtra("topicId");
        // The token request starts as soon as the screen opens; a publish made before it returns
        // is rejected in submitTopic.
        requestQiniuToken();
    }

    /**
     * 向服务器请求七牛图片上传的token(凭证)
     */
    private void requestQiniuToken() {
        http.jsonPost("http://203.0.113.10/app/upload/getUpToken", new HttpParams(),
                new HttpCallBack() {
                    @Override
                    public void onSuccess(String t) {
                        super.onSuccess(t);
                        try {
                            JSONObject jsonObject = new JSONObject(t);
                            String code = jsonObject.getString("code");
                            // The token is stored only on the success code; otherwise the server's
                            // message is shown and the token stays empty.
                            if ("000000".equals(code)) {
                                JSONObject dataObj = jsonObject
                                        .getJSONObject("data");
                                UP_TOKEN = dataObj.getString("token");
                            } else {
                                Toast.makeText(TopicThemeAddActivity.this,
                                        jsonObject.getString("msg"),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showToast(getString(R.string.str_net_erro));
                        }
                    }

                    @Override
                    public void onFailure(int errorNo, String strMsg) {
                        super.onFailure(errorNo, strMsg);
                        showToast(getString(R.string.str_net_erro));
                        KJLoger.log(TAG, "=======" + strMsg);
                    }
                });
    }

    /**
     * @方法描述：跳转到图片选择界面
     */
    private void showPhotoSelect() {
        Intent intent = new Intent(this, PhotoSelectActivity.class);
        // isClearImage is true only when no photo rows are currently shown.
        if (photoListLL.getChildCount() == 0) {
            KJLoger.log(TAG, "=================ISCLEARIMAGE");
            intent.putExtra("isClearImage", true);
        } else {
            KJLoger.log(TAG, "=========false========ISCLEARIMAGE");
            intent.putExtra("isClearImage", false);
        }
        startActivityForResult(intent, 501);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result carrying an Intent rebuilds the rows, whatever its request or result code; a
        // result without data leaves the rows as they are.
        if (data != null) {
            addSelectPhoto2Layout(data);
        }
    }

    /**
     * @方法描述：将选择列表的图片加入到UI界面
     * @param data
     */
    private void addSelectPhoto2Layout(final Intent data) {
        try {
            // Both the layout and the path map are cleared first, so they mirror only the new
            // selection. An empty extra leaves no rows at all.
            photoListLL.removeAllViews();
            photoUrlList.clear();

            if (TextUtils.isEmpty(data.getStringExtra("photoUrl"))) {
                KJLoger.log(TAG, "====photoUrl=====");
            } else {
                // The extra is a JSON object whose photoUrl field is an array of file path
                // strings.
                JSONObject jsonObject = new JSONObject(data.getStringExtra("photoUrl"));
                KJLoger.log(TAG, "====photoUrl=====" + jsonObject);
                final JSONArray photoUrls = jsonObject.getJSONArray("photoUrl");
                for (int i = 0; photoUrls != null && i < photoUrls.length(); i++) {
                    KJLoger.log(TAG, "====" + photoUrls.get(i));

                    final String photoUrl = photoUrls.getString(i);
                    File file = new File(photoUrl);
                    // Paths that are directories are skipped.
                    if (!file.isDirectory()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ViewHolder viewHolder = new ViewHolder();
                                View view = getLayoutInflater().inflate(
                                        R.layout.item_theme_add_photo, null);
                                viewHolder.photoIV = (ImageView) view
                                        .findViewById(R.id.iv_theme_add_photo);
                                viewHolder.descET = (EditText) view
                                        .findViewById(R.id.et_theme_add_desc);
                                viewHolder.photoUrl = photoUrl;
                                view.setTag(viewHolder);
                                // Tapping a row's image reopens the selector, which then replaces
                                // the whole selection.
                                viewHolder.photoIV.setClickable(true);
                                viewHolder.photoIV
                                        .setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                showPhotoSelect();
                                            }
                                        });
                                HuSaUtils.getInstance(TopicThemeAddActivity.this)
                                        .loadImage2View(viewHolder.photoIV,
                                                photoUrl);
                                // setForegroundGravity needs API level 23, so older devices skip
                                // it.
                                if (Build.VERSION.SDK_INT >= 23) {
                                    viewHolder.photoIV.setForegroundGravity(Gravity.CENTER_HORIZONTAL);
                                }
                                // Each row is inserted at index 0, which reverses the order: paths
                                // a, b, c appear as c, b, a.
                                photoListLL.addView(view, 0);
                                photoListLL.invalidate();
                            }
                        });
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Tagged onto each inflated row so submitTopic can read back its path and description.
     */
    private class ViewHolder {
        private ImageView photoIV;
        private EditText descET;
        private String photoUrl;
    }
}
