/*
 * Shows one shop review with its replies beneath it and lets a logged-in user post a new reply.
 * initData reads the review id and the review JSON from the Intent, reads the stored user id,
 * requests the first page of replies and builds a list header from the review JSON. initWidget
 * creates the adapter and adds a scroll listener that asks for the next page once the last row is
 * visible. Replies collect in the discussArr field, which the adapter and the loaders share: page
 * 1 replaces it and later pages append to it. Posting sends a JSON body and, on success, clears
 * the input and reloads from page 1.
 */
package com.dralaria.husa.activity.life;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.activity.PhotoLookActivity;
import com.dralaria.husa.ui.CircleImageView;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.utils.HuSaUtils;
import com.dralaria.husa.utils.ScreenTools;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.PreferenceHelper;

/**
 * 商家评论详情
 */
public class ShopReplyListPageActivity extends BaseActivity {

    //评论List
    @BindView(id = R.id.lv_reply_list_page)
    private ListView replyListLV;
    /**
     * Built in initProgressDialog and shown while a reply is being posted; every outcome of the
     * post dismisses it.
     */
    private AlertDialog mProgressDialog;
    private MyAdapter myAdapter;
    //评论内容
    @BindView(id = R.id.et_foot_edit_publish)
    private EditText discussPublishET;
    //datas
    private String replyId = "";
    /**
     * replyId is sent as "replyId" by both the list and the post requests; replyPublichId is the
     * review author's id, against which each reply's member id is compared to show the author
     * badge.
     */
    private String tzId = "";
    private String replyPublichId = "";
    //图片
    @BindView(id = R.id.iv_foot_edit_select_image, click = true)
    private ImageView photoSelectTV;
    //发表
    @BindView(id = R.id.tv_foot_edit_publish, click = true)
    private TextView pubilshTV;
    private int pageNumber = 1;
    private int pageNumberMax = 1;
    /**
     * Set true just before each list request and false in both callbacks, so the scroll listener
     * cannot start a second page request while one is pending.
     */
    private boolean isLoading = false;
    //评论
    private JSONArray discussArr = new JSONArray();
    //是否楼主
    private boolean isLZ = false;
    /**
     * Read from preferences with an empty default and compared with the review's publishId to set
     * isLZ.
     */
    private String uid = "";
    private String TAG = ShopReplyListPageActivity.class.getName();
    /**
     * Captured once when the screen is created; every relative time label on this screen is
     * computed against this instant rather than the current time.
     */
    private Date nowDate = new Date();


    @Override
    public void setRootView() {
        setContentView(R.layout.activity_reply_list_page);
    }

    /**
     * 初始化进度条
     */
    private void initProgressDialog() {
        // A message-only AlertDialog serves as the progress indicator during a post.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.str_qiniu_up));
        mProgressDialog = builder.create();
    }

    @Override
    public void initData() {
        super.initData();
        Intent intent = getIntent();
        replyId = intent.getStringExtra("replyId");
        tzId = intent.getStringExtra("tzId");
        String replyInfo = intent.getStringExtra("replyInfo");
        uid = PreferenceHelper.readString(this, "husa_config", "user_uid", "");
        loadReplyList();
        initReplyHead(replyInfo);

        //加载进度条
        initProgressDialog();
    }

