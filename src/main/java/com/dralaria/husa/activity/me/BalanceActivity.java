/*
 * Shows the account balance in a list header above a list of balance records, both filled from one
 * server response. loadHsb sends no page parameter; it writes data.rmb into the header and
 * replaces the adapter's records with data.rmbList. Header buttons open withdraw, recharge and the
 * full record list, and returning from withdraw or recharge reloads. Pull-to-refresh uses a custom
 * header whose prompt, arrow and spinner are switched by the pull callbacks.
 */
package com.dralaria.husa.activity.me;

import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.net.HusaHttpCallBack;
import com.dralaria.husa.ui.SuperSwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

public class BalanceActivity extends BaseActivity {

    private String TAG = "com.dralaria.husa.activity.me.BalanceActivity";

    @BindView(id = R.id.lv_balance)
    private ListView hsbLV;

    /**
     * Lives inside the list header and is found in initHead rather than bound, so initHead must
     * run before a load response writes the balance.
     */
    private TextView balaceTV;

    private MyAdapter myAdapter;
    @BindView(id = R.id.rl_balance)
    private SuperSwipeRefreshLayout messageContentRL;
    private int pageNumber;
    private int pageMaxNumber;
    private ProgressBar footerProgressBar;
    private TextView footerTextView;
    private ImageView footerImageView;

    /**
     * Views of the pull-to-refresh header, created in createHeaderView and updated by the pull
     * callbacks.
     */
    private TextView textView;
    private ProgressBar progressBar;
    private ImageView imageView;

    @Override
    public void setRootView() {
        setContentView(R.layout.activity_balance);
    }

    @Override
    public void showLoadingPW() {
        mLoadingPW.showAtLocation(hsbLV, Gravity.CENTER, 0, 0);
    }

    @Override
    public void dismissLoadingPW() {
        mLoadingPW.dismiss();

    }

    @Override
    public void initData() {

        super.initData();
        loadHsb();
    }

    @Override
    public void initWidget() {
        super.initWidget();

        // Created before initHead because initHead sets it as the list's adapter.
        myAdapter = new MyAdapter();

        initHead();
        titleTV.setText("余额");
        rightTV.setVisibility(View.GONE);

        initSwipe();
    }

    private View createHeaderView() {
        View inflate = LayoutInflater.from(this).inflate(R.layout.head_refresh, null);

        progressBar = (ProgressBar) inflate.findViewById(R.id.pb_view);
        textView = (TextView) inflate.findViewById(R.id.text_view);
        textView.setText("下拉刷新");

        imageView = (ImageView) inflate.findViewById(R.id.image_view);
        // Starts with the arrow shown and the spinner hidden; onRefresh swaps them.
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageResource(R.drawable.default_ptr_flip);
        progressBar.setVisibility(View.GONE);

        return inflate;
    }

