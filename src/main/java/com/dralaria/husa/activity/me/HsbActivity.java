/*
 * Shows the user's coin balance in a list header, with their coin records in the list below and
 * pull-to-refresh on top. initWidget creates the adapter, inflates the header and sets up refresh.
 * loadHsb posts to the member endpoint, writes the balance into the header and replaces the
 * adapter's data. It runs from initData, from a pull refresh and from onActivityResult after
 * returning from the exchange page. The header's three buttons open the home page with a flag set,
 * the exchange page, or the full record list.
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
import com.dralaria.husa.activity.HomeActivity;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.net.HusaHttpCallBack;
import com.dralaria.husa.ui.SuperSwipeRefreshLayout;

import net.sourceforge.simcpux.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

/**
 * 呼撒币详情页面
 */
public class HsbActivity extends BaseActivity{

    // 界面控件
    @BindView(id = R.id.lv_hsb)
    private ListView hsbLV;
    /**
     * Wraps the list for pull-to-refresh and also anchors the loading popup.
     */
    @BindView(id = R.id.rl_hsb)
    private SuperSwipeRefreshLayout messageContentRL;
    /**
     * Comes from the list header inflated in initHead and is rewritten on each successful loadHsb.
     */
    private TextView balaceTV;
    private TextView footerTextView;
    private ImageView footerImageView;
    private ProgressBar footerProgressBar;
    // 变量
    private MyAdapter myAdapter;
    /**
     * Log tag passed to KJLoger when a response arrives.
     */
    private String TAG = "com.dralaria.husa.activity.me.HsbActivity";
    private int pageNumber;
    private int pageMaxNumber;

    @Override
    public void showLoadingPW() {
        mLoadingPW.showAtLocation(messageContentRL, Gravity.CENTER, 0, 0);
    }

    @Override
    public void dismissLoadingPW() {
        mLoadingPW.dismiss();
    }

    @Override
    public void setRootView() {
        setContentView(R.layout.activity_hsb);
    }

    @Override
    public void initData() {
        super.initData();
        loadHsb();
    }

    @Override
    public void initWidget() {
        super.initWidget();
        // The adapter is created before initHead, because initHead attaches it to the list.
        myAdapter = new MyAdapter();
        initHead();
        titleTV.setText("呼撒币");
        rightTV.setVisibility(View.GONE);
        initSwipe();
    }

