/*
 * Shows a paged, pull-to-refresh list of order messages and opens the order detail screen for the
 * tapped row. Loading, paging and failure handling follow the coupon list: pageNumber is shared
 * between the refresh callbacks and the adapter, page 1 replaces the rows and later pages append.
 * Each row's text is built from the message subtype and the order id, and its icon comes from the
 * first goods image, if there is one.
 */
package com.dralaria.husa.activity.message;

import android.content.Intent;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.activity.dh.OrderDetailActivity;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.net.HusaHttpCallBack;
import com.dralaria.husa.utils.HuSaUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

public class OrderMessageListActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = OrderMessageListActivity.class.getName();
    @BindView(id = R.id.lv_sys_msg_list)
    private PullToRefreshListView msgListLV;
    @BindView(id = R.id.tv_nothing)
    private TextView nothingTV;

    private MyAdapter mAdapter;

    /**
     * One-based page last requested. It is sent as "start" and tells setData whether to replace or
     * append rows.
     */
    private int pageNumber = 1;
    /**
     * Page total from the last successful response; it bounds pull-up paging.
     */
    private int pageMaxNumber = 1;

    @Override
    public void setRootView() {
        setContentView(R.layout.activity_order_msg_list);
    }

    @Override
    public void initData() {
        super.initData();
        loadMsgList();
    }

    @Override
    public void initWidget() {
        super.initWidget();
        titleTV.setText(getString(R.string.str_order_msg_list));
        rightTV.setVisibility(View.GONE);
        mAdapter = new MyAdapter();
        msgListLV.setAdapter(mAdapter);
        initPullToRefresh();
        msgListLV.setOnItemClickListener(this);
    }

    private void initPullToRefresh() {
        msgListLV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(OrderMessageListActivity.this, System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);

                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Returning to page 1 makes setData discard the current rows rather than append
                // duplicates.
                pageNumber = 1;
                loadMsgList();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // For example, at page 1 of 4 the list advances to page 2. Once pageNumber reaches
                // pageMaxNumber, no request is made.
                if (pageNumber < pageMaxNumber) {
                    pageNumber++;
                    loadMsgList();
                } else {
                    // Nothing is fetched, so the refresh state is ended from a task posted after
                    // 200 ms, and a toast reports that no new data exists.
                    refreshView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            msgListLV.onRefreshComplete();
                            Toast.makeText(OrderMessageListActivity.this, "没有新的数据了。", Toast.LENGTH_SHORT).show();
                        }
                    }, 200);
                }
            }
        });
    }

    private void loadMsgList() {
        HuSaHttpParams params = new HuSaHttpParams(this);
        params.put("messageType", "M_13");
        params.put("start", pageNumber);//加载的页码
        KJLoger.log(TAG,"=============="+params.getUrlParams().toString());
        // Same endpoint as the coupon list, distinguished only by the message type code set above.
        http.post("https://app.shopsite.example/app/message/newlist", params, false, new HusaHttpCallBack() {
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                KJLoger.log(TAG, "============" + t);
            }

            @Override
            public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
                super.onSuccesHusa(jsonObject);
                // Clears the refresh indicator before any JSON reads, so a missing key below
                // cannot leave it spinning.
                msgListLV.onRefreshComplete();
                JSONObject data = jsonObject.getJSONObject("data");
                pageMaxNumber = data.getInt("pages");
                JSONArray list = data.getJSONArray("list");
                // pageNumber still holds the requested page here, which setData relies on to
                // choose between replacing and appending.
                mAdapter.setData(list);
                KJLoger.log(TAG, "============" + jsonObject);

            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                msgListLV.onRefreshComplete();
                // Undoes a pull-up increment so a retry asks for the same page; page 1 is never
                // decremented.
                if (pageNumber > 1) {
                    pageNumber--;
                }
                KJLoger.log(TAG, "============" + strMsg);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        JSONObject data;
        try {
            data = (JSONObject) parent.getItemAtPosition(position);
            JSONObject messageInfo = data.getJSONObject("messageInfo");
            Intent intent = new Intent(OrderMessageListActivity.this, OrderDetailActivity.class);
            // The message's entityId is handed to the detail screen as the "id" extra.
            intent.putExtra("id", messageInfo.getString("entityId"));

            startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private class MyAdapter extends BaseAdapter {
        /**
         * Raw message objects, each read for messageInfo and goodsInfo when bound.
         */
        private JSONArray dataList = new JSONArray();

        @Override
        public int getCount() {
            return dataList.length();
        }

        @Override
        public Object getItem(int position) {
            // Stays null when dataList.get throws for an out-of-range position.
            Object item = null;
            try {
                item = dataList.get(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return item;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates once and caches the three child views in the tag, so recycled rows skip the
            // lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(OrderMessageListActivity.this, R.layout.item_order_msg_list, null);
                holder.contentTV = (TextView) convertView.findViewById(R.id.tv_order_msg_content);
                holder.timeTV = (TextView) convertView.findViewById(R.id.tv_order_msg_time);
                holder.iconIV = (SimpleDraweeView) convertView.findViewById(R.id.iv_order_msg_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            JSONObject data;
            try {
                data = dataList.getJSONObject(position);
                data.getJSONObject("orderInfo");
                JSONObject messageInfo = data.getJSONObject("messageInfo");
                JSONObject goodsInfo = data.getJSONObject("goodsInfo");
                String messageType = messageInfo.getString("messageType");
                // Starts empty, so a subtype other than the two checked shows blank content. Each
                // known code inserts the entityId into its own sentence.
                String msgT = "";
                if ("M_1310".equals(messageType)) {
                    msgT = String.format("您的订单%s已完成，感谢您对呼撒的支持，欢迎您下次光临！", messageInfo.getString("entityId"));
                } else if ("M_1311".equals(messageType)) {
                    msgT = String.format("您的订单%s已发货，请关注物流信息。", messageInfo.getString("entityId"));
                }

                // Clears any image left from a recycled row first, so a message with no images
                // shows no stale icon.
                holder.iconIV.setController(null);
                // isNull is true for a missing key or a JSON null, so getJSONArray is reached only
                // when a value is present.
                if (!goodsInfo.isNull("imageList")) {
                    JSONArray imageList = goodsInfo.getJSONArray("imageList");
                    if (imageList.length() > 0) {
                        // Only the first image URL is loaded, and only when the array is
                        // non-empty.
                        HuSaUtils.getInstance(OrderMessageListActivity.this).useFrescoLoadImage2View(holder.iconIV, imageList.getString(0));
                    }
                }

                holder.contentTV.setText(msgT);
                holder.timeTV.setText(messageInfo.getString("sendDate"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }

        /**
         * Page 1 replaces the rows and later pages append to them. A null list keeps the existing
         * rows and only shows the empty text. An empty later page keeps the rows shown.
         */
        public void setData(JSONArray list) {
            try {
                if (list != null) {
                    // An empty page 1 shows the empty text, while an empty later page leaves it
                    // hidden as long as rows already exist.
                    if (list.length() > 0 || (pageNumber > 1 && dataList.length() > 0)) {
                        nothingTV.setVisibility(View.GONE);
                    } else {
                        nothingTV.setVisibility(View.VISIBLE);
                    }
                    if (pageNumber == 1) {
                        dataList = new JSONArray();
                    }
                    for (int i = 0; i < list.length(); i++) {
                        // Index length() appends, keeping rows in the order the server returned
                        // across pages.
                        dataList.put(dataList.length(), list.getJSONObject(i));
                    }
                } else {
                    nothingTV.setVisibility(View.VISIBLE);
                }
                // Runs even for a null list, so the ListView redraws after every response that
                // setData accepts.
                notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private class ViewHolder {
            private TextView contentTV, timeTV;
            private SimpleDraweeView iconIV;

        }
    }
}
