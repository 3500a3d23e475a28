/*
 * Shows one reply together with a paged list of the discussions posted under it, and lets the user
 * add a discussion, delete one or gag its author. The reply's JSON arrives in the launching intent
 * and becomes a list header, while loadReplyList fetches pages from the server into the shared
 * discussArr, which the adapter draws. The scroll listener, the publish button and a successful
 * delete all go through loadReplyList, and pageNumber, pageNumberMax and isLoading are the shared
 * state that keeps these requests in step. Whether the current user published the reply (isLZ)
 * decides which rows show a delete icon and which menu the icon opens.
 */
package com.dralaria.husa.activity.life;

import android.app.AlertDialog;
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

public class ArticleReplyListPageActivity extends BaseActivity {
    @BindView(id = R.id.lv_reply_list_page)
    private ListView replyListLV;
    /**
     * Id of the reply whose discussions are listed; sent as "replyId" both when loading pages and
     * when publishing.
     */
    private String replyId = "";
    /**
     * Thread id from the intent, used only as "threadId" when gagging a member.
     */
    private String tzId = "";
    /**
     * Publisher id of the header reply; rows whose member id matches it get the marker drawable
     * beside the nickname.
     */
    private String replyPublichId = "";
    /**
     * 1-based page currently requested. When it is 1, incoming data replaces the list instead of
     * being appended.
     */
    private int pageNumber = 1;
    /**
     * Page count reported by the server in "pages"; paging stops once pageNumber reaches it.
     */
    private int pageNumberMax = 1;
    /**
     * Set while a page request is in flight so that the scroll listener cannot start a second one.
     */
    private boolean isLoading = false;
    /**
     * Backing data of the adapter. It is rebuilt on page 1 and appended to on later pages.
     */
    private JSONArray discussArr = new JSONArray();
    /**
     * True when the logged-in uid equals the header reply's publisher id. Stays false if the
     * header JSON cannot be parsed.
     */
    private boolean isLZ = false;
    private String uid = "";
    private String TAG = this.getClass().getName();
    private MyAdapter myAdapter;
    /**
     * Captured once when the activity is created and used as the reference time for every date
     * label, so labels are not refreshed while the screen stays open.
     */
    private java.util.Date nowDate = new Date();
    /**
     * Recreated on every delete-icon click by initHfTlPopuWindow; its buttons act on the
     * discussion row that was clicked.
     */
    private PopupWindow mHfTlPopupWindow;
    @BindView(id = R.id.iv_foot_edit_select_image)
    private ImageView publistImageSelectIV;
    @BindView(id = R.id.et_foot_edit_publish)
    private EditText discussPublishET;
    @BindView(id = R.id.tv_foot_edit_publish, click = true)
    private TextView pubilshTV;
    /**
     * Built in initData and shown only while a publish request is running.
     */
    private AlertDialog mProgressDialog;

    @Override
    public void setRootView() {
        setContentView(R.layout.activity_reply_list_page);
    }

