/*
 * Shows one floor's reply and the paginated discussion posted under it. The reply arrives as JSON
 * in the launching intent and becomes the list header. Discussion pages are fetched by POST and
 * merged into the shared discussArr, which the adapter reads directly. pageNumber and
 * pageNumberMax drive paging: reaching the bottom of the list while it is idle requests the next
 * page, a failed request rolls the counter back, and publishing or deleting resets it to 1 so the
 * list is rebuilt from the first page. isLZ is set while building the header and controls which
 * rows show a delete icon and which actions their popup menu offers.
 */
package com.dralaria.husa.activity.hsk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.activity.PhotoLookActivity;
import com.dralaria.husa.ui.CircleImageView;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.utils.HuSaUtils;
import com.dralaria.husa.utils.ScreenTools;
import com.dralaria.husa.utils.TopicLiveEnum;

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
 * Registers itself as the list's scroll listener, so the scroll callbacks below can trigger the
 * load of the next page.
 */
public class ReplyListPageActivity extends BaseActivity implements AbsListView.OnScrollListener {
    /**
     * click = true routes taps to widgetClick, and initWidget also sets this activity as the
     * listener.
     */
    @BindView(id = R.id.tv_foot_edit_publish, click = true)
    private TextView pubilshTV;
    @BindView(id = R.id.et_foot_edit_publish)
    private EditText discussPublishET;
    @BindView(id = R.id.iv_foot_edit_select_image, click = true)
    private ImageView selectImageTV;
    @BindView(id = R.id.lv_reply_list_page)
    private ListView replyListLV;
    /**
     * replyId is the parent reply, sent with every list and publish request. tzId is the thread
     * id, used only by gag. replyPublichId is the author of the header reply, compared with each
     * row's member id to mark that author's rows.
     */
    private String replyId = "", tzId = "", replyPublichId = "";
    private int floor;
    private PopupWindow mTitleRightMenuPopupWindow, mHfTlPopupWindow;
    /**
     * The 1-based page currently being requested. pageNumberMax is taken from the response's
     * "pages" value.
     */
    private int pageNumber = 1;
    private int pageNumberMax = 1;
    /**
     * The rows the adapter shows. A page-1 response replaces it, and later pages are appended to
     * it.
     */
    private JSONArray discussArr = new JSONArray();
    private MyAdapter myAdapter;
    /**
     * True when the signed-in uid equals the header reply's publishId. That user gets a delete
     * icon on every row and both menu actions.
     */
    private boolean isLZ = false;
    private String uid = "";
    private String TAG = "com.dralaria.husa.activity.hsk.ReplyListPageActivity";
    /**
     * List position of the last visible item, counting the header. onScroll keeps it updated for
     * the bottom check.
     */
    private int visibleLastIndex;
    /**
     * Allows bottom-of-list loading. It becomes false once the page counter passes pageNumberMax,
     * and any page-1 request sets it back to true.
     */
    private boolean isLastRow = true;
    /**
     * Captured once, so every relative time label is measured against the moment the activity was
     * created, not against the moment each row is bound.
     */
    private Date nowDate = new Date();
    /**
     * Modal message shown while a publish request is in flight. Every path out of publishing
     * dismisses it.
     */
    private AlertDialog mProgressDialog;

    @Override
    public void setRootView() {
        setContentView(R.layout.activity_reply_list_page);
    }

    /**
     * Builds the dialog once. It must exist before publishDiscuss or the JSON error path in
     * widgetClick use it.
     */
    private void initProgressDialog() {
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
        floor = intent.getIntExtra("floor", 0);
        String replyInfo = intent.getStringExtra("replyInfo");
        // An empty default is stored when no uid is saved. The value is compared with the header
        // author and with each row's member id.
        uid = PreferenceHelper.readString(ReplyListPageActivity.this, "husa_config", "user_uid", "");
        // The request is asynchronous, so the header below is normally built before any rows
        // arrive.
        loadReplyList();
        initReplyHead(replyInfo);
        initProgressDialog();
    }

    @Override
    public void initWidget() {
        super.initWidget();
        // Only text can be published here, so the image picker is hidden.
        selectImageTV.setVisibility(View.GONE);
        pubilshTV.setOnClickListener(this);
        rightTV.setText("");
        // The title shows the floor number, so floor 5 displays as "5 楼".
        titleTV.setText(String.format("%s 楼", floor));
        rightTV.setVisibility(View.GONE);
        myAdapter = new MyAdapter();
        replyListLV.setAdapter(myAdapter);
        replyListLV.setOnScrollListener(this);
    }

