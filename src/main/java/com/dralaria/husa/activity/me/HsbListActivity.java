/*
 * Shows a paged list of balance records fetched from the server, with a popup menu that switches
 * between all records, "Add" and "Minus". The fields pageNumber and currentType are shared by the
 * menu handlers, the refresh and load-more callbacks, and the request in loadHsb. A successful
 * response stores the page count and total size, then passes the "list" array to the adapter. The
 * adapter replaces its rows when pageNumber is 1 and appends them otherwise. A failed later-page
 * request steps pageNumber back, and onPushEnable and isLoadMore decide paging from these same
 * fields.
 */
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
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

/**
 * Implements the refresh listener, and initWidget registers it by passing this to initSwipe.
 */
public class HsbListActivity extends BaseActivity implements BaseActivity.OnRefreshListener {

    @BindView(id = R.id.tv_balance_list_nothing)
    private TextView nothingTV;
    @BindView(id = R.id.lv_balance_list)
    private ListView contentLV;
    @BindView(id = R.id.ll_money_detail, click = true)
    private LinearLayout selectLL;

    private PopupWindow mPopupWindow;
    private MyAdapter myAdapter;
    /**
     * Sent to the server as "start". Each filter and refresh resets it to 1 and load-more raises
     * it. The adapter's setData reads it to choose between replacing and appending rows.
     */
    private int pageNumber = 1;// 页数
    /**
     * Taken from the response's "pages". Starting at 1 keeps isLoadMore false before any response
     * arrives, because 1 + 1 <= 1 fails.
     */
    private int pageMaxNumber = 1;// 总页数
    /**
     * An empty value means no "hsbType" parameter is sent. Refresh and load-more reuse it so
     * paging stays within the chosen filter.
     */
    private String currentType = ""; // 当前加载的类型
    private String TAG = "com.dralaria.husa.activity.me.HsbListActivity";
    /**
     * Taken from the response's "totalSize". While it is 0, onPushEnable returns true.
     */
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
        // The first load runs with currentType still empty, so no type filter is sent.
        loadHsb(currentType);
    }

    @Override
    public void initWidget() {
        super.initWidget();
        myAdapter = new MyAdapter();
        contentLV.setAdapter(myAdapter);
        initSwipe(this);

        titleTV.setText("收支明细");
        initDiscussPopuWindow();
        // The right title view gets the menu icon, and widgetClick opens the popup when it is
        // tapped.
        rightTV.setBackground(ContextCompat.getDrawable(this, R.mipmap.bg_card_menu));
    }

    @Override
    public void widgetClick(View v) {
        super.widgetClick(v);
        int viewWidth;
        switch (v.getId()) {
            case R.id.tv_title_right: {
                viewWidth = v.getWidth();
                // The offset is minus half the view width in pixels.
                int px = viewWidth / 2;
                // For a view 96 pixels wide, the popup opens below it, shifted 48 pixels to the
                // left.
                mPopupWindow.showAsDropDown(v, -px, 0);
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

        totalTV.setClickable(true);
        addTV.setClickable(true);
        minusTV.setClickable(true);

        // Each menu item resets paging, stores its filter, starts the load and closes the popup.
        totalTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadTotal();
            }
        });
        addTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadAdd();
            }
        });
        minusTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMinus();
            }
        });
    }

    /**
     * 加载所有的支出项
     */
    private void loadMinus() {
        // The reset must come before loadHsb so the request asks for page 1 and setData replaces
        // the old rows instead of appending.
        pageNumber = 1;
        currentType = "Minus";
        loadHsb("Minus");
        mPopupWindow.dismiss();
    }

    /**
     * 加载收入项
     */
    private void loadAdd() {
        pageNumber = 1;
        currentType = "Add";
        loadHsb("Add");
        mPopupWindow.dismiss();
    }

    /**
     * 加载所有项
     */
    private void loadTotal() {
        pageNumber = 1;
        currentType = "";
        loadHsb("");
        mPopupWindow.dismiss();
    }


    /**
     * 加载网络数据
     *
     * @param type
     */
    private void loadHsb(final String type) {
        HuSaHttpParams params = new HuSaHttpParams(this);
        params.put("start", pageNumber);
        if (!TextUtils.isEmpty(type)) {
            params.put("hsbType", type);
        }
        // Captured so the failure callback knows which page this request asked for, even if a
        // refresh or filter has changed pageNumber since.
        final int requestedPage = pageNumber;
        http.post("http://app.example/app/member/myhsblist", params, false, new HusaHttpCallBack(this) {
            @Override
            public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
                super.onSuccesHusa(jsonObject);
                // Both indicators stop before parsing, so they stop even if a missing field below
                // makes getJSONObject or getInt throw.
                superSwipeRefreshLayoutRL.setLoadMore(false);
                superSwipeRefreshLayoutRL.setRefreshing(false);
                KJLoger.log(TAG, "============" + jsonObject);
                JSONObject jsonObject1 = jsonObject.getJSONObject("data");
                pageMaxNumber = jsonObject1.getInt("pages");
                totalSize = jsonObject1.getInt("totalSize");
                // When "list" is null or absent, the adapter is not called, so the current rows
                // and empty hint stay as they were.
                if (!jsonObject1.isNull("list")) {
                    JSONArray rmbList = jsonObject1.getJSONArray("list");
                    myAdapter.setData(rmbList);
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                // A failed load-more steps back so the same page is requested again next time.
                if (requestedPage > 1 && pageNumber == requestedPage) {
                    pageNumber = requestedPage - 1;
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
        loadHsb(currentType);
    }

    @Override
    public void onLoadMore() {
        // Raised before the request so setData sees a page above 1 and appends the rows.
        pageNumber += 1;
        loadHsb(currentType);
    }

    @Override
    public boolean onPushEnable() {
        // Returns true when there are no records or pageNumber has passed the last page, for
        // example pageNumber 4 with 3 pages.
        return totalSize == 0 || pageNumber > pageMaxNumber;
    }

    @Override
    public boolean isLoadMore() {
        // Returns true while a further page exists. With 3 pages, pageNumber 2 gives 3 <= 3 (true)
        // and pageNumber 3 gives false.
        return pageNumber + 1 <= pageMaxNumber;
    }

    /**
     * 列表的adapter
     */
    private class MyAdapter extends BaseAdapter {
        /**
         * Holds every row shown so far, built up across pages, and starts empty so getCount is 0
         * before the first response.
         */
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
            // Returns null when getJSONObject throws, for a position out of range or an element
            // that is not an object.
            JSONObject jsonObject = null;
            try {
                jsonObject = dataList.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Four views are looked up once per inflated row and cached in its tag, so recycled
            // rows skip findViewById.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(HsbListActivity.this, R.layout.item_hsb, null);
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
                // Hides the memo when it is empty or the text "null". Visibility is set both ways
                // because a recycled row may still be GONE from an earlier item.
                if (memo == null || "".equals(memo) || "null".equals(memo)) {
                    holder.memoTV.setVisibility(View.GONE);
                } else {
                    holder.memoTV.setVisibility(View.VISIBLE);
                    holder.memoTV.setText(memo);
                }
                String moneyType;
                // Only the type "收入" gets a plus sign and any other type gets a minus. For
                // example, hsb "20" with type "收入" shows "+ 20".
                if ("收入".equals(jsonObject.getString("hsbType"))) {
                    moneyType = String.format("+ %s", jsonObject.getString("hsb"));
                } else {
                    moneyType = String.format("- %s", jsonObject.getString("hsb"));
                }
                holder.moneyTV.setText(moneyType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }

        public void setData(JSONArray rmbList) {
            try {
                if (rmbList != null) {
                    // The empty hint shows when page 1 is empty; an empty later page keeps the
                    // rows already shown.
                    if (rmbList.length() > 0 || (pageNumber > 1 && dataList.length() > 0)) {
                        nothingTV.setVisibility(View.GONE);
                    } else {
                        nothingTV.setVisibility(View.VISIBLE);
                    }
                    if (pageNumber == 1) {
                        dataList = new JSONArray();
                    }

                    for (int i = 0; i < rmbList.length(); i++) {
                        // Putting at index length() appends, so new rows follow the ones already
                        // held.
                        dataList.put(dataList.length(), rmbList.getJSONObject(i));
                    }
                } else {
                    nothingTV.setVisibility(View.VISIBLE);
                }
                // Runs after the rows are replaced or appended so the ListView redraws from
                // dataList.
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
