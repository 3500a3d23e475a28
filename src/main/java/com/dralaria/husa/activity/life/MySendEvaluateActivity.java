/*
 * Lets a user review one enterprise, identified by the "id" extra, with three star ratings, a text
 * of at least eight characters and up to nine photos. On start it fetches an upload token from the
 * server, and sending is refused until that token has arrived. Sending shows a blocking dialog,
 * uploads the chosen photos one at a time through the Qiniu client and collects the returned keys.
 * It then posts the review together with the login token and uid read from preferences. The photo
 * list is shared by the picker result, the flow-layout adapter and the uploader, and it ends with
 * an "end" placeholder that draws the add button. Each failure while sending clears the collected
 * keys and resets the upload index, so the next attempt starts again from the first photo.
 */
package com.dralaria.husa.activity.life;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dralaria.husa.Global;
import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.net.HusaHttpCallBack;
import com.dralaria.husa.utils.HuSaUtils;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpParams;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.PreferenceHelper;

import zhy.imageloader.PhotoSelectActivity;

public class MySendEvaluateActivity extends BaseActivity implements TagFlowLayout.OnTagClickListener, TextWatcher {

    @BindView(id = R.id.rb_my_send_eva_start_environment)
    private RatingBar startEnvironmentRB;
    @BindView(id = R.id.rb_my_send_eva_start_quality)
    private RatingBar startQualityRB;
    @BindView(id = R.id.rb_my_send_eva_start_service)
    private RatingBar startServiceRB;

    @BindView(id = R.id.tv_my_send_eva_start_num_environment)
    private TextView startNumEnvironmentTV;
    @BindView(id = R.id.tv_my_send_eva_start_num_quality)
    private TextView startNumQualityTV;
    @BindView(id = R.id.tv_my_send_eva_start_num_service)
    private TextView startNumServiceTV;

    @BindView(click = true, id = R.id.ll_title_right)
    private LinearLayout rightLL;
    @BindView(id = R.id.et_my_send_eva_content)
    private EditText contentET;// 评论内容
    @BindView(click = true, id = R.id.tv_my_send_eva_word_lenght)
    private TextView wordLenghtTV;// 字数提示
    @BindView(id = R.id.fl_my_send_eva_photo)
    private TagFlowLayout photoFL;//上传图片展示布局
    @BindView(click = true, id = R.id.iv_my_send_eva_add_photo)
    private ImageView photoSelectIV;// 选择图片
    @BindView(click = true, id = R.id.btn_my_send_eva_save)
    private Button saveBTN;

    private String enterpriseId;
    /**
     * Picked image paths with the "end" placeholder as the last entry, so a size of 1 means no
     * photo was chosen.
     */
    private List<String> photoUrlList;
    private TagAdapter adapter;

    /**
     * Keys returned by each successful upload, in upload order; sendEva turns them into full image
     * URLs.
     */
    private List<String> photoUrlList2service = new ArrayList<String>();
    private JSONArray photoUrls = new JSONArray();

    private String TAG = "com.dralaria.husa.activity.life.MySendEvaluateActivity";

    /**
     * Stays empty until requestQiniuToken succeeds; submitEva checks it before any upload.
     */
    private String UP_TOKEN = "";

    private AlertDialog mProgressDialog;

    /**
     * Position in photoUrlList of the next photo to upload; it also counts the photos uploaded so
     * far in the current attempt.
     */
    private int index = 0;
    private String token;
    private String uid;

    @Override
    public void setRootView() {
        setContentView(R.layout.activity_my_send_evaluate);

    }

    @Override
    public void initData() {
        super.initData();
        // The request is asynchronous, so UP_TOKEN may still be empty if the user taps send very
        // quickly.
        requestQiniuToken();
        enterpriseId = getIntent().getStringExtra("id");
        token = PreferenceHelper.readString(this, "husa_config", "login_token", "");
        uid = PreferenceHelper.readString(this, "husa_config", "user_uid", "");

    }