    /**
     * Expects a JSON object holding memberInfo and replyInfo objects. A JSONException anywhere
     * before addHeaderView is caught below, and in that case no header is added.
     */
    private void initReplyHead(String reply) {
        KJLoger.log(TAG, "========" + reply);
        try {
            JSONObject jsonObject = new JSONObject(reply);
            JSONObject memberInfo = jsonObject.getJSONObject("memberInfo");
            final JSONObject replyInfo = jsonObject.getJSONObject("replyInfo");
            replyPublichId = replyInfo.getString("publishId");
            // Fixes isLZ for the activity's lifetime. getView and the row delete click both read
            // it.
            isLZ = replyPublichId.equals(uid);
            View head = View.inflate(this, R.layout.item_reply_list_head, null);
            CircleImageView icon = (CircleImageView)
                    head.findViewById(R.id.cv_item_reply_list_head_icon);
            TextView nickNameTV = (TextView) head.findViewById(R.id.tv_item_reply_list_head_nickname);
            TextView timeTV = (TextView) head.findViewById(R.id.tv_item_reply_list_head_time);
            TextView contentTV = (TextView) head.findViewById(R.id.tv_item_reply_list_head_content);
            LinearLayout photoFL = (LinearLayout) head.findViewById(R.id.ll_item_reply_list_head_photo);
            try {
                // A ParseException on publishDate leaves only the time blank, and the rest of the
                // header is still built.
                String time = HuSaUtils.getInstance(ReplyListPageActivity.this)
                        .getDateLabel(nowDate, replyInfo.getString("publishDate"));
                timeTV.setText(time);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            HuSaUtils.getInstance(ReplyListPageActivity.this).loadImage2View(icon, memberInfo.getString("icon"));
            nickNameTV.setText(memberInfo.getString("nickName"));
            nickNameTV.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat
                    .getDrawable(ReplyListPageActivity.this,
                            TopicLiveEnum.valueOf(memberInfo.getString("levelName")).getId()), null);
            contentTV.setText(replyInfo.getString("content"));
            if (!replyInfo.isNull("imageList")) {
                final JSONArray imageList = replyInfo.getJSONArray("imageList");
                // Adds one ImageView per URL. Each is as wide as the screen with height at three
                // quarters of the width, so a 1080 px screen gives 1080×810.
                for (int i = 0; i < imageList.length(); i++) {
                    // Copied into a final local so each click handler opens the viewer at its own
                    // image, not at the loop's last index.
                    final int finalI = i;
                    final String imageUrl = imageList.getString(i);
                    ImageView imageView = new ImageView(this);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    int w = ScreenTools.instance(this).getScreenWidth();
                    imageView.setLayoutParams(new ViewGroup.LayoutParams(w, w * 3 / 4));
                    HuSaUtils.getInstance(this).loadImage2View(imageView, imageUrl);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(ReplyListPageActivity.this, PhotoLookActivity.class);
                            // The viewer receives the whole URL list as a JSON string together
                            // with the tapped index.
                            intent.putExtra("imageList", imageList.toString());
                            intent.putExtra("index", finalI);
                            intent.putExtra("isCanlooper", false);
                            startActivity(intent);
                        }
                    });
                    photoFL.addView(imageView, i);
                }
            }
            // The header takes list position 0 and shifts every data row down by one.
            // onScrollStateChanged relies on this offset.
            replyListLV.addHeaderView(head);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadReplyList() {
        // Snapshot of the page this request is for. The callbacks compare it with pageNumber and
        // drop a response if the counter has moved since, for example after a reset to 1 by
        // publish or delete.
        final int requestPage = pageNumber;
        // A request for the first page turns bottom loading back on.
        if (requestPage == 1) {
            isLastRow = true;
        }
        HuSaHttpParams params = new HuSaHttpParams(this);
        params.put("start", pageNumber);
        params.put("replyId", replyId);
        http.post("http://203.0.113.1/app/discuss/list", params, false, new HttpCallBack() {
            @Override
            public void onSuccess(String t) {
                KJLoger.log(TAG, "======================" + t);
                try {
                    JSONObject jsonObject = new JSONObject(t);
                    // A stale response, or a code other than "000000", is ignored without a
                    // message.
                    if (requestPage == pageNumber && "000000".equals(jsonObject.getString("code"))) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        pageNumberMax = data.getInt("pages");
                        // A null list empties the rows, whatever page was requested.
                        if (data.isNull("list")) {
                            discussArr = new JSONArray();
                            myAdapter.notifyDataSetChanged();
                        } else {
                            JSONArray list = data.getJSONArray("list");
                            // setJsonArray replaces the rows when requestPage is 1 and appends
                            // them otherwise.
                            myAdapter.setJsonArray(list, requestPage);
                            myAdapter.notifyDataSetChanged();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A response that cannot be parsed is reported to the user as a network error.
                    showToast(getString(R.string.str_net_erro));
                }
                super.onSuccess(t);
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                KJLoger.log(TAG, "======================" + strMsg);
                // The counter is rolled back only for later pages that are still current, so the
                // next idle scroll to the bottom retries the same page. For example, page 3 fails,
                // pageNumber returns to 2, and the next scroll requests 3 again.
                if (requestPage > 1 && requestPage == pageNumber) {
                    pageNumber--;
                }
                showToast(getString(R.string.str_net_erro));
            }
        });
    }

    /**
     * Builds a new popup on every call. Despite its name, the replyId parameter holds the tapped
     * row's full JSON string with memberInfo and discussInfo, and it shadows the field of the same
     * name.
     */
    private void initHfTlPopuWindow(int grade, final String replyId) {
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View sub_view = inflater.inflate(R.layout.pop_tz_detail_menu, null);
        mHfTlPopupWindow = new PopupWindow(sub_view,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The fully transparent background drawable goes with setOutsideTouchable so that touching
        // outside the popup closes it.
        mHfTlPopupWindow.setBackgroundDrawable(new ColorDrawable(
                Color.parseColor("#00000000")));
        mHfTlPopupWindow.setOutsideTouchable(true);
        mHfTlPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        mHfTlPopupWindow.update();
        mHfTlPopupWindow.setTouchable(true);
        mHfTlPopupWindow.setFocusable(true);
        sub_view.setFocusableInTouchMode(true);
        TextView stopTV = (TextView) sub_view.findViewById(R.id.tv_tz_detail_ht_menu_stop);
        TextView delTV = (TextView) sub_view.findViewById(R.id.tv_tz_detail_ht_menu_del);
        // Grade 3 falls through to case 2, so it shows both the gag and delete items. Grade 2
        // shows only delete, and any other grade changes neither item's visibility.
        switch (grade) {
            case 3:
                stopTV.setVisibility(View.VISIBLE);
            case 2:
                delTV.setVisibility(View.VISIBLE);
                break;
        }
        stopTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gags the row's author in the current thread, then closes the menu.
                gag(replyId);
                mHfTlPopupWindow.dismiss();
            }
        });
        delTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is closed first, so it also disappears when the row JSON fails to
                // parse.
                mHfTlPopupWindow.dismiss();
                try {
                    deleteHF(replyId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Takes the row JSON and posts its discussInfo id. A successful reply reloads from page 1,
     * while a failure is only logged.
     */
    private void deleteHF(String replyObj) throws JSONException {
        JSONObject discussInfo = new JSONObject(replyObj).getJSONObject("discussInfo");
        HuSaHttpParams params = new HuSaHttpParams(this);
        params.put("id", discussInfo.getString("id"));
        http.post("http://203.0.113.1/app/discuss/fakedel", params, false, new HttpCallBack() {
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                KJLoger.log(TAG, "==============" + t);
                // Resetting to 1 makes setJsonArray replace the rows instead of appending to them,
                // so the list is rebuilt from the first page.
                pageNumber = 1;
                loadReplyList();
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                KJLoger.log(TAG, "==============" + strMsg);
            }
        });
    }

    /**
     * Posts the row author's member id together with tzId. The outcome is only logged, and
     * malformed row JSON only prints a stack trace.
     */
    private void gag(String replyObj) {
        try {
            JSONObject memberInfo = new JSONObject(replyObj).getJSONObject("memberInfo");
            String memberId = memberInfo.getString("id");
            HuSaHttpParams params = new HuSaHttpParams(this);
            params.put("gagMemberId", memberId);
            params.put("threadId", tzId);
            http.post("http://203.0.113.1/app/reply/gag", params, new HttpCallBack() {
                @Override
                public void onSuccess(String t) {
                    super.onSuccess(t);
                    KJLoger.log(TAG, "==============" + t);
                }

                @Override
                public void onFailure(int errorNo, String strMsg) {
                    super.onFailure(errorNo, strMsg);
                    KJLoger.log(TAG, "==============" + strMsg);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the title-right menu with the same transparent, outside-dismissable setup as the row
     * menu. widgetClick shows it from the title's right view.
     */
    private void initTitleRightMenuPopuWindow() {
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View sub_view = inflater.inflate(R.layout.pop_reply_list_page_menu, null);
        mTitleRightMenuPopupWindow = new PopupWindow(sub_view,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mTitleRightMenuPopupWindow.setBackgroundDrawable(new ColorDrawable(
                Color.parseColor("#00000000")));
        mTitleRightMenuPopupWindow.setOutsideTouchable(true);
        mTitleRightMenuPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        mTitleRightMenuPopupWindow.update();
        mTitleRightMenuPopupWindow.setTouchable(true);
        mTitleRightMenuPopupWindow.setFocusable(true);
        sub_view.setFocusableInTouchMode(true);
        TextView view = (TextView) sub_view.findViewById(R.id.tv_reply_list_page_menu_share);
        TextView view1 = (TextView) sub_view.findViewById(R.id.tv_reply_list_page_menu_comment);
        TextView view2 = (TextView) sub_view.findViewById(R.id.tv_reply_list_page_menu_del);
    }

    @Override
    public void widgetClick(View v) {
        super.widgetClick(v);
        switch (v.getId()) {
            case R.id.tv_title_right:
                // The offset is half the screen width minus half the view width, converted to dip
                // and negated. For example, 1080/2 − 120/2 = 480 px.
                int xoffInPixels = ScreenTools.instance(this)
                        .getScreenWidth() / 2 - v.getWidth() / 2;
                int xoffInDip = ScreenTools.instance(this)
                        .px2dip(xoffInPixels);
                mTitleRightMenuPopupWindow.showAsDropDown(v, -xoffInDip, 0);
                break;
            case R.id.tv_foot_edit_publish:
                try {
                    // isLogin comes from BaseActivity. A user who is not signed in gets the login
                    // popup instead of a publish request.
                    if (isLogin) {
                        publishDiscuss();
                    } else {
                        mLoginPopWindow.showAtLocation(v, Gravity.LEFT, 0, 0);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // publishDiscuss may have shown the dialog before a JSON error was thrown, so
                    // the dialog is dismissed here.
                    mProgressDialog.dismiss();
                }
                break;
        }
    }

    /**
     * Blank input only shows a toast. Otherwise the dialog is shown and a JSON body with replyId,
     * uid, token, memo and the app version is posted.
     */
    private void publishDiscuss() throws JSONException {
        String content = discussPublishET.getText().toString();
        if (TextUtils.isEmpty(content)) {
            showToast("请输入要发布的内容。");
        } else {
            mProgressDialog.show();
            HuSaHttpParams params = new HuSaHttpParams(this);
            // The uid and token are read again from preferences at the moment of sending.
            String uid = PreferenceHelper.readString(this, "husa_config", "user_uid", "");
            String token = PreferenceHelper.readString(this, "husa_config", "login_token", "");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("replyId", replyId);
            jsonObject.put("uid", uid);
            jsonObject.put("token", token);
            jsonObject.put("memo", content);
            jsonObject.put("av", HuSaUtils.getInstance(this).getVersion());
            params.putJsonParams(jsonObject.toString());
            http.jsonPost("http://203.0.113.1/app/discuss/add", params, false, new HttpCallBack() {
                @Override
                public void onSuccess(String t) {
                    KJLoger.log(TAG, "=====================" + t);
                    // Starts as an empty object, so an unparseable reply is handled like a failed
                    // code: optString returns "" and the toast falls back to the network error
                    // text.
                    JSONObject res = new JSONObject();
                    try {
                        res = new JSONObject(t);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (!"000000".equals(res.optString("code"))) {
                        mProgressDialog.dismiss();
                        showToast(res.optString("msg", getString(R.string.str_net_erro)));
                        super.onSuccess(t);
                        return;
                    }
                    //隐藏软键盘
                    InputMethodManager imm = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    // After a successful publish the keyboard is hidden and the input is emptied
                    // before the list reloads.
                    imm.hideSoftInputFromWindow(discussPublishET.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    discussPublishET.setText("");
                    discussPublishET.clearFocus();
                    mProgressDialog.dismiss();
                    // The list restarts from page 1 so it is reloaded from the first page.
                    pageNumber = 1;
                    loadReplyList();
                    super.onSuccess(t);
                }

                @Override
                public void onFailure(int errorNo, String strMsg) {
                    super.onFailure(errorNo, strMsg);
                    KJLoger.log(TAG, "=====================" + strMsg);
                    mProgressDialog.dismiss();
                }
            });
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Because the header sits at position 0, the last data row's position equals the row
        // count. With 10 rows, lastIndex is 10.
        int itemsLastIndex = myAdapter.getCount() - 1;    //数据集最后一项的索引
        int lastIndex = itemsLastIndex + 1;             //加上列表头部项
        // 停止滚动且已滚动到底部时加载下一页
        if (isLastRow && scrollState == SCROLL_STATE_IDLE
                && visibleLastIndex == lastIndex) {
            // The counter is incremented before the check. When it passes pageNumberMax it stays
            // one above the last page, and isLastRow = false blocks further increments until a
            // page-1 load.
            pageNumber++;
            if (pageNumber <= pageNumberMax) {
                loadReplyList();
            } else {
                isLastRow = false;
                Toast.makeText(this, "没有新的数据了。", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // For example, firstVisibleItem 4 with 7 visible items gives position 10.
        visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
    }

    /**
     * Reads discussArr from the activity directly rather than holding its own copy, so reassigning
     * that field changes what this adapter shows.
     */
    private class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return discussArr.length();
        }

        @Override
        public Object getItem(int position) {
            // Returns null when the row at that position cannot be read as an object.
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(ReplyListPageActivity.this, R.layout.item_discuss, null);
                holder.contentTV = (TextView) convertView.findViewById(R.id.tv_item_discuss_content);
                holder.timeTV = (TextView) convertView.findViewById(R.id.tv_item_discuss_time);
                holder.delIV = (ImageView) convertView.findViewById(R.id.iv_item_discuss_del);
                holder.nickNameTV = (TextView) convertView.findViewById(R.id.tv_item_discuss_nickname);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                final JSONObject discussJson = discussArr.getJSONObject(position);
                final JSONObject memberInfo = discussJson.getJSONObject("memberInfo");
                final JSONObject discussInfo = discussJson.getJSONObject("discussInfo");
                // The badge is cleared first because a recycled view may still carry the author
                // badge from a previous row.
                holder.nickNameTV.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                holder.nickNameTV.setText(memberInfo.getString("nickName"));
                // Marks rows written by the header reply's author.
                if (replyPublichId.equals(memberInfo.getString("id"))) {
                    holder.nickNameTV.setCompoundDrawablesWithIntrinsicBounds(null, null,
                            ContextCompat.getDrawable(ReplyListPageActivity.this, R.mipmap.ic_tz_detail_lz),
                            null);
                }
                holder.contentTV.setText(discussInfo.getString("memo"));
                String time = HuSaUtils.getInstance(ReplyListPageActivity.this)
                        .getDateLabel(nowDate, discussInfo.getString("publishDate"));
                holder.timeTV.setText(time);
                final String disMemberId = memberInfo.getString("id");
                holder.delIV.setClickable(true);
                // The header's author sees the delete icon on every row. Other users see it only
                // on their own rows.
                if (isLZ) {
                    holder.delIV.setVisibility(View.VISIBLE);
                } else {
                    if (disMemberId.equals(uid)) {
                        holder.delIV.setVisibility(View.VISIBLE);
                    } else {
                        holder.delIV.setVisibility(View.GONE);
                    }
                }
                // Each click rebuilds the popup: grade 3 (gag and delete) for the header's author,
                // grade 2 (delete only) for the row's own author, and otherwise a no-permission
                // toast.
                holder.delIV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The offset stays in pixels here. With a 1080 px screen and a 60 px icon
                        // it is 540 − 30 = 510.
                        int xoffInPixels = ScreenTools.instance(ReplyListPageActivity.this)
                                .getScreenWidth() / 2 - v.getWidth() / 2;
                        if (isLZ) {
                            initHfTlPopuWindow(3, discussJson.toString());
                            mHfTlPopupWindow.showAsDropDown(v, -xoffInPixels, 0);
                        } else {
                            if (disMemberId.equals(uid)) {
                                initHfTlPopuWindow(2, discussJson.toString());
                                mHfTlPopupWindow.showAsDropDown(v, -xoffInPixels, 0);
                            } else {
                                showToast("无权限");
                            }
                        }

                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return convertView;
        }

        /**
         * @param mDiscussArr 新加载的数据
         * @param pageSize    加载的页数
         */
        public void setJsonArray(JSONArray mDiscussArr, int pageSize) {
            // pageSize is the page number. A value of 1 replaces the rows and any other value
            // appends. A null array leaves the rows as they are but still notifies the list.
            try {
                if (mDiscussArr != null) {
                    if (pageSize == 1) {
                        discussArr = new JSONArray();
                    }
                    for (int i = 0; i < mDiscussArr.length(); i++) {
                        // Putting at the current length appends each new row after the existing
                        // ones.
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
     * Caches one row's views so getView avoids repeating findViewById on recycled rows.
     */
    private class ViewHolder {
        private TextView contentTV, timeTV, nickNameTV;
        private ImageView delIV;
    }
}
