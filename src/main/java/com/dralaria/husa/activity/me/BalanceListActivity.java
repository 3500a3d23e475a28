package com.dralaria.husa.activity.me;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.net.HusaHttpCallBack;
import com.dralaria.husa.utils.HuSaHttpParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

/**
 * 余额收支明细: 分页加载, 标题栏右侧菜单按全部/收入/支出筛选 (呼撒币的明细见 HsbListActivity)
 */
public class BalanceListActivity extends BaseActivity implements BaseActivity.OnRefreshListener {

    @BindView(id = R.id.tv_balance_list_nothing)
    private TextView nothingTV;
    @BindView(id = R.id.lv_balance_list)
    private ListView contentLV;

    private PopupWindow mPopupWindow;
    private MyAdapter myAdapter;
    private int pageNumber = 1;// 页数
    private int pageMaxNumber = 1;// 总页数
    private String currentType = ""; // 当前加载的类型: 空为全部, Add 收入, Minus 支出
    private String TAG = "com.dralaria.husa.activity.me.BalanceListActivity";
    private int totalSize = 0; // 总条数

    @Override
    public void setRootView() {
        setContentView(R.layout.activity_balance_list);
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
        loadRmb(currentType);
    }

    @Override
    public void initWidget() {
        super.initWidget();
        myAdapter = new MyAdapter();
        contentLV.setAdapter(myAdapter);
        initSwipe(this);

        titleTV.setText("收支明细");
        initDiscussPopuWindow();
        rightTV.setBackground(ContextCompat.getDrawable(this, R.mipmap.bg_card_menu));
    }

    @Override
    public void widgetClick(View v) {
        super.widgetClick(v);
        switch (v.getId()) {
            case R.id.tv_title_right: {
                mPopupWindow.showAsDropDown(v, -v.getWidth() / 2, 0);
                break;
            }
        }
    }

    /**
     * 初始化popuwindow
     */
    private void initDiscussPopuWindow() {
        LayoutInflater infalter = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View sub_view = infalter.inflate(R.layout.pop_money_detail_menu, null);
        mPopupWindow = new PopupWindow(sub_view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        mPopupWindow.update();
        mPopupWindow.setTouchable(true);
        mPopupWindow.setFocusable(true);
        sub_view.setFocusableInTouchMode(true);

        TextView totalTV = (TextView) sub_view.findViewById(R.id.tv_money_datail_total);
        TextView addTV = (TextView) sub_view.findViewById(R.id.tv_money_datail_add);
        TextView minusTV = (TextView) sub_view.findViewById(R.id.tv_money_datail_minus);

        totalTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadType("");
            }
        });
        addTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadType("Add");
            }
        });
        minusTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadType("Minus");
            }
        });
    }

    /**
     * 从第一页加载某一类记录
     */
    private void loadType(String type) {
        pageNumber = 1;
        currentType = type;
        loadRmb(type);
        mPopupWindow.dismiss();
    }

    /**
     * 加载网络数据
     */
    private void loadRmb(final String type) {
        HuSaHttpParams params = new HuSaHttpParams(this);
        final int requestPage = pageNumber;
        params.put("start", pageNumber);
        if (!TextUtils.isEmpty(type)) {
            params.put("rmbType", type);
        }
        http.post("http://app.example/app/member/myrmblist", params, false, new HusaHttpCallBack(this) {
            @Override
            public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
                super.onSuccesHusa(jsonObject);
                superSwipeRefreshLayoutRL.setLoadMore(false);
                superSwipeRefreshLayoutRL.setRefreshing(false);
                KJLoger.log(TAG, "============" + jsonObject);
                JSONObject data = jsonObject.getJSONObject("data");
                pageMaxNumber = data.getInt("pages");
                totalSize = data.getInt("totalSize");
                if (!data.isNull("list")) {
                    myAdapter.setData(data.getJSONArray("list"));
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                if (requestPage > 1 && pageNumber == requestPage) {
                    pageNumber = requestPage - 1;
                }
                superSwipeRefreshLayoutRL.setLoadMore(false);
                superSwipeRefreshLayoutRL.setRefreshing(false);
                KJLoger.log(TAG, "============" + strMsg);
            }
        });
    }

    @Override
    public void onRefresh() {
        pageNumber = 1;
        loadRmb(currentType);
    }

    @Override
    public void onLoadMore() {
        pageNumber += 1;
        loadRmb(currentType);
    }

    @Override
    public boolean onPushEnable() {
        return totalSize == 0 || pageNumber > pageMaxNumber;
    }

    @Override
    public boolean isLoadMore() {
        return pageNumber + 1 <= pageMaxNumber;
    }

    /**
     * 列表的adapter
     */
    private class MyAdapter extends BaseAdapter {
        private JSONArray dataList = new JSONArray();

        @Override
        public int getCount() {
            return dataList.length();
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return dataList.optJSONObject(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(BalanceListActivity.this, R.layout.item_hsb, null);
                holder.moneyTV = (TextView) convertView.findViewById(R.id.tv_hsb_money);
                holder.timeTV = (TextView) convertView.findViewById(R.id.tv_hsb_time);
                holder.titleTV = (TextView) convertView.findViewById(R.id.tv_hsb_title);
                holder.memoTV = (TextView) convertView.findViewById(R.id.tv_hsb_memo);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                JSONObject jsonObject = dataList.getJSONObject(position);
                holder.titleTV.setText(jsonObject.getString("operation"));
                holder.timeTV.setText(jsonObject.getString("recordDate"));
                String memo = jsonObject.getString("memo");
                if (memo == null || "".equals(memo) || "null".equals(memo)) {
                    holder.memoTV.setVisibility(View.GONE);
                } else {
                    holder.memoTV.setVisibility(View.VISIBLE);
                    holder.memoTV.setText(memo);
                }
                if ("收入".equals(jsonObject.getString("rmbType"))) {
                    holder.moneyTV.setText(String.format("+ %s", jsonObject.getString("rmb")));
                } else {
                    holder.moneyTV.setText(String.format("- %s", jsonObject.getString("rmb")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }

        public void setData(JSONArray rmbList) {
            try {
                nothingTV.setVisibility(rmbList.length() > 0 ? View.GONE : View.VISIBLE);
                // 第一页替换列表, 之后的页追加
                if (pageNumber == 1) {
                    dataList = new JSONArray();
                }
                for (int i = 0; i < rmbList.length(); i++) {
                    dataList.put(rmbList.getJSONObject(i));
                }
                notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private class ViewHolder {
            private TextView moneyTV;
            private TextView timeTV;
            private TextView titleTV;
            private TextView memoTV;
        }
    }
}
