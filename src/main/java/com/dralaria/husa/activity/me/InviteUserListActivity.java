/*
 * Shows the paged list of users the signed-in user has invited, with pull-to-refresh and
 * load-more, plus title buttons that open the invite QR code screen or share an invite link
 * carrying the stored uid. loadData posts the current pageNumber, and its callback hands the
 * returned list to MyAdapter, which replaces the rows on page 1 and appends them on later pages.
 * pageNumber, pageMaxNumber and loadGeneration are shared between the swipe callbacks and the HTTP
 * callback. A refresh bumps loadGeneration so that late responses from earlier requests are
 * ignored. restorePage rolls back a load-more page whose request failed or returned an unusable
 * body.
 */
package com.dralaria.husa.activity.me;

import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.net.HusaHttpCallBack;
import com.dralaria.husa.utils.HuSaUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.PreferenceHelper;

public class InviteUserListActivity extends BaseActivity implements BaseActivity.OnRefreshListener {

    @BindView(id = R.id.lv_invite_user_list)
    private ListView inviteUserListLV;
    @BindView(id = R.id.tv_nothing)
    private TextView nothingTV;
    @BindView(id = R.id.tv_title_qrcode, click = true)
    private ImageView qrcodeIV;
    @BindView(id = R.id.iv_title_share, click = true)
    private ImageView shareIV;

    /**
     * Format template; initData replaces its single %s with the stored uid once, after which the
     * string holds no placeholder.
     */
    private String shareInviteUrl = "http://app.vendor.example/app/mobi/member/invitation?uid=%s";
    private String TAG = this.getClass().getName();
    private MyAdapter myAdapter;
    private int pageNumber = 1;
    private int pageMaxNumber = 1;
    private int totalSize = 0;
    /**
     * Counts refreshes; each request captures it so a response sent before the latest refresh can
     * be recognized and dropped.
     */
    private int loadGeneration = 0;

    @Override
    public void setRootView() {
        setContentView(R.layout.activity_invite_user_list);
    }

    @Override
    public void showLoadingPW() {
        mLoadingPW.showAtLocation(qrcodeIV, Gravity.CENTER, 0, 0);
    }

    @Override
    public void dismissLoadingPW() {
        mLoadingPW.dismiss();
    }

    @Override
    public void widgetClick(View v) {
        super.widgetClick(v);
        switch (v.getId()) {
            case R.id.tv_title_qrcode:
                showInviteQRCode();
                break;
            case R.id.iv_title_share:
                goShareInviteRegister();
                break;
            default:
                break;
        }
    }

    @Override
    public void initData() {
        super.initData();
        loadData();
        initSwipe(InviteUserListActivity.this);
        String uid = PreferenceHelper.readString(this, "husa_config", "user_uid", "");
        shareInviteUrl = String.format(shareInviteUrl, uid);
    }

