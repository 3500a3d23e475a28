/*
 * Shows a paged, pull-to-refresh list of coupon messages and opens the tapped coupon's detail page
 * in a web activity. initData asks for page 1. Pulling down resets pageNumber to 1 and fetches
 * again, and pulling up moves it forward while it is below the page count the server last
 * reported. Each response list goes to the adapter, which reads the same pageNumber to decide
 * whether to replace or append rows. A failed request undoes a page advance, so the next pull-up
 * asks for the same page again.
 */
package com.dralaria.husa.activity.message;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.activity.RecommendWebActivity;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.net.HusaHttpCallBack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

public class CardMessageListActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = CardMessageListActivity.class.getName();
    @BindView(id = R.id.lv_sys_msg_list)
    private PullToRefreshListView msgListLV;
    @BindView(id = R.id.tv_nothing)
    private TextView nothingTV;

    private MyAdapter mAdapter;

    /**
     * One-based page most recently requested, sent as "start"; setData also reads it, and a value
     * of 1 makes it discard the old rows.
     */
    private int pageNumber = 1;
    /**
     * Total page count from the last successful response. It starts at 1, so a pull-up before any
     * data arrives goes straight to the "no more data" branch.
     */
    private int pageMaxNumber = 1;

    @Override
    public void setRootView() {
        setContentView(R.layout.activity_sys_msg_list);
    }

    @Override
    public void initData() {
        super.initData();
        // Requests the first page. The callback uses mAdapter, which initWidget creates.
        loadMsgList();
    }

    @Override
    public void initWidget() {
        super.initWidget();
        titleTV.setText(getString(R.string.str_card_msg_list));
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
                String label = DateUtils.formatDateTime(CardMessageListActivity.this, System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);

                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Going back to page 1 makes setData replace the list instead of appending the
                // same rows again.
                pageNumber = 1;
                loadMsgList();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // With pageNumber 2 and pageMaxNumber 3, page 3 is requested. At 3 of 3 the else
                // branch runs and nothing is fetched.
                if (pageNumber < pageMaxNumber) {
                    pageNumber++;
                    loadMsgList();
                } else {
                    // No request is made here, so the refreshing state is ended after 200 ms by a
                    // posted task, and a toast reports that there is no new data.
                    refreshView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            msgListLV.onRefreshComplete();
                            Toast.makeText(CardMessageListActivity.this, "没有新的数据了。", Toast.LENGTH_SHORT).show();
                        }
                    }, 200);
                }
            }
        });
    }

    private void loadMsgList() {
        HuSaHttpParams params = new HuSaHttpParams(this);
        // Only the message type code and the page number are set. The order message list posts to
        // the same endpoint with a different code.
        params.put("messageType", "M_14");
        params.put("start", pageNumber);//加载的页码
        http.post("https://app.shopsite.example/app/message/newlist", params, false, new HusaHttpCallBack() {
            @Override
            public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
                super.onSuccesHusa(jsonObject);
                // Ends the refresh indicator before parsing, so it is cleared even if one of the
                // JSON reads below throws.
                msgListLV.onRefreshComplete();
                JSONObject data = jsonObject.getJSONObject("data");
                // Refreshes the page bound that later pull-ups are checked against.
                pageMaxNumber = data.getInt("pages");
                JSONArray list = data.getJSONArray("list");
                // setData runs while pageNumber still holds the page just requested, so page 1
                // replaces the rows and later pages extend them.
                mAdapter.setData(list);
                KJLoger.log(TAG, "============" + jsonObject);
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                msgListLV.onRefreshComplete();
                // Takes back the increment made by the pull-up. If 2 was advanced to 3 and the
                // request fails, it returns to 2, so the next pull-up asks for 3 again. Page 1 is
                // left as is.
                if (pageNumber > 1) {
                    pageNumber--;
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        JSONObject data;
        try {
            // The item is the raw message object the adapter stored; its messageInfo.entityId
            // fills the %s of the detail address, which is passed as the "url" extra.
            data = (JSONObject) parent.getItemAtPosition(position);
            JSONObject messageInfo = data.getJSONObject("messageInfo");
            String url = "https://app.shopsite.example/app/coupon/pagedetail?id=%s";
            Intent intent = new Intent(CardMessageListActivity.this, RecommendWebActivity.class);
            intent.putExtra("url", String.format(url, messageInfo.getString("entityId")));
            startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private class MyAdapter extends BaseAdapter {
        /**
         * Raw message objects, each holding couponInfo and messageInfo. Replaced on page 1 and
         * extended on later pages.
         */
        private JSONArray dataList = new JSONArray();

        @Override
        public int getCount() {
            return dataList.length();
        }

        @Override
        public Object getItem(int position) {
            // An out-of-range position throws a JSONException inside, which is caught here, so
            // null is returned.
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
            // Inflates the row layout once and caches its child views in the tag; a recycled view
            // reuses that holder instead of calling findViewById again.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(CardMessageListActivity.this, R.layout.item_card_msg_list, null);
                holder.typeTV = (TextView) convertView.findViewById(R.id.tv_item_card_type);
                holder.contentTV = (TextView) convertView.findViewById(R.id.tv_item_card_content);
                holder.moneyTV = (TextView) convertView.findViewById(R.id.tv_item_card_money);
                holder.dateTV = (TextView) convertView.findViewById(R.id.tv_item_card_time);
                holder.dateLL = (LinearLayout) convertView.findViewById(R.id.ll_item_card_date);
                holder.itemLL = (LinearLayout) convertView.findViewById(R.id.ll_card_list_item);
                holder.timeTV = (TextView) convertView.findViewById(R.id.tv_card_msg_time);
                holder.cardFgV = convertView.findViewById(R.id.v_card_fg);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            JSONObject data;
            try {
                data = dataList.getJSONObject(position);
                JSONObject card = data.getJSONObject("couponInfo");
                JSONObject messageInfo = data.getJSONObject("messageInfo");
                String time = messageInfo.getString("sendDate");
                holder.timeTV.setText(time);
                int bgDateId;
                int bgItemId;
                // Every row gets the same red backgrounds, foreground icon and text colour; none
                // of them depend on the coupon data.
                bgDateId = R.drawable.bg_round_card_red;
                bgItemId = R.drawable.bg_round_card_dashed_red;

                holder.cardFgV.setBackground(ContextCompat.getDrawable(CardMessageListActivity.this, R.mipmap.ic_card_yes));

                holder.contentTV.setTextColor(ContextCompat.getColor(CardMessageListActivity.this, R.color.skin_changeskin_husa_text_color_two));

                holder.dateLL.setBackground(ContextCompat.getDrawable(CardMessageListActivity.this, bgDateId));
                holder.itemLL.setBackground(ContextCompat.getDrawable(CardMessageListActivity.this, bgItemId));

                // Each known type code sets a label. The first three show the deduction followed
                // by ￥, so "10" becomes "10￥"; "Shiwu" shows a free label instead. Any other type
                // sets neither text, so a recycled row keeps its earlier values.
                String type = card.getString("type");
                if ("Lijian".equals(type)) {
                    holder.typeTV.setText("立减券");
                    holder.moneyTV.setText(String.format("%s￥", card.getString("deduction")));
                } else if ("Zhekou".equals(type)) {
                    holder.typeTV.setText("折扣券");
                    holder.moneyTV.setText(String.format("%s￥", card.getString("deduction")));
                } else if ("Daijin".equals(type)) {
                    holder.typeTV.setText("代金券");
                    holder.moneyTV.setText(String.format("%s￥", card.getString("deduction")));
                } else if ("Shiwu".equals(type)) {
                    holder.typeTV.setText("礼品券");
                    holder.moneyTV.setText("免费");
                }

                holder.contentTV.setText(messageInfo.getString("memo"));
                // Builds the validity line from the coupon's startDate and endDate.
                holder.dateTV.setText(String.format("有效期：%s 至 %s", card.getString("startDate"), card.getString("endDate")));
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
                    // If page 1 returns an empty list, the empty text is shown. If page 2 returns
                    // an empty list while 20 rows are on screen, it stays hidden.
                    if (list.length() > 0 || (pageNumber > 1 && dataList.length() > 0)) {
                        nothingTV.setVisibility(View.GONE);
                    } else {
                        nothingTV.setVisibility(View.VISIBLE);
                    }
                    if (pageNumber == 1) {
                        dataList = new JSONArray();
                    }
                    for (int i = 0; i < list.length(); i++) {
                        // Putting at index length() appends, so the rows keep server order across
                        // pages.
                        dataList.put(dataList.length(), list.getJSONObject(i));
                    }
                } else {
                    nothingTV.setVisibility(View.VISIBLE);
                }
                // Called on every path that does not throw, including a null list, so the ListView
                // redraws.
                notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private class ViewHolder {
            private TextView typeTV, contentTV, moneyTV, dateTV, timeTV;
            private LinearLayout dateLL, itemLL;
            private View cardFgV;

        }
    }


}