    private void initSwipe() {
        messageContentRL.setHeaderView(createHeaderView());
        messageContentRL.setTargetScrollWithLayout(true);
        messageContentRL.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {
            @Override
            public void onRefresh() {
                // Switches the header to its spinner and reloads; loadHsb's callbacks end the
                // refreshing state.
                textView.setText("正在刷新");
                imageView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                pageNumber = 1;
                loadHsb();
            }

            @Override
            public void onPullDistance(int distance) {
                //刷新距离
            }

            @Override
            public void onPullEnable(boolean enable) {
                // When enable is true, the prompt changes and the arrow turns 180 degrees; false
                // restores both. The spinner stays hidden either way.
                textView.setText(enable ? "松开刷新" : "下拉刷新");
                imageView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                imageView.setRotation(enable ? 180 : 0);
            }
        });

    }

    private void initHead() {
        View headView = LayoutInflater.from(this).inflate(R.layout.head_balance, null);
        balaceTV = (TextView) headView.findViewById(R.id.tv_head_rmb_balance);
        LinearLayout concerLL = (LinearLayout) headView.findViewById(R.id.ll_head_balance_recharge);
        LinearLayout consumptionLL = (LinearLayout) headView.findViewById(R.id.ll_head_balance_consumption);
        LinearLayout moreLL = (LinearLayout) headView.findViewById(R.id.ll_head_balance_more);

        consumptionLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BalanceActivity.this, WithdrawActivity.class);
                startActivityForResult(intent, 300);
            }
        });

        concerLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BalanceActivity.this, RechargeActivity.class);
                startActivityForResult(intent, 200);
            }
        });

        moreLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BalanceActivity.this, BalanceListActivity.class);
                startActivity(intent);
            }
        });

        // The header is added before setAdapter, which older Android versions require.
        hsbLV.addHeaderView(headView);
        hsbLV.setAdapter(myAdapter);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads on any return from withdraw or recharge, whatever the result code. The record
        // list is opened with startActivity and does not lead here.
        loadHsb();
    }

    private class MyAdapter extends BaseAdapter {

        private JSONArray dataList = new JSONArray();

        @Override
        public int getCount() {
            return dataList.length();
        }

        @Override
        public Object getItem(int position) {
            // Returns null for an out-of-range position, because the JSONException is caught.
            JSONObject jsonObject = null;
            try {
                jsonObject = dataList.getJSONObject(position);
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

            ViewHolder viewHolder = null;

            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = View.inflate(BalanceActivity.this, R.layout.item_hsb, null);
                viewHolder.moneyTV = (TextView) convertView.findViewById(R.id.tv_hsb_money);
                viewHolder.timeTV = (TextView) convertView.findViewById(R.id.tv_hsb_time);
                viewHolder.titleTV = (TextView) convertView.findViewById(R.id.tv_hsb_title);
                viewHolder.memoTV = (TextView) convertView.findViewById(R.id.tv_hsb_memo);


                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            try {
                JSONObject jsonObject = dataList.getJSONObject(position);

                viewHolder.titleTV.setText(jsonObject.getString("operation"));
                viewHolder.timeTV.setText(jsonObject.getString("recordDate"));

                String memo = jsonObject.getString("memo");
                // getString returns a JSON null as the text "null", so that is hidden like an
                // empty memo.
                if (memo == null || "".equals(memo) || "null".equals(memo)) {
                    viewHolder.memoTV.setVisibility(View.GONE);
                } else {
                    viewHolder.memoTV.setVisibility(View.VISIBLE);
                    viewHolder.memoTV.setText(memo);
                }

                String rmb = null;
                // "收入" (income) gets a "+ " prefix and any other type gets "- ". Example: income
                // with rmb "12.50" is shown as "+ 12.50".
                if ("收入".equals(jsonObject.getString("rmbType"))) {
                    rmb = String.format("+ %s", jsonObject.getString("rmb"));
                } else {
                    rmb = String.format("- %s", jsonObject.getString("rmb"));
                }
                viewHolder.moneyTV.setText(rmb);
            } catch (JSONException e) {
                e.printStackTrace();
            }


            return convertView;
        }

        public void setData(JSONArray rmbList) {
            // A null array is ignored, so the rows shown before stay in place.
            if (rmbList != null) {
                dataList = rmbList;
                notifyDataSetChanged();
            }
        }

        private class ViewHolder {
            private TextView moneyTV;
            private TextView titleTV;
            private TextView timeTV;
            private TextView memoTV;
        }
    }

    private void loadHsb() {
        HuSaHttpParams params = new HuSaHttpParams(this);
        http.post("https://app.shop.example/app/member/myrmb", params, false, new HusaHttpCallBack(this) {
            @Override
            public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
                super.onSuccesHusa(jsonObject);
                // Both indicators are cleared on success and on failure, so the swipe layout never
                // stays stuck loading.
                messageContentRL.setLoadMore(false);
                messageContentRL.setRefreshing(false);
                KJLoger.log(TAG, "============" + jsonObject);

                JSONObject data = jsonObject.getJSONObject("data");
                // The balance string is shown exactly as the server sends it.
                balaceTV.setText(data.getString("rmb"));
                JSONArray rmbList = data.getJSONArray("rmbList");
                myAdapter.setData(rmbList);
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                messageContentRL.setLoadMore(false);
                messageContentRL.setRefreshing(false);
                KJLoger.log(TAG, "============" + strMsg);

            }
        });
    }
}