    private void loadData() {
        HuSaHttpParams params = new HuSaHttpParams(this);
        params.put("start", pageNumber);
        // Captured at send time so the callback can compare them with the state when the response
        // arrives.
        final int generation = loadGeneration;
        final int requestPage = pageNumber;
        http.post("http://app.vendor.example/app/invitation/mylist", params, false, new HusaHttpCallBack(InviteUserListActivity.this) {

            @Override
            public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
                super.onSuccesHusa(jsonObject);
                superSwipeRefreshLayoutRL.setLoadMore(false);
                superSwipeRefreshLayoutRL.setRefreshing(false);
                KJLoger.log(TAG, "============" + jsonObject);
                // The spinners are stopped before this check so that stale responses still end the
                // loading state. For example, a load-more for page 3 is sent with generation 0,
                // then a refresh raises loadGeneration to 1; the late page-3 reply is dropped
                // instead of being appended to the refreshed list.
                if (generation != loadGeneration) {
                    return;
                }
                JSONArray list;
                // If data, list or pages is missing, the page is rolled back and the exception is
                // rethrown to the caller of onSuccesHusa.
                try {
                    JSONObject data = jsonObject.getJSONObject("data");
                    list = data.getJSONArray("list");
                    pageMaxNumber = data.getInt("pages");
                } catch (JSONException e) {
                    restorePage(generation, requestPage);
                    throw e;
                }
                // setData reads pageNumber to decide between replacing and appending rows.
                myAdapter.setData(list);
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                KJLoger.log(TAG, "============" + strMsg);
                superSwipeRefreshLayoutRL.setLoadMore(false);
                superSwipeRefreshLayoutRL.setRefreshing(false);
                restorePage(generation, requestPage);
            }
        });
    }

    /**
     * Undoes the increment made by onLoadMore, but only when no refresh happened since the
     * request, the page was past 1, and no later load-more has moved pageNumber. For example, when
     * pageNumber goes from 2 to 3 and the page-3 request fails, pageNumber returns to 2, so the
     * next load-more asks for page 3 again.
     */
    private void restorePage(int generation, int requestPage) {
        if (generation == loadGeneration && requestPage > 1 && pageNumber == requestPage) {
            pageNumber = requestPage - 1;
        }
    }


    @Override
    public void initWidget() {
        super.initWidget();
        myAdapter = new MyAdapter();
        titleTV.setText(this.getString(R.string.str_invite_user_list));
        inviteUserListLV.setAdapter(myAdapter);
    }

    private void goShareInviteRegister() {
        HuSaUtils.getInstance(InviteUserListActivity.this).showShare("注册得奖励", "快来注册吧", shareInviteUrl);
    }

    private void showInviteQRCode() {
        Intent intent = new Intent(InviteUserListActivity.this, InviteQRCodeActivity.class);
        startActivity(intent);
    }


    @Override
    public void onRefresh() {
        // Starting at page 1 makes setData replace the rows; bumping the generation stops older
        // in-flight requests from appending or rolling back.
        pageNumber = 1;
        loadGeneration++;
        loadData();
    }

    @Override
    public void onLoadMore() {
        // Incremented before the request is sent; restorePage reverts it if the request does not
        // succeed.
        pageNumber++;
        loadData();
    }

    @Override
    public boolean onPushEnable() {
        return (totalSize == 0 || pageNumber > pageMaxNumber);
    }

    @Override
    public boolean isLoadMore() {
        // True while another page remains. With pageMaxNumber 3, page 2 gives 3 ≤ 3 (true) and
        // page 3 gives false. Before the first response pageMaxNumber is 1, so no more pages are
        // offered.
        return pageNumber + 1 <= pageMaxNumber;

    }

    /**
     * Adapter over the accumulated invite records, one row per JSON object.
     */
    private class MyAdapter extends BaseAdapter {

        /**
         * Grows across pages and is swapped for a new array when page 1 loads.
         */
        private JSONArray mDataList = new JSONArray();

        @Override
        public int getCount() {
            return mDataList.length();
        }

        @Override
        public Object getItem(int position) {
            // Returns null when the element at position cannot be read as a JSON object.
            JSONObject jsonObject = null;
            try {
                jsonObject = mDataList.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Reuses a recycled row and its holder so the text view is looked up only once per
            // inflated view.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(InviteUserListActivity.this, R.layout.item_invite_user_list, null);
                holder.timeTV = (TextView) convertView.findViewById(R.id.tv_item_invite_user_list_content_time);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                JSONObject data = mDataList.getJSONObject(position);
                // HTML template; Html.fromHtml renders the font tag, so memberName shows in color
                // after recordDate.
                String time = "您于%s成功邀请<font color=\"#8b2d30\">%s</font>成功注册。";
                Spanned spanned = Html.fromHtml(String.format(time, data.getString("recordDate"), data.getString("memberName")));
                holder.timeTV.setText(spanned);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }

        public void setData(JSONArray list) {
            try {
                if (list != null) {
                    // The empty view shows when page 1 is empty; an empty later page keeps the
                    // rows already shown.
                    if (list.length() > 0 || (pageNumber > 1 && mDataList.length() > 0)) {
                        nothingTV.setVisibility(View.GONE);
                    } else {
                        nothingTV.setVisibility(View.VISIBLE);

                    }
                    // A fresh array on page 1 makes a refresh replace the old rows instead of
                    // appending to them.
                    if (pageNumber == 1) {
                        mDataList = new JSONArray();
                    }
                    for (int i = 0; i < list.length(); i++) {
                        // Writing at index length appends each record after the existing rows.
                        mDataList.put(mDataList.length(), list.getJSONObject(i));

                    }
                }
                // Runs even when list is null, so the list view still redraws.
                notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private class ViewHolder {
            private TextView timeTV;
        }
    }
}