    @Override
    public void initWidget() {
        super.initWidget();

        // The image picker is hidden, so only text replies can be posted here.
        photoSelectTV.setVisibility(View.GONE);
        pubilshTV.setOnClickListener(this);

        rightTV.setVisibility(View.GONE);
        myAdapter = new MyAdapter();
        titleTV.setText("详情");
        replyListLV.setAdapter(myAdapter);
        replyListLV.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The next page loads only when scrolling settles, no request is pending, more
                // pages remain, and the last visible position is the final one. getCount includes
                // the header, so with a header and 10 replies the count is 11 and the last
                // position is 10; with pageNumber 1 and pageNumberMax 3 this requests page 2.
                if (scrollState == SCROLL_STATE_IDLE && !isLoading && pageNumber < pageNumberMax
                        && view.getLastVisiblePosition() == view.getCount() - 1) {
                    pageNumber++;
                    loadReplyList();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

    }

    /**
     * 初始化帖子头部
     */
    private void initReplyHead(String reply) {
        // Parses the review JSON, which must hold "memberInfo" and "replyInfo" objects. Any
        // missing key or unparsable date throws before addHeaderView, so no header appears at all.
        // Once the header is added, the ListView's positions are shifted by one relative to
        // discussArr.
        KJLoger.log(TAG, "========" + reply);
        try {
            JSONObject jsonObject = new JSONObject(reply);
            final JSONObject memberInfo = jsonObject.getJSONObject("memberInfo");

            final JSONObject replyInfo = jsonObject.getJSONObject("replyInfo");
            replyPublichId = replyInfo.getString("publishId");
            // True when the stored user id equals the review's publisher id.
            isLZ = replyPublichId.equals(uid);

            //item 显示
            View head = View.inflate(this, R.layout.item_reply_list_head, null); //加载主问题item
            //item相关注册
            CircleImageView icon = (CircleImageView) head.findViewById(R.id.cv_item_reply_list_head_icon);//头像
            TextView nickNameTV = (TextView) head.findViewById(R.id.tv_item_reply_list_head_nickname);//昵称
            TextView timeTV = (TextView) head.findViewById(R.id.tv_item_reply_list_head_time);//发布时间
            TextView contentTV = (TextView) head.findViewById(R.id.tv_item_reply_list_head_content); //话题内容
            LinearLayout photoFL = (LinearLayout) head.findViewById(R.id.ll_item_reply_list_head_photo); //图片包含布局
            // getDateLabel formats publishDate relative to nowDate and can throw ParseException,
            // which is caught at the end of this method.
            String time = HuSaUtils.getInstance(this).getDateLabel(nowDate, replyInfo.getString("publishDate"));

            HuSaUtils.getInstance(this).loadImage2View(icon, memberInfo.getString("icon"));
            nickNameTV.setText(memberInfo.getString("nickName"));
            timeTV.setText(time);
            contentTV.setText(replyInfo.getString("content"));

            //图片加载
            if (!replyInfo.isNull("imageList")) {
                final JSONArray imageList = replyInfo.getJSONArray("imageList"); //获取图片Arr
                // Each image is a square as wide as the screen and stretched with FIT_XY; a
                // 1080-pixel-wide screen gives 1080×1080 images.
                int w = ScreenTools.instance(this).getScreenWidth(); //屏幕宽
                for (int i = 0; i < imageList.length(); i++) {
                    String imageUrl = imageList.getString(i);
                    ImageView imageView = new ImageView(this);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    imageView.setLayoutParams(new ViewGroup.LayoutParams(w, w));
                    HuSaUtils.getInstance(this).loadImage2View(imageView, imageUrl);

                    // The loop index is copied into a final local for the click listener, which
                    // passes the whole image list as a JSON string plus the tapped index, with
                    // isCanlooper set to false.
                    final int finalI = i;
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(ShopReplyListPageActivity.this, PhotoLookActivity.class);
                            intent.putExtra("imageList", imageList.toString());
                            intent.putExtra("index", finalI);
                            intent.putExtra("isCanlooper", false);
                            startActivity(intent);
                        }
                    });

                    // Inserting at index i keeps the images in the same order as imageList.
                    photoFL.addView(imageView, i);
                }
            }


