/*
 * Fetches recharge order records one page at a time and shows them in a list with swipe refresh
 * and load-more. initData builds the adapter and requests the first page, and initWidget attaches
 * that adapter and registers this activity for the swipe callbacks. onRefresh resets pageNumber to
 * 1 and onLoadMore advances it; each then calls loadPayList, whose callback stores the page count
 * and total, stops the swipe indicators and hands the page to the adapter. The adapter replaces
 * its rows on page 1 and appends on later pages. pageNumber is read by the request, the adapter
 * and both paging checks, so it must always hold the page being requested.
 */
package com.dralaria.husa.activity.me;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.net.HusaHttpCallBack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

public class PayListActivity extends BaseActivity implements BaseActivity.OnRefreshListener {

    @BindView(id = R.id.lv_pay_list)
    private ListView contentLV;
    @BindView(id = R.id.tv_mission_nothing)
    private TextView nothingTV;

    private MyAdapter myAdapter;
    /**
     * pageNumber is the 1-based page last requested; pageMaxNumber is overwritten with the
     * server's page count after each successful load.
     */
    private int pageNumber = 1, pageMaxNumber = 1;

    private String TAG = "com.dralaria.husa.activity.me.PayListActivity";
    /**
     * Stays 0 until the first successful response, and onPushEnable treats 0 as having no data.
     */
    private int totalSize = 0;

    @Override
    public void setRootView() {
        setContentView(R.layout.activity_pay_list);
    }

    @Override
    public void showLoadingPW() {
        mLoadingPW.showAtLocation(contentLV, Gravity.CENTER, 0, 0);
    }

    @Override
    public void dismissLoadingPW() {
        mLoadingPW.dismiss();
    }

    @Override
    public void initData() {
        super.initData();

        // The adapter is created here and attached in initWidget, so this must run before
        // initWidget or setAdapter would receive null.
        myAdapter = new MyAdapter();
        loadPayList();
    }

    @Override
    public void initWidget() {
        super.initWidget();

        titleTV.setText(R.string.str_pay_list);
        rightTV.setVisibility(View.GONE);

        contentLV.setAdapter(myAdapter);

        // Passing this makes onRefresh, onLoadMore, onPushEnable and isLoadMore the callbacks of
        // the swipe layout.
        initSwipe(this);
    }