    // 初始化下拉刷新
    private void initSwipe() {
        // The header view from createHeaderView fills the three fields the refresh listener
        // updates.
        messageContentRL.setHeaderView(createHeaderView());
        messageContentRL.setTargetScrollWithLayout(true);
        // onPullEnable switches the label and rotates the arrow 180 degrees once the pull passes
        // the release point. onRefresh swaps the arrow for a spinner and reloads, and both loadHsb
        // callbacks end the refresh.
        messageContentRL.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {
            @Override
            public void onRefresh() {
                textView.setText("正在刷新");
                imageView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                pageNumber = 1;
                loadHsb();
            }

            @Override
            public void onPullDistance(int distance) {
            }

            @Override
            public void onPullEnable(boolean enable) {
                textView.setText(enable ? "松开刷新" : "下拉刷新");
                imageView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                imageView.setRotation(enable ? 180 : 0);
            }
        });
    }

    /**
     * These three header widgets are assigned in createHeaderView and used only by the
     * pull-refresh listener.
     */
    private ProgressBar progressBar;
    private TextView textView;
    private ImageView imageView;

    private View createHeaderView() {
        // Inflated with no parent and shown with the arrow visible and the spinner hidden, as the
        // idle state.
        View footerLayout = LayoutInflater.from(this).inflate(R.layout.head_refresh, null);
        progressBar = (ProgressBar) footerLayout.findViewById(R.id.pb_view);
        textView = (TextView) footerLayout.findViewById(R.id.text_view);
        textView.setText("下拉刷新");
        imageView = (ImageView) footerLayout.findViewById(R.id.image_view);
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageResource(R.drawable.default_ptr_flip);
        progressBar.setVisibility(View.GONE);
        return footerLayout;
    }

    /**
     * 初始化头部
     */
    private void initHead() {
        View view = LayoutInflater.from(this).inflate(R.layout.head_hsb, null);
        balaceTV = (TextView) view.findViewById(R.id.tv_head_hsb_balance);
        LinearLayout rechargeLL = (LinearLayout) view.findViewById(R.id.ll_head_hsb_recharge);
        LinearLayout consumptionLL = (LinearLayout) view.findViewById(R.id.ll_head_hsb_consumption);
        LinearLayout moreLL = (LinearLayout) view.findViewById(R.id.ll_head_hsb_more);
        consumptionLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the shared static gotoHere before opening HomeActivity.
                Constants.gotoHere = "dh";
                Intent intent = new Intent(HsbActivity.this, HomeActivity.class);
                startActivity(intent);
            }
        });
        rechargeLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HsbActivity.this,ConvertHsbActivity.class);
                // Request code 200; onActivityResult ignores the code and the result and reloads
                // on any return.
                startActivityForResult(intent,200);
            }
        });
        moreLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HsbActivity.this,HsbListActivity.class);
                startActivity(intent);
            }
        });
        // The header is added before setAdapter, then the adapter is attached.
        hsbLV.addHeaderView(view);
        hsbLV.setAdapter(myAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads after any started activity returns, so a finished exchange shows the new balance
        // and records.
        loadHsb();
    }

    /**
     * 加载呼撒币
     */
    private void loadHsb() {
        HuSaHttpParams params = new HuSaHttpParams(this);
        // Both loading states are stopped before parsing, so the spinner ends even if the response
        // lacks data.
        http.post("http://app.coinshop.example/app/member/myhsb", params, false, new HusaHttpCallBack(this) {
            @Override
            public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
                super.onSuccesHusa(jsonObject);
                messageContentRL.setLoadMore(false);
                messageContentRL.setRefreshing(false);
                KJLoger.log(TAG, "============" + jsonObject);
                JSONObject data = jsonObject.getJSONObject("data");
                balaceTV.setText(String.valueOf(data.getInt("hsb")));
                JSONArray hsbList = data.getJSONArray("hsbList");
                // Replaces the whole list with the returned array; nothing is appended.
                myAdapter.setData(hsbList);
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                // A failure only stops the spinners, leaving the old balance and list on screen.
                messageContentRL.setLoadMore(false);
                messageContentRL.setRefreshing(false);
            }
        });
    }

    /**
     * Backed by a JSONArray that starts empty, so the list shows only the header until the first
     * load.
     */
    private class MyAdapter extends BaseAdapter {

        private JSONArray dataList = new JSONArray();

        @Override
        public int getCount() {
            return dataList.length();
        }

        @Override
        public Object getItem(int position) {
            // Returns null when the entry at position is missing or is not an object.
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
            ViewHolder holder;
            // Rows are inflated once and then reused; the ViewHolder in the tag saves repeated
            // findViewById calls.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(HsbActivity.this, R.layout.item_hsb, null);
                holder.moneyTV= (TextView) convertView.findViewById(R.id.tv_hsb_money);
                holder.timeTV= (TextView) convertView.findViewById(R.id.tv_hsb_time);
                holder.titleTV= (TextView) convertView.findViewById(R.id.tv_hsb_title);
                holder.memoTV= (TextView) convertView.findViewById(R.id.tv_hsb_memo);
                convertView.setTag(holder);
            }else {
                holder  = (ViewHolder) convertView.getTag();
            }
            try {
                JSONObject data = dataList.getJSONObject(position);
                holder.titleTV.setText(data.getString("operation"));
                holder.timeTV.setText(data.getString("recordDate"));
                String memo = data.getString("memo");
                // Hides the memo when it is empty or is the literal text null, which is what
                // getString gives for a JSON null.
                if (memo == null || "".equals(memo) || "null".equals(memo)){
                    holder.memoTV.setVisibility(View.GONE);
                }else {
                    holder.memoTV.setVisibility(View.VISIBLE);
                    holder.memoTV.setText(memo);
                }
                String t;
                // Rows typed 收入 show a plus sign and all others a minus, so hsb 50 reads "+ 50" or
                // "- 50".
                if ("收入".equals(data.getString("hsbType"))){
                    t = String.format("+ %s",data.getString("hsb"));
                }else {
                    t = String.format("- %s",data.getString("hsb"));
                }
                holder.moneyTV.setText(t);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }

        /**
         * A null array is ignored and the current list is kept.
         */
        public void setData(JSONArray hsbList){
            if (hsbList != null){
                dataList = hsbList;
                notifyDataSetChanged();
            }
        }

        /**
         * Holds a row's four text views so a recycled row can be refilled directly.
         */
        private class ViewHolder{
            private TextView titleTV;
            private TextView memoTV;
            private TextView moneyTV;
            private TextView timeTV;
        }
    }


}