            //item添加
            replyListLV.addHeaderView(head);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取评论list
     */
    private void loadReplyList() {
        // Raised before the request so the scroll listener will not fire again until one of the
        // callbacks clears it.
        isLoading = true;
        HuSaHttpParams params = new HuSaHttpParams(this);
        params.put("start", pageNumber);
        params.put("replyId", replyId);
        KJLoger.log(TAG, "=================1=====" + params.getUrlParams());

        http.post("http://203.0.113.10/app/shangjia/shangjia_discuss/list", params, false, new HttpCallBack() {
            @Override
            public void onSuccess(String t) {
                KJLoger.log(TAG, "=========2=============" + t);
                isLoading = false;
                try {
                    JSONObject jsonObject = new JSONObject(t);

                    // With a non-success code only isLoading is reset; the list and pageNumber
                    // stay as they are.
                    if ("000000".equals(jsonObject.getString("code"))) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        pageNumberMax = data.getInt("pages");//获取最大分页

                        // setJsonArray is given the current page number, so page 1 replaces
                        // discussArr and later pages append to it.
                        if (!data.isNull("list")) {
                            //获取分页评论list
                            myAdapter.setJsonArray(data.getJSONArray("list"), pageNumber);
                            myAdapter.notifyDataSetChanged();
                        } else if (pageNumber == 1) {
                            // A null list on page 1 empties the replies, while on a later page it
                            // leaves the loaded replies in place.
                            discussArr = new JSONArray();
                            myAdapter.notifyDataSetChanged();
                        }
                    }

                } catch (JSONException e) {
                    // An unparsable reply shows the network error toast but keeps pageNumber at
                    // the page just requested.
                    e.printStackTrace();
                    showToast(getString(R.string.str_net_erro));
                }
                super.onSuccess(t);
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                KJLoger.log(TAG, "==========3============" + strMsg);
                isLoading = false;
                // Rolls the page counter back so the next idle scroll at the bottom asks for the
                // same page again; for example a failed page 3 sets pageNumber to 2 and retries 3.
                // Page 1 never drops below 1.
                if (pageNumber > 1) {
                    pageNumber--;
                }
                showToast(getString(R.string.str_net_erro));
            }
        });
    }

    @Override
    public void widgetClick(View v) {
        super.widgetClick(v);
        switch (v.getId()) {
            case R.id.tv_foot_edit_publish:
                //发表回帖
                try {
                    // Logged-in users post directly; otherwise the login popup is shown anchored
                    // to the button.
                    if (isLogin) {
                        publishDiscuss();
                    } else {
                        mLoginPopWindow.showAtLocation(v, Gravity.LEFT, 0, 0); //弹出登陆框
                    }
                } catch (JSONException e) {
                    // A JSONException while building the request body is caught here, and the
                    // dialog is dismissed in case it was already shown.
                    e.printStackTrace();
                    mProgressDialog.dismiss();
                }
                break;
            default:
                break;
        }
    }


    /**
     * 发表评论
     */
    private void publishDiscuss() throws JSONException {
        //获取发表内容
        String content = discussPublishET.getText().toString();
        // TextUtils.isEmpty is true only for null or zero length, so text made of spaces alone is
        // still posted.
        if (TextUtils.isEmpty(content)) {
            showToast("请输入要发布的内容。");
        } else {
            // Shown before the request; the success, error-code and failure paths below each
            // dismiss it.
            mProgressDialog.show();
            HuSaHttpParams params = new HuSaHttpParams(this);
            // The user id and token are read again at post time and sent in the JSON body along
            // with replyId, the text as "memo", and the app version as "av".
            String uid = PreferenceHelper.readString(this, "husa_config", "user_uid", "");
            String token = PreferenceHelper.readString(this, "husa_config", "login_token", "");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("replyId", replyId);
            jsonObject.put("uid", uid);
            jsonObject.put("token", token);
            jsonObject.put("memo", content);
            jsonObject.put("av", HuSaUtils.getInstance(this).getVersion());
            params.putJsonParams(jsonObject.toString());

            http.jsonPost("http://203.0.113.10/app/shangjia/shangjia_discuss/add", params, false, new HttpCallBack() {
                @Override
                public void onSuccess(String t) {
                    KJLoger.log(TAG, "================8=====" + t);
                    String code = "";
                    try {
                        // An unparsable reply leaves code empty, so it is handled as a failed post
                        // below.
                        code = new JSONObject(t).getString("code");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (!"000000".equals(code)) {
                        mProgressDialog.dismiss();
                        showToast(getString(R.string.str_net_erro));
                        super.onSuccess(t);
                        return;
                    }
                    //关闭键盘
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // After a successful post the keyboard is hidden and the input cleared;
                    // resetting to page 1 then makes the reload replace discussArr so the new
                    // reply appears.
                    imm.hideSoftInputFromWindow(discussPublishET.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    discussPublishET.setText("");
                    discussPublishET.clearFocus();
                    mProgressDialog.dismiss();
                    pageNumber = 1;
                    loadReplyList();
                    super.onSuccess(t);
                }

                @Override
                public void onFailure(int errorNo, String strMsg) {
                    super.onFailure(errorNo, strMsg);
                    KJLoger.log(TAG, "================9=====" + strMsg);
                    mProgressDialog.dismiss();
                }
            });
        }
    }

    /**
     * Reads the discussArr field directly rather than a copy, so whichever array the loaders last
     * assigned is what the next redraw shows.
     */
    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return discussArr.length();
        }

        @Override
        public Object getItem(int position) {
            JSONObject jsonObject = null;
            try {
                jsonObject = discussArr.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Without a recycled view the row layout is inflated and its four child views are
            // cached in the tag; otherwise they are taken from the tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = View.inflate(ShopReplyListPageActivity.this, R.layout.item_discuss, null);
                viewHolder.contentTV = (TextView) convertView.findViewById(R.id.tv_item_discuss_content);
                viewHolder.timeTV = (TextView) convertView.findViewById(R.id.tv_item_discuss_time);
                viewHolder.delIV = (ImageView) convertView.findViewById(R.id.iv_item_discuss_del);
                viewHolder.nickNameTV = (TextView) convertView.findViewById(R.id.tv_item_discuss_nickname);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            JSONObject discussJson = null;
            try {
                discussJson = discussArr.getJSONObject(position);
                JSONObject memberInfo = discussJson.getJSONObject("memberInfo");
                JSONObject discussInfo = discussJson.getJSONObject("discussInfo");

                //数据加载
                viewHolder.nickNameTV.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                // The badge was cleared just before because a recycled row may still carry it from
                // an earlier reply; it is set again only when this reply's member id equals the
                // review author's id.
                viewHolder.nickNameTV.setText(memberInfo.getString("nickName"));
                if (replyPublichId.equals(memberInfo.getString("id"))) {
                    viewHolder.nickNameTV.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(ShopReplyListPageActivity.this, R.mipmap.ic_tz_detail_lz), null);
                }
                viewHolder.contentTV.setText(discussInfo.getString("memo"));
                String time = HuSaUtils.getInstance(ShopReplyListPageActivity.this).getDateLabel(nowDate, discussInfo.getString("publishDate"));
                viewHolder.timeTV.setText(time);


                // The delete icon is always hidden on this screen.
                viewHolder.delIV.setVisibility(View.GONE);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return convertView;
        }

        /*将分页的dataAdd到主arr*/
        public void setJsonArray(JSONArray mDiscussArr, int pageSize) {
            // When pageSize is 1 the array is replaced, otherwise the page is appended; for
            // example 15 held replies plus a 10-reply page 2 gives 25. A null input changes
            // nothing but still redraws.
            try {
                if (mDiscussArr != null) {
                    if (pageSize == 1) {
                        discussArr = new JSONArray();
                    }

                    for (int i = 0; i < mDiscussArr.length(); i++) {
                        discussArr.put(discussArr.length(), mDiscussArr.getJSONObject(i));
                    }
                }
                notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Caches the four child views of one reply row so getView does not look them up again on
     * reuse.
     */
    private class ViewHolder {
        private TextView contentTV;
        private ImageView delIV;
        private TextView timeTV;
        private TextView nickNameTV;
    }

}