    /**
     * 加载充值记录
     */
    private void loadPayList() {
        HuSaHttpParams params = new HuSaHttpParams(this);
        // The current page goes out as start, which is 1 on the first load and after a refresh.
        params.put("start", pageNumber);
        http.post("http://app.mobile-service.example/app/rechargeorder/mylist", params, new HusaHttpCallBack(this) {
            @Override
            public void onSuccesHusa(JSONObject response) throws JSONException {
                super.onSuccesHusa(response);
                KJLoger.log(TAG, "=========" + response);

                // Both indicators are cleared whichever gesture started the request.
                superSwipeRefreshLayoutRL.setLoadMore(false);
                superSwipeRefreshLayoutRL.setRefreshing(false);

                JSONObject data = response.getJSONObject("data");
                pageMaxNumber = data.getInt("pages");
                totalSize = data.getInt("totalSize");

                // isNull is true for an absent key as well as a JSON null, so either case becomes
                // an empty array instead of a JSONException.
                JSONArray list = data.isNull("list") ? new JSONArray() : data.getJSONArray("list");
                // An empty first page still goes through, so the adapter clears old rows and shows
                // the empty view. An empty later page is skipped, which leaves the loaded rows and
                // the empty-view state untouched.
                if (pageNumber == 1 || list.length() > 0) {
                    myAdapter.setListData(list);
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                // Undoes the increment from onLoadMore so the next load-more asks for the same
                // page again; page 1 is never lowered to 0.
                if (pageNumber > 1) {
                    pageNumber--;
                }
                superSwipeRefreshLayoutRL.setLoadMore(false);
                superSwipeRefreshLayoutRL.setRefreshing(false);

                KJLoger.log(TAG, "=========" + strMsg);
            }
        });
    }

    @Override
    public void onRefresh() {
        pageNumber = 1;
        loadPayList();
    }

    @Override
    public void onLoadMore() {
        pageNumber++;
        loadPayList();
    }

    @Override
    public boolean onPushEnable() {
        // True before any data arrives, and also once pageNumber has passed the last page; with 3
        // pages, that is at pageNumber 4.
        return totalSize == 0 || pageNumber > pageMaxNumber;
    }

    @Override
    public boolean isLoadMore() {
        // True while another page remains; with 3 pages it is true at pageNumber 2 (3 <= 3) and
        // false at 3.
        return (pageNumber + 1) <= pageMaxNumber;
    }

    private class MyAdapter extends BaseAdapter {

        /**
         * Holds every row loaded so far across all pages.
         */
        private JSONArray mDataList = new JSONArray();

        @Override
        public int getCount() {
            return mDataList.length();
        }

        @Override
        public Object getItem(int position) {
            // Returns null for an out-of-range position, because the JSONException is only
            // printed.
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
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row keeps its view references in the tag, so findViewById only runs when
            // a row is first inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(PayListActivity.this, R.layout.item_pay_list, null);
                holder.timeTV = (TextView) convertView.findViewById(R.id.tv_item_pay_list_time);
                holder.moneyTV = (TextView) convertView.findViewById(R.id.tv_pay_list_money);
                holder.nameTV = (TextView) convertView.findViewById(R.id.tv_pay_list_collect_name);
                holder.modeTV = (TextView) convertView.findViewById(R.id.tv_pay_list_mode);
                holder.stateTV = (TextView) convertView.findViewById(R.id.tv_pay_list_state);
                holder.orderNumberTV = (TextView) convertView.findViewById(R.id.tv_pay_list_order_number);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            try {
                JSONObject data = mDataList.getJSONObject(position);
                holder.timeTV.setText(data.getString("createDate"));
                holder.moneyTV.setText(String.format("￥%s", data.getString("amount")));
                holder.orderNumberTV.setText(data.getString("id"));
                holder.nameTV.setText(data.getJSONObject("enterpriseInfo").getString("name"));

                // Only Wechat and Alipay get their own labels; any other value, including an
                // unknown one, is shown as balance payment.
                String rType = data.getString("rType");
                if ("Wechat".equals(rType)) {
                    rType = "微信支付";
                } else if ("Alipay".equals(rType)) {
                    rType = "支付宝支付";
                } else {
                    rType = "余额支付";
                }

                holder.modeTV.setText(rType);

                String status = data.getString("status");
                // Only NoPay is shown as unpaid; every other status shows as paid.
                if ("NoPay".equals(status)) {
                    status = "未付款";
                } else {
                    status = "已付款";
                }

                holder.stateTV.setText(status);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }

        private class ViewHolder {
            private TextView timeTV, moneyTV, nameTV, modeTV, stateTV, orderNumberTV;
        }

        public void setListData(JSONArray list) {
            try {
                if (list != null) {
                    // Empty-view visibility follows only the page being added, not the total row
                    // count.
                    if (list.length() > 0) {
                        nothingTV.setVisibility(View.GONE);
                    } else {
                        nothingTV.setVisibility(View.VISIBLE);
                    }

                    // Page 1 starts a fresh array so a refresh replaces the rows instead of
                    // appending duplicates.
                    if (pageNumber == 1) {
                        mDataList = new JSONArray();
                    }

                    for (int i = 0; i < list.length(); i++) {
                        // Putting at the current length appends, so page 2's rows land after page
                        // 1's.
                        mDataList.put(mDataList.length(), list.getJSONObject(i));
                    }
                } else {
                    nothingTV.setVisibility(View.VISIBLE);
                }

                notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