    /**
     * 获取七牛token
     */
    private void requestQiniuToken() {
        HttpParams params = new HttpParams();
        http.jsonPost("http://app.service.example/app/upload/getUpToken", params, new HusaHttpCallBack(MySendEvaluateActivity.this) {

            @Override
            public void onSuccesHusa(JSONObject t) throws JSONException {
                super.onSuccesHusa(t);
                try {
                    // The value is unused, but getString throws when "code" is missing, which
                    // routes the response to the network-error toast instead of reading a token.
                    t.getString("code");
                    JSONObject dataObj = t.getJSONObject("data");
                    UP_TOKEN = dataObj.getString("token");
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

    @Override
    public void initWidget() {
        super.initWidget();
        // The adapter has to exist before photoFL can receive tag clicks or picker results.
        fillPhoto();
        photoFL.setOnTagClickListener(this);
        initProgressDialog();
        titleTV.setText("我来评论");
        addStartListener();
        contentET.addTextChangedListener(this);

    }

    /**
     * 添加星监听
     */
    private void addStartListener() {
        startEnvironmentRB.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // The cast drops the fraction, so a 3.5-star rating shows as "3分".
                startNumEnvironmentTV.setText(String.format("%s分", (int)rating));
            }
        });
        startQualityRB.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                startNumQualityTV.setText(String.format("%s分", (int)rating));
            }
        });
        startServiceRB.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                startNumServiceTV.setText(String.format("%s分", (int)rating));
            }
        });
    }

    @Override
    public void widgetClick(View v) {
        super.widgetClick(v);
        switch (v.getId()) {
            case R.id.iv_my_send_eva_add_photo:
                // 选择图片
                chackPermission();
                break;
            case R.id.btn_my_send_eva_save:
                // 发布
                submitEva();
                break;
            default:
                break;
        }
    }

    private void initProgressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the user cannot dismiss it mid-upload; each success and failure path
        // of sending dismisses it itself.
        builder.setCancelable(false);
        builder.setMessage(getResources().getString(R.string.str_qiniu_up));
        mProgressDialog = builder.create();
    }

    private void submitEva() {
        String content = contentET.getText().toString();
        // The eight-character minimum matches the hint toggled in afterTextChanged.
        if (TextUtils.isEmpty(content)) {
            showToast("请说点什么。。。");
            return;
        } else if (content.length() < 8) {
            showToast("文字至少输入8个，谢谢");
            return;
        }
        if (TextUtils.isEmpty(UP_TOKEN)) {
            showToast("服务器正忙,请稍后...");
            return;
        }
        mProgressDialog.show();

        // More than one entry means at least one real photo sits before the placeholder.
        if (photoUrlList.size() > 1) {
            doUploadPhoto();
        } else {
            sendEva();
        }
    }

    /**
     * Runs recursively through the upload callback, one photo per call, and finishes by calling
     * sendEva. With three photos the list size is 4: uploads run for index 0, 1 and 2, and at
     * index 3 the check 4 - 1 <= 3 passes and the review is sent.
     */
    private void doUploadPhoto() {
        if (photoUrlList.size() > 1) {
            // the last entry is the "end" placeholder, not a photo
            if (photoUrlList.size() - 1 <= index) {
                sendEva();
                return;
            }
            String imgPath = photoUrlList.get(index);
            // The extension test is case-sensitive, so a path ending in ".JPG" is passed as not
            // JPG.
            boolean isJPG = imgPath.endsWith(".jpg") || imgPath.endsWith(".jpeg");
            Bitmap bm = HuSaUtils.getInstance(MySendEvaluateActivity.this).getimage(imgPath);
            HuSaUtils.getInstance(MySendEvaluateActivity.this).upByte2qiniu(bm, isJPG, UP_TOKEN, new UpCompletionHandler() {
                public void complete(String key, ResponseInfo info, JSONObject response) {
                    if (info.isOK()) {
                        KJLoger.log(TAG, "=========" + response);
                        photoUrlList2service.add(key);
                        // Advance only after a success, so the next call picks the following
                        // photo.
                        index++;
                        doUploadPhoto();
                    } else {
                        // Drop keys from this attempt and restart from index 0, so a retry
                        // re-uploads every photo and does not send duplicate keys.
                        photoUrlList2service.clear();
                        mProgressDialog.dismiss();
                        index = 0;
                        showToast(getString(R.string.str_net_erro));
                    }
                }
            });
        } else {
            sendEva();
        }
    }

    private void sendEva() {
        JSONObject jsonObject = null;
        try {
            String content = contentET.getText().toString();

            jsonObject = new JSONObject();

            jsonObject.put("enterpriseId", enterpriseId);
            jsonObject.put("uid", uid);
            jsonObject.put("token", token);
            jsonObject.put("content", content);
            // Star ratings are sent times ten, so 4 stars become 40.0 and 3.5 stars become 35.0.
            jsonObject.put("serviceAppraise", startServiceRB.getRating() * 10);
            jsonObject.put("qualityAppraise", startQualityRB.getRating() * 10);
            jsonObject.put("envirAppraise", startEnvironmentRB.getRating() * 10);

            if (photoUrlList2service.size() > 0) {
                JSONArray imgArray = new JSONArray();
                for (int i = 0; i < photoUrlList2service.size(); i++) {
                    // Each upload key is appended to the image host base to form the URL the
                    // server stores.
                    imgArray.put("http://img.service.example/" + photoUrlList2service.get(i));
                }
                jsonObject.put("imageList", imgArray);
            } else {
                // Passing null to JSONObject.put removes the mapping, so the body has no
                // "imageList" key when no photo was uploaded.
                jsonObject.put("imageList", null);
            }
            jsonObject.put("av", HuSaUtils.getInstance(MySendEvaluateActivity.this).getVersion());

            HuSaHttpParams params = new HuSaHttpParams(this);
            params.putJsonParams(jsonObject.toString());
            // The log uses a parsed copy with the token removed, so the login token is not written
            // to the log while the request still carries it.
            JSONObject logObject = new JSONObject(jsonObject.toString());
            logObject.remove("token");
            KJLoger.log(TAG, "===============" + logObject.toString());
            http.jsonPost("https://app.service.example/app/shangjia/shangjia_reply/add", params, false, new HusaHttpCallBack(MySendEvaluateActivity.this) {

                @Override
                public void onSuccesHusa(JSONObject t) throws JSONException {
                    super.onSuccesHusa(t);
                    mProgressDialog.dismiss();
                    showOKDialog("发布完毕", new OnDelDialogCallback() {

                        @Override
                        public void submit() {
                            // Reset here, because index is not cleared when sending succeeds and
                            // would otherwise skip photos on a later send.
                            index = 0;
                            // Opens the review list for the same enterprise and closes this screen
                            // so that it cannot be resubmitted with back navigation.
                            Intent intent = new Intent(MySendEvaluateActivity.this, EvaluateMoreActivity.class);
                            intent.putExtra("id", enterpriseId);
                            startActivity(intent);
                            finish();
                        }

                        @Override
                        public void cancl() {

                        }
                    });
                }

                @Override
                public void onFailure(int errorNo, String strMsg) {
                    super.onFailure(errorNo, strMsg);
                    // Same reset as a failed upload, so the user can press send again and start
                    // the whole sequence over.
                    photoUrlList2service.clear();
                    mProgressDialog.dismiss();
                    index = 0;
                    showToast(strMsg);

                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
            // A JSON error also leaves no request in flight, so the dialog is closed here to free
            // the screen.
            photoUrlList2service.clear();

            mProgressDialog.dismiss();
            index = 0;
        }
    }

    private void fillPhoto() {
        // Starts with only the placeholder, which makes the flow layout show just the add button.
        photoUrlList = new ArrayList<String>();
        photoUrlList.add("end");
        adapter = new TagAdapter<String>(photoUrlList) {

            @Override
            public View getView(FlowLayout parent, int position, String t) {
                String imgUrl = photoUrlList.get(position);
                if ("end".equals(imgUrl)) {// 选择图片按钮
                    ImageView eva_add_photo = new ImageView(MySendEvaluateActivity.this);
                    eva_add_photo.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    // Size above 9 means nine photos plus the placeholder, the most allowed, so
                    // the add button is drawn with a different background instead of the add icon.
                    if (photoUrlList.size() > 9) {
                        //隐藏
                        eva_add_photo.setImageResource(R.drawable.bg_round_banner_w_w);
                    } else {
                        eva_add_photo.setImageResource(R.mipmap.bg_my_send_eva_add);
                    }
                    return eva_add_photo;
                } else {
                    SimpleDraweeView eva_photo = new SimpleDraweeView(MySendEvaluateActivity.this);
                    // Photo tiles are laid out at 73dp while Fresco is asked to decode at 75dp.
                    eva_photo.setLayoutParams(new LinearLayout.LayoutParams(TagFlowLayout.dip2px(
                            MySendEvaluateActivity.this, 73), TagFlowLayout.dip2px(
                            MySendEvaluateActivity.this, 73)));
                    HuSaUtils
                            .getInstance(MySendEvaluateActivity.this)
                            .useFrescoLoadImage2View(eva_photo, photoUrlList.get(position),
                                    TagFlowLayout.dip2px(MySendEvaluateActivity.this, 75),
                                    TagFlowLayout.dip2px(MySendEvaluateActivity.this, 75));
                    return eva_photo;
                }

            }
        };
        photoFL.setAdapter(adapter);
    }

    @Override
    public boolean onTagClick(View view, int position, FlowLayout parent) {
        chackPermission();
        return true;
    }

    /**
     * 检查权限
     */
    private void chackPermission() {
        int permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without storage permission this only asks for it with request code 1 and returns without
        // opening the picker.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, Global.PERMISSIONS_STORAGE, 1);
        } else {
            showPhotoSelect();
        }

    }

    private void showPhotoSelect() {
        Intent intent = new Intent(MySendEvaluateActivity.this, PhotoSelectActivity.class);
        // 如果没有图片被选择，则第一次允许清空图片
        if (photoFL.getChildCount() == 1) {
            intent.putExtra("isClearImage", true);
        } else {
            intent.putExtra("isClearImage", false);
        }
        startActivityForResult(intent, 501);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request and result codes are not checked, so any returned intent with data rebuilds the
        // photo list.
        if (data != null) {
            addSelectPhoto2Layout(data);
        }
    }

    private void addSelectPhoto2Layout(Intent data) {
        try {
            // The list is rebuilt from scratch because the picker returns the full selection each
            // time.
            photoUrlList.clear();
            if (TextUtils.isEmpty(data.getStringExtra("photoUrl"))) {
                KJLoger.log(TAG, "====photoUrl=====");
                photoUrlList.add("end");
            } else {
                JSONObject jsonObject = new JSONObject(data.getStringExtra("photoUrl"));
                KJLoger.log(TAG, "====photoUrl=====" + jsonObject);
                JSONArray photoUrls = jsonObject.getJSONArray("photoUrl");
                if (photoUrls.length() > 9) {
                    showToast("最多选择9张哦^o^");
                }
                // Extra picks past nine are dropped after the toast.
                int minLength = Math.min(photoUrls.length(), 9);
                for (int i = 0; photoUrls != null && i < minLength; i++) {
                    // Inserting at the front reverses the order: picks a, b, c become c, b, a
                    // followed by the placeholder.
                    photoUrlList.add(0, photoUrls.getString(i));
                }
                // Re-adds the placeholder at the end, which the adapter and doUploadPhoto rely on.
                photoUrlList.add(photoUrlList.size(), "end");
            }
            adapter.notifyDataChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The hint stays visible until eight characters are typed, the same minimum submitEva
        // enforces.
        if (s.length() >= 8) {
            wordLenghtTV.setVisibility(View.INVISIBLE);
        } else {
            wordLenghtTV.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showLoadingPW() {
        // The rating bar only serves as the anchor view that gives the popup its window; the popup
        // itself is centered.
        mLoadingPW.showAtLocation(startEnvironmentRB, Gravity.CENTER, 0, 0);
    }

    @Override
    public void dismissLoadingPW() {
        mLoadingPW.dismiss();

    }

}