    /**
     * Builds the dialog without showing it. publishDiscuss shows it, and every exit from a publish
     * request dismisses it.
     */
    private void initProgressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.str_qiniu_up));
        mProgressDialog = builder.create();
    }

    /**
     * Reads the ids and the header JSON from the intent and the user's uid from preferences. It
     * starts the first page request before the header is built, so isLZ and replyPublichId may
     * still be empty if rows are drawn before initReplyHead runs.
     */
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
        initProgressDialog();
    }

    @Override
    public void initWidget() {
        super.initWidget();
        // The image picker in the shared footer is hidden here, so only text can be published on
        // this screen.
        publistImageSelectIV.setVisibility(View.GONE);
        pubilshTV.setOnClickListener(this);
        rightTV.setVisibility(View.GONE);
        myAdapter = new MyAdapter();
        titleTV.setText("详情");
        replyListLV.setAdapter(myAdapter);
        replyListLV.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loads the next page only when scrolling has stopped, no request is pending, more
                // pages exist and the last row is visible. getCount includes the header view.
                // Example: with pages = 3 and pageNumber = 1, reaching the bottom sets pageNumber
                // to 2 and requests it; a failure sets it back to 1.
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
     * Expects JSON with "memberInfo" and "replyInfo" objects. It sets isLZ and replyPublichId,
     * then inflates the header view, fills in icon, nickname, date label and content, and adds one
     * image per URL in "imageList". On a JSON or date-parse error the header is not added.
     */
    private void initReplyHead(String reply) {
        KJLoger.log(TAG, "========" + reply);
        try {
            JSONObject jsonObject = new JSONObject(reply);
            JSONObject memberInfo = jsonObject.getJSONObject("memberInfo");
            JSONObject replyInfo = jsonObject.getJSONObject("replyInfo");
            replyPublichId = replyInfo.getString("publishId");

            // The uid is read in initData before this runs; an empty uid only matches an empty
            // publishId.
            if (replyPublichId.equals(uid)) {
                isLZ = true;
            } else {
                isLZ = false;
            }

            View head = View.inflate(this,
                    R.layout.item_reply_list_head, null);
            CircleImageView icon = (CircleImageView) head
                    .findViewById(R.id.cv_item_reply_list_head_icon);
            TextView nickNameTV = (TextView) head
                    .findViewById(R.id.tv_item_reply_list_head_nickname);
            TextView timeTV = (TextView) head
                    .findViewById(R.id.tv_item_reply_list_head_time);
            TextView contentTV = (TextView) head
                    .findViewById(R.id.tv_item_reply_list_head_content);
            LinearLayout photoFL = (LinearLayout) head
                    .findViewById(R.id.ll_item_reply_list_head_photo);
            String time = HuSaUtils.getInstance(this).getDateLabel(nowDate,
                    replyInfo.getString("publishDate"));

            HuSaUtils.getInstance(this).loadImage2View(icon,
                    memberInfo.getString("icon"));
            nickNameTV.setText(memberInfo.getString("nickName"));
            timeTV.setText(time);
            contentTV.setText(replyInfo.getString("content"));
            if (!replyInfo.isNull("imageList")) {
                final JSONArray imageList = replyInfo.getJSONArray("imageList");
                // Each image is made a square as wide as the screen and stretched with FIT_XY, so
                // pictures fill the width whatever their aspect ratio.
                int w = ScreenTools.instance(this).getScreenWidth();
                for (int i = 0; i < imageList.length(); i++) {
                    String imageUrl = imageList.getString(i);
                    ImageView imageView = new ImageView(this);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    imageView.setLayoutParams(new ViewGroup.LayoutParams(w, w));
                    HuSaUtils.getInstance(this).loadImage2View(imageView,
                            imageUrl);
                    // Copied into a final local so the click listener opens the viewer at the
                    // image that was tapped.
                    final int finalI = i;
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(ArticleReplyListPageActivity.this,
                                    PhotoLookActivity.class);
                            // The viewer gets the whole list as a JSON string plus the start
                            // index, so the user can page through all images of the reply.
                            intent.putExtra("imageList", imageList.toString());
                            intent.putExtra("index", finalI);
                            intent.putExtra("isCanlooper", false);
                            startActivity(intent);
                        }
                    });
                    photoFL.addView(imageView, i);
                }
            }

            replyListLV.addHeaderView(head);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    /**
     * Requests page pageNumber of discussions for replyId. On a "000000" code it updates
     * pageNumberMax and hands the list to the adapter, which replaces or appends depending on the
     * page. Any other code is ignored apart from clearing isLoading.
     */
    private void loadReplyList() {
        isLoading = true;
        HuSaHttpParams params = new HuSaHttpParams(this);
        params.put("start", pageNumber);
        params.put("replyId", replyId);
        KJLoger.log(TAG, "=================1=====" + params.getUrlParams());
        http.post("http://203.0.113.1/app/article_discuss/list", params, false,
                new HttpCallBack() {
                    @Override
                    public void onSuccess(String t) {
                        KJLoger.log(TAG, "=========2=============" + t);
                        // Cleared before parsing so that a malformed body does not leave paging
                        // blocked.
                        isLoading = false;
                        try {
                            JSONObject jsonObject = new JSONObject(t);
                            if ("000000".equals(jsonObject
                                    .getString("code"))) {
                                JSONObject data = jsonObject
                                        .getJSONObject("data");
                                pageNumberMax = data.getInt("pages");
                                if (!data.isNull("list")) {
                                    myAdapter.setJsonArray(data.getJSONArray("list"), pageNumber);
                                    myAdapter.notifyDataSetChanged();
                                } else if (pageNumber == 1) {
                                    discussArr = new JSONArray();
                                    myAdapter.notifyDataSetChanged();
                                }
                            }
                        } catch (JSONException e) {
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
                        // Undoes the increment made by the scroll listener so the same page is
                        // asked for again on the next scroll. Page 1 is never decremented below 1.
                        if (pageNumber > 1) {
                            pageNumber--;
                        }
                        showToast(getString(R.string.str_net_erro));
                    }
                });
    }

    /**
     * Adapter over discussArr. Each row shows a nickname, content, date label and a delete icon
     * whose visibility and menu depend on isLZ and on who wrote the row.
     */
    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return discussArr.length();
        }

        @Override
        public Object getItem(int i) {
            // Returns null when the element at i is not a JSON object.
            JSONObject jsonObject = null;
            try {
                jsonObject = discussArr.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            // Standard holder pattern: a new row caches its child views in a tag, and a recycled
            // row reuses them.
            ViewHolder holder = null;
            if (null == view) {
                holder = new ViewHolder();
                view = View.inflate(ArticleReplyListPageActivity.this,
                        R.layout.item_discuss, null);
                holder.contentTV = (TextView) view
                        .findViewById(R.id.tv_item_discuss_content);
                holder.timeTV = (TextView) view
                        .findViewById(R.id.tv_item_discuss_time);
                holder.delIV = (ImageView) view
                        .findViewById(R.id.iv_item_discuss_del);
                holder.nickNameTV = (TextView) view
                        .findViewById(R.id.tv_item_discuss_nickname);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            try {
                final JSONObject discussJson = discussArr.getJSONObject(i);
                JSONObject memberInfo = discussJson
                        .getJSONObject("memberInfo");
                JSONObject discussInfo = discussJson
                        .getJSONObject("discussInfo");
                // The drawable is cleared first because rows are recycled; without this a marker
                // set for the reply's publisher would stay on a reused row showing someone else.
                holder.nickNameTV.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                holder.nickNameTV.setText(memberInfo.getString("nickName"));

                if (replyPublichId.equals(memberInfo.getString("id"))) {
                    holder.nickNameTV
                            .setCompoundDrawablesWithIntrinsicBounds(
                                    null,
                                    null,
                                    ContextCompat.getDrawable(ArticleReplyListPageActivity.this,
                                            R.mipmap.ic_tz_detail_lz)
                                    , null);
                }
                holder.contentTV.setText(discussInfo.getString("memo"));
                String time = HuSaUtils.getInstance(
                        ArticleReplyListPageActivity.this).getDateLabel(nowDate,
                        discussInfo.getString("publishDate"));
                holder.timeTV.setText(time);
                String disMemberId = memberInfo.getString("id");
                // A row is the user's own when its member id equals the stored uid.
                final boolean isMyDiscuss = disMemberId.equals(uid);

                // The delete icon is shown for the reply's publisher on every row and for other
                // users only on their own rows. It is set both ways each time for the same
                // recycling reason as the drawable.
                if (!isMyDiscuss && !isLZ) {
                    holder.delIV.setVisibility(View.GONE);
                } else {
                    holder.delIV.setVisibility(View.VISIBLE);
                }

                holder.delIV.setClickable(true);
                holder.delIV
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // isLZ is checked first, so a publisher deleting their own
                                // discussion gets grade 3, not 2. The popup is anchored below the
                                // icon and shifted left by sixteen icon widths from its left edge.
                                if (isLZ) {
                                    initHfTlPopuWindow(3, discussJson.toString());
                                    mHfTlPopupWindow
                                            .showAsDropDown(view,
                                                    view.getLeft()
                                                            - view.getWidth()
                                                            * 16, 0);
                                } else if (isMyDiscuss) {
                                    initHfTlPopuWindow(2, discussJson.toString());
                                    mHfTlPopupWindow
                                            .showAsDropDown(view,
                                                    view.getLeft()
                                                            - view.getWidth()
                                                            * 16, 0);
                                } else {
                                    // Only reachable if the icon was visible and clickable, which
                                    // the visibility rule above normally prevents.
                                    showToast("无权限");
                                }
                            }
                        });

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            return view;
        }

        /**
         * The second argument receives the page number. On page 1 the array is replaced before
         * appending; on later pages the items are added after the existing ones. Example: 10 items
         * plus page 2 with 10 items gives 20. A null array still triggers a refresh.
         */
        public void setJsonArray(JSONArray mDiscussArr, int pageSize) {
            try {
                if (mDiscussArr != null) {
                    if (pageSize == 1) {
                        discussArr = new JSONArray();
                    }
                    for (int i = 0; i < mDiscussArr.length(); i++) {

                        discussArr.put(discussArr.length(),
                                mDiscussArr.getJSONObject(i));
                    }
                }

                notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Cache of the child views of one item_discuss row, stored as the row view's tag.
     */
    private class ViewHolder {
        private TextView contentTV;
        private ImageView delIV;
        private TextView timeTV;
        private TextView nickNameTV;
    }

    /**
     * Builds a new popup menu for one discussion. The replyId parameter holds that discussion's
     * full JSON string, not the field of the same name. The delete entry is made visible for
     * grades 2 and 3, which are the only values passed in. The gag entry's visibility is not
     * changed here.
     */
    private void initHfTlPopuWindow(int grade, final String replyId) {

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View sub_view = inflater.inflate(R.layout.pop_tz_detail_menu, null);
        mHfTlPopupWindow = new PopupWindow(sub_view, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable is set so that setOutsideTouchable lets a touch outside the popup
        // dismiss it.
        ColorDrawable cd = new ColorDrawable(
                Color.parseColor("#00000000"));
        mHfTlPopupWindow.setBackgroundDrawable(cd);
        mHfTlPopupWindow.setOutsideTouchable(true);
        mHfTlPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        mHfTlPopupWindow.update();
        mHfTlPopupWindow.setTouchable(true);
        mHfTlPopupWindow.setFocusable(true);
        sub_view.setFocusableInTouchMode(true);

        TextView stopTV = (TextView) sub_view
                .findViewById(R.id.tv_tz_detail_ht_menu_stop);
        TextView delTV = (TextView) sub_view
                .findViewById(R.id.tv_tz_detail_ht_menu_del);
        switch (grade) {
            case 2:
            case 3:
                delTV.setVisibility(View.VISIBLE);
                break;
        }
        stopTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                // The gag request is sent before the menu is dismissed; its result is only logged.
                gag(replyId);
                mHfTlPopupWindow.dismiss();

            }
        });

        delTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The menu is dismissed first, so it closes even if the discussion JSON cannot be
                // parsed.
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
     * Takes a discussion's JSON and sends its discussInfo "id" to the delete endpoint. A
     * successful HTTP response always reloads from page 1 and toasts the server's "msg", whatever
     * code the body holds.
     */
    private void deleteHF(String replyObj) throws JSONException {
        JSONObject discussInfo = new JSONObject(replyObj)
                .getJSONObject("discussInfo");
        HuSaHttpParams params = new HuSaHttpParams(this);
        params.put("id", discussInfo.getString("id"));
        http.post("http://203.0.113.1/app/article_discuss/del", params, false,
                new HttpCallBack() {
                    @Override
                    public void onSuccess(String t) {
                        super.onSuccess(t);
                        KJLoger.log(TAG, "=========4=====" + t);
                        // Resetting to page 1 makes setJsonArray rebuild the list, so the deleted
                        // row disappears and paging starts over.
                        pageNumber = 1;
                        loadReplyList();
                        try {
                            JSONObject jsonO = new JSONObject(t);
                            showToast(jsonO.getString("msg"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(int errorNo, String strMsg) {
                        super.onFailure(errorNo, strMsg);
                        KJLoger.log(TAG, "=======5=======" + strMsg);
                    }
                });
    }

    /**
     * Takes a discussion's JSON and asks the server to gag its author in thread tzId. Both
     * callbacks only log, so the user gets no feedback in either case.
     */
    private void gag(String replyObj) {
        try {
            String memberId = new JSONObject(replyObj)
                    .getJSONObject("memberInfo").getString("id");
            HuSaHttpParams params = new HuSaHttpParams(this);
            params.put("gagMemberId", memberId);
            params.put("threadId", tzId);
            http.post("http://203.0.113.1/app/reply/gag", params, new HttpCallBack() {
                @Override
                public void onSuccess(String t) {
                    super.onSuccess(t);
                    KJLoger.log(TAG, "=====6=========" + t);

                }

                @Override
                public void onFailure(int errorNo, String strMsg) {
                    super.onFailure(errorNo, strMsg);
                    KJLoger.log(TAG, "=========7=====" + strMsg);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Only the publish button is handled here. A logged-out user gets the login popup instead of a
     * request. A JSONException from building the request body dismisses the progress dialog.
     */
    @Override
    public void widgetClick(View v) {
        super.widgetClick(v);
        switch (v.getId()) {
            case R.id.tv_foot_edit_publish:
                try {
                    if (isLogin) {
                        publishDiscuss();
                    } else {
                        mLoginPopWindow.showAtLocation(v, Gravity.LEFT, 0, 0);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mProgressDialog.dismiss();
                }
                break;
        }
    }

    /**
     * Rejects empty input with a toast. Otherwise it shows the progress dialog and posts a JSON
     * body with replyId, the stored uid and token, the text as "memo" and the app version as "av".
     */
    private void publishDiscuss() throws JSONException {
        String content = discussPublishET.getText().toString();
        if (TextUtils.isEmpty(content)) {
            showToast("请输入要发布的内容。");
        } else {
            mProgressDialog.show();
            HuSaHttpParams params = new HuSaHttpParams(this);
            // The uid is read again from preferences into a local that shadows the field, so the
            // value at click time is sent.
            String uid = PreferenceHelper.readString(this,
                    "husa_config", "user_uid", "");
            String token = PreferenceHelper.readString(this,
                    "husa_config", "login_token", "");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("replyId", replyId);
            jsonObject.put("uid", uid);
            jsonObject.put("token", token);
            jsonObject.put("memo", content);
            jsonObject.put("av", HuSaUtils.getInstance(this).getVersion());
            params.putJsonParams(jsonObject.toString());
            http.jsonPost("http://203.0.113.1/app/article_discuss/add", params,
                    false, new HttpCallBack() {
                        @Override
                        public void onSuccess(String t) {
                            KJLoger.log(TAG, "================8=====" + t);
                            // Stays empty if the body cannot be parsed, so a malformed response is
                            // handled like a failure code.
                            String code = "";
                            try {
                                code = new JSONObject(t).getString("code");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // On failure the dialog is closed and the typed text is kept so the
                            // user can retry.
                            if (!"000000".equals(code)) {
                                mProgressDialog.dismiss();
                                showToast(getString(R.string.str_net_erro));
                                super.onSuccess(t);
                                return;
                            }
                            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                                    .hideSoftInputFromWindow(discussPublishET
                                            .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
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
                            // Dismissed here as well; otherwise a network failure would leave the
                            // dialog open.
                            mProgressDialog.dismiss();
                        }
                    });
        }

    }


}
