/*
 * Shows the signed-in user's orders in a pull-to-refresh list that loads pages from a server, with
 * the stored balance above it. A tap on a row opens the detail screen for that order's goods.
 * pageNumber is shared between the refresh listener, which sets it before each request, and
 * loadOrderData, which sends it and steps it back on failure. pageMaxNumber comes from each
 * successful response and caps pull-up paging. MyAdapter keeps the rows in one JSONArray, which
 * page 1 replaces and later pages extend.
 */
package com.dralaria.husa.activity.dh;

import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.utils.HuSaUtils;
import com.dralaria.husa.utils.KeywordUtil;
import com.dralaria.husa.utils.RewardType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.PreferenceHelper;

public class OrderListActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    @BindView(id = R.id.tv_dh_hsb)
    private TextView hsbTV;
    @BindView(id = R.id.lv_order_list, click = false)
    private PullToRefreshListView orderListLV;
    /**
     * Balance read from preferences in initData and put into the header text by initWidget.
     */
    private String tempHSB;
    private MyAdapter myAdapter;
    /**
     * One-based page to request next; pull-down resets it to 1 and pull-up increments it.
     */
    private int pageNumber = 1;
    @BindView(id = R.id.tv_dh_goods_all, click = true)
    private TextView goodsAllTV;
    private String TAG = "com.dralaria.husa.activity.dh.OrderListActivity";
    /**
     * Starts at 1, so a pull-up before any successful load only ends the refresh.
     */
    private int pageMaxNumber = 1;
    private Handler hander = new Handler();

    @Override
    public void setRootView() {
        setContentView(R.layout.activity_order_list);
    }

    @Override
    public void initData() {
        super.initData();
        // With nothing stored the default is "", so the header shows no amount.
        tempHSB = PreferenceHelper.readString(this, "husa_config", "user_hsb", "");
        loadOrderData();
    }

    @Override
    public void initWidget() {
        super.initWidget();
        // Rebinds the annotated field and registers this activity as its click listener.
        goodsAllTV = (TextView) findViewById(R.id.tv_dh_goods_all);
        goodsAllTV.setOnClickListener(this);
        // Builds the header text from the balance sentence, the bare amount and a theme color.
        SpannableString ms = KeywordUtil
                .matcherSearchTitle(
                        ContextCompat.getColor(this, R.color.skin_changeskin_husa_r_bg),
                        String.format("账户余额%sF币", tempHSB), tempHSB);
        hsbTV.setText(ms);
        myAdapter = new MyAdapter();
        orderListLV.setAdapter(myAdapter);
        titleTV.setText("我的订单");
        rightTV.setVisibility(View.GONE);
        // The refresh listener must be attached before any pull can trigger paging.
        initOrderList();
        orderListLV.setOnItemClickListener(this);
    }

    private void loadOrderData() {
        HuSaHttpParams params = new HuSaHttpParams(this);
        params.put("start", pageNumber);
        // Keeps the page this request was for, so onFailure can tell whether pageNumber has moved
        // since.
        final int requestPage = pageNumber;
        http.post("http://203.0.113.10/app/order/mylist", params, new HttpCallBack() {
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                // Ends the refresh indicator before parsing, so it stops even if the body is not
                // valid JSON.
                orderListLV.onRefreshComplete();
                KJLoger.log(TAG, "===============" + t);
                try {
                    JSONObject jsonObj = new JSONObject(t);
                    // Any other code changes nothing; the body is only logged.
                    if ("000000".equals(jsonObj.getString("code"))) {
                        JSONObject data = jsonObj.getJSONObject("data");
                        // The server's page count, checked by the next pull-up.
                        pageMaxNumber = data.getInt("pages");
                        JSONArray orderList = data.getJSONArray("list");
                        // Page 1 replaces the adapter's rows and any other page appends to them.
                        myAdapter.setOrerList(orderList, pageNumber);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                // Example: a pull-up moves pageNumber from 2 to 3 and that request fails, so
                // pageNumber drops back to 2 and the next pull-up asks for 3 again. If a pull-down
                // has reset pageNumber to 1 in the meantime, 3 != 1 and nothing is rolled back. A
                // failed page 1 is never decremented.
                if (requestPage > 1 && requestPage == pageNumber) {
                    pageNumber--;
                }
                orderListLV.onRefreshComplete();
                KJLoger.log(TAG, "===============" + strMsg);
            }
        });
    }

    private void initOrderList() {
        orderListLV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Labels the header with the current date and time, abbreviated.
                String label = DateUtils.formatDateTime(OrderListActivity.this, System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Restarting at page 1 makes the response replace the whole list.
                pageNumber = 1;
                loadOrderData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Example: with pageMaxNumber 3 and pageNumber 3 no request is sent and the else
                // branch only ends the refresh.
                if (pageNumber < pageMaxNumber) {
                    pageNumber++;
                    loadOrderData();
                } else {
                    // Posted, so the refresh that this pull-up started has begun before it ends.
                    refreshView.post(new Runnable() {
                        @Override
                        public void run() {
                            orderListLV.onRefreshComplete();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void widgetClick(View v) {
        super.widgetClick(v);
        switch (v.getId()) {
            case R.id.tv_dh_goods_all:
                // Tapping the "all goods" label leaves this screen.
                onBackPressed();
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            Intent intent = new Intent(this, GoodsDetaiActivity.class);
            // the pull-to-refresh header occupies position 0
            JSONObject jsonObject = (JSONObject) myAdapter.getItem(position - 1);
            // The detail screen gets the goods id and name, not the order's own data.
            JSONObject orderInfo = jsonObject.getJSONObject("goodsInfo");
            String goodsId = orderInfo.getString("id");
            String goodsName = orderInfo.getString("name");
            intent.putExtra("goodsId", goodsId);
            intent.putExtra("goodsName", goodsName);
            startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById.
     */
    private class ViewHolder {
        private ImageView iconIV;
        private TextView priceTV, titleTV, timeTV;
    }

    private class MyAdapter extends BaseAdapter {
        /**
         * All loaded rows, in server order, one JSONObject per order.
         */
        private JSONArray orderList = new JSONArray();

        @Override
        public int getCount() {
            return orderList.length();
        }

        @Override
        public Object getItem(int position) {
            // Returns null when the position is out of range or the entry is not an object.
            JSONObject jsonObject = null;
            try {
                jsonObject = orderList.getJSONObject(position);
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
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh = null;
            // Only a fresh row is inflated and given a holder; a recycled row reuses the one in
            // its tag.
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = View.inflate(OrderListActivity.this, R.layout.item_order_list, null);
                vh.iconIV = (ImageView) convertView.findViewById(R.id.iv_order_list_icon);
                vh.priceTV = (TextView) convertView.findViewById(R.id.tv_order_list_price);
                vh.titleTV = (TextView) convertView.findViewById(R.id.tv_order_list_title);
                vh.timeTV = (TextView) convertView.findViewById(R.id.tv_order_list_time);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            try {
                JSONObject jsonObj = orderList.getJSONObject(position);
                JSONObject orderInfo = jsonObj.getJSONObject("goodsInfo");
                // Each entry holds goods data under "goodsInfo" and order data under "orderInfo".
                JSONObject orderRecord = jsonObj.getJSONObject("orderInfo");
                vh.titleTV.setText(orderInfo.getString("name"));
                vh.timeTV.setText(String.format("下单时间：%s", orderRecord.getString("createDate")));
                String price = orderInfo.getString("price");
                // valueOf throws IllegalArgumentException for an unknown priceType; the catch
                // below skips the price text and image for that row.
                String type = RewardType.valueOf(orderInfo.getString("priceType")).getDesc();
                vh.priceTV.setText(price + " " + type);
                // The icon is loaded only from a non-null, non-empty imageList, using its first
                // URL; otherwise the view is left unchanged.
                if (!orderInfo.isNull("imageList")) {
                    JSONArray imgLest = orderInfo.getJSONArray("imageList");
                    if (imgLest.length() > 0) {
                        HuSaUtils.getInstance(OrderListActivity.this)
                                .loadImage2View(vh.iconIV, imgLest.getString(0));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            return convertView;
        }

        /**
         * Merges one page of orders into the list and refreshes the view.
         */
        public void setOrerList(JSONArray orders, int pageNumber) {
            try {
                if (orders != null) {
                    // Page 1 starts from an empty array, so a pull-down never keeps stale rows.
                    if (pageNumber == 1) {
                        orderList = new JSONArray();
                    }
                    for (int i = 0; i < orders.length(); i++) {
                        // Putting at index length() appends, keeping server order across pages.
                        orderList.put(orderList.length(), orders.getJSONObject(i));
                    }
                }
                // Also runs when orders is null, redrawing the unchanged list.
                this.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
