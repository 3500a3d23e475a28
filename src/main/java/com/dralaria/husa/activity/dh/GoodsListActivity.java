/*
 * Shows a paged, sortable grid of exchange goods under a header with the user's balances, and
 * opens a goods detail or order screen on tap. Pull-down, pull-up and the three sort controls all
 * change the shared pageNumber, orderField and orderDirection fields, then call loadGoodsData.
 * loadGoodsData posts those values and hands the returned page to MyAdapter.setGoods, which either
 * replaces or extends the list. Balances go through shared preferences: requestBalance stores them
 * and fillMoney reads them back into the header. That header is built by goodsAddHead, which must
 * run before fillMoney, because it assigns rmbTV and hsbTV.
 */
package com.dralaria.husa.activity.dh;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.ui.HeaderGridView;
import com.dralaria.husa.ui.SuperSwipeRefreshLayout;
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

public class GoodsListActivity extends BaseActivity implements AdapterView.OnItemClickListener {


    /**
     * Grid that takes the balance and sort header as a header view and MyAdapter as its adapter.
     */
    @BindView(id = R.id.gv_dh_goods_list)
    private HeaderGridView goodsGV;
    private MyAdapter myAdapter;
    @BindView(id = R.id.rl_dh)
    private SuperSwipeRefreshLayout dhRL;
    /**
     * Header indicator views, assigned in createHeaderView and switched between arrow and spinner
     * by the pull-refresh listener.
     */
    private ProgressBar progressBar;
    private TextView textView;
    private ImageView imageView;
    /**
     * Footer indicator views, assigned in createFooterView and updated by the load-more listener.
     */
    private ProgressBar footerProgressBar;
    private ImageView footerImageView;
    private TextView footerTextView;
    /**
     * 1-based page sent as "start"; reset to 1 on refresh or sort change, raised by load-more, and
     * lowered again when a later page fails.
     */
    private int pageNumber = 1;
    /**
     * Total page count from the last accepted response's "pages"; load-more sends no request for a
     * page above it.
     */
    private int pageMaxNumber = 1;
    private boolean isLastRow = true;
    private boolean isCache = false;
    /**
     * Sort key and direction sent with every goods request; default, sales and price taps each
     * rewrite them.
     */
    private String orderField = "id";
    private String orderDirection = "desc";
    @BindView(id = R.id.tv_dh_title_right)
    private TextView rightTV;
    private TextView rmbTV;
    private TextView hsbTV;

    @BindView(id = R.id.ll_title_right, click = true)
    private LinearLayout rightLL;

    private String tempHSB;
    private String TAG = "com.dralaria.husa.activity.dh.GoodsListActivity";

    @Override
    public void setRootView() {
        setContentView(R.layout.activity_goods_list);
    }

    @Override
    public void initWidget() {
        super.initWidget();
        this.titleTV.setText("兑换");
        goodsGV.setOnItemClickListener(this);
        initGoodsList();
        initSwipe();
    }

    @Override
    public void initData() {
        super.initData();
        loadGoodsData();
        tempHSB = PreferenceHelper.readString(this, "husa_config", "user_hsb", "");
        myAdapter = new MyAdapter();
    }

    @Override
    public void widgetClick(View v) {
        super.widgetClick(v);
        switch (v.getId()) {

            case R.id.ll_title_right:
                // Not logged in shows the login popup instead of the order list.
                if (!isLogin) {
                    showUserCore();
                } else {
                    goMyOrder();
                }
                break;
        }
    }

    //我的订单
    private void goMyOrder() {
        Intent intent = new Intent(this, OrderListActivity.class);
        startActivity(intent);
    }

    private void initSwipe() {
        dhRL.setHeaderView(createHeaderView());
        dhRL.setFooterView(createFooterView());
        dhRL.setTargetScrollWithLayout(true);
        // Pull-down restarts from page 1 with the current sort and reloads both the goods and the
        // balance.
        dhRL.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {

            @Override
            public void onRefresh() {
                textView.setText("正在刷新");
                imageView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                pageNumber = 1;
                isCache = false;
                loadGoodsData();
                requestBalance();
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

        dhRL.setOnPushLoadMoreListener(new SuperSwipeRefreshLayout.OnPushLoadMoreListener() {
            @Override
            public void onLoadMore() {
                footerTextView.setText("正在加载...");
                footerImageView.setVisibility(View.GONE);
                footerProgressBar.setVisibility(View.VISIBLE);
                // 开始加载数据
                pageNumber++;
                if (pageNumber <= pageMaxNumber) {
                    loadGoodsData();
                } else {
                    // Closes the footer right away, because no request will call
                    // setLoadMore(false) for this pull.
                    dhRL.setLoadMore(false);
                    Toast.makeText(GoodsListActivity.this, "没有新的数据了。", Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onPushEnable(boolean enable) {
                footerTextView.setText(enable ? "松开加载" : "上拉加载");
                footerImageView.setVisibility(View.VISIBLE);
                footerProgressBar.setVisibility(View.GONE);
                // Footer arrow rotation is the reverse of the header's: 0 when release will load
                // and 180 otherwise.
                footerImageView.setRotation(enable ? 0 : 180);
            }

            @Override
            public void onPushDistance(int distance) {
            }
        });
    }

    private View createFooterView() {
        // Footer widgets are kept in fields so onLoadMore and onPushEnable can update them later.
        View footerView = LayoutInflater.from(this).inflate(R.layout.footer_refresh, null);
        footerProgressBar = (ProgressBar) footerView.findViewById(R.id.footer_pb_view);
        footerImageView = (ImageView) footerView.findViewById(R.id.footer_image_view);
        footerTextView = (TextView) footerView.findViewById(R.id.footer_text_view);
        footerProgressBar.setVisibility(View.GONE);
        footerImageView.setVisibility(View.VISIBLE);
        footerImageView.setImageResource(R.mipmap.down_arrow);
        footerTextView.setText("上拉加载更多...");
        return footerView;
    }

    private View createHeaderView() {
        View headerView = LayoutInflater.from(this).inflate(R.layout.head_refresh, null);
        progressBar = (ProgressBar) headerView.findViewById(R.id.pb_view);
        textView = (TextView) headerView.findViewById(R.id.text_view);
        textView.setText("下拉刷新");
        imageView = (ImageView) headerView.findViewById(R.id.image_view);
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageResource(R.mipmap.down_arrow);
        progressBar.setVisibility(View.GONE);
        return headerView;
    }

    private void initGoodsList() {
        goodsAddHead();
    }

    private void requestBalance() {
        // Posts the wallet request; the balance is stored only when code is "000000".
        HuSaHttpParams params = new HuSaHttpParams(this);
        http.post("https://app.mall.example/app/member/wallet_info", params, false, new HttpCallBack() {
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                KJLoger.log(TAG, "========" + t);
                try {
                    JSONObject jsonObject = new JSONObject(t);
                    String code = jsonObject.getString("code");
                    if ("000000".equals(code)) {
                        JSONObject userBalanceJson = jsonObject.getJSONObject("data");
                        //存储余额信息
                        PreferenceHelper.write(GoodsListActivity.this, "husa_config", "user_hsb", userBalanceJson.getString("hsb"));
                        PreferenceHelper.write(GoodsListActivity.this, "husa_config", "user_rmb", userBalanceJson.getString("rmb"));
                        // Redraws the header from the values just written, so rmbTV and hsbTV must
                        // already be assigned.
                        fillMoney();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                KJLoger.log(TAG, "========" + strMsg);

            }
        });
    }


    private void goodsAddHead() {
        // Header holding the two balance labels and the default, sales and price sort controls,
        // added to the grid above the goods.
        View headView = LayoutInflater.from(this).inflate(R.layout.head_hsh, null);
        rmbTV = (TextView) headView.findViewById(R.id.tv_hsh_rmb);
        hsbTV = (TextView) headView.findViewById(R.id.tv_hsh_hsb);
        final TextView defaultTV = (TextView) headView.findViewById(R.id.tv_head_hsh_default);
        final TextView salesTV = (TextView) headView.findViewById(R.id.tv_head_hsh_sales);
        final TextView priceTV = (TextView) headView.findViewById(R.id.tv_head_hsh_price);
        final RelativeLayout priceRL = (RelativeLayout) headView.findViewById(R.id.rl_head_hsh_price);
        // Shows whatever balance is already in preferences, before any network reply.
        fillMoney();
        defaultTV.setClickable(true);
        salesTV.setClickable(true);
        // The price control listens on its surrounding layout, so a tap anywhere in it toggles
        // price sorting.
        priceRL.setClickable(true);
        defaultTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Default order is by id, descending. Each sort tap highlights its own control,
                // greys the other two and reloads page 1.
                orderField = "id";
                orderDirection = "desc";
                isCache = false;
                defaultTV.setTextColor(ContextCompat.getColor(GoodsListActivity.this, R.color.skin_changeskin_husa_home_red));
                salesTV.setTextColor(ContextCompat.getColor(GoodsListActivity.this, R.color.skin_changeskin_husa_text_color_one));
                priceTV.setTextColor(ContextCompat.getColor(GoodsListActivity.this, R.color.skin_changeskin_husa_text_color_one));
                pageNumber = 1;
                loadGoodsData();
            }
        });
        salesTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                orderField = "sold";
                orderDirection = "desc";
                isCache = false;
                defaultTV.setTextColor(ContextCompat.getColor(GoodsListActivity.this, R.color.skin_changeskin_husa_text_color_one));
                salesTV.setTextColor(ContextCompat.getColor(GoodsListActivity.this, R.color.skin_changeskin_husa_home_red));
                priceTV.setTextColor(ContextCompat.getColor(GoodsListActivity.this, R.color.skin_changeskin_husa_text_color_one));
                pageNumber = 1;
                loadGoodsData();
            }
        });
        priceRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                orderField = "price_order";
                // Any tap that finds "desc" switches to ascending. So after default or sales, the
                // first price tap sorts ascending with the asc arrow, and the next tap flips back
                // to descending.
                if ("desc".equals(orderDirection)) {
                    orderDirection = "asc";
                    priceTV.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(GoodsListActivity.this, R.mipmap.ic_reply_asc), null);
                } else {
                    orderDirection = "desc";
                    priceTV.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(GoodsListActivity.this, R.mipmap.ic_reply_desc), null);
                }
                isCache = false;
                defaultTV.setTextColor(ContextCompat.getColor(GoodsListActivity.this, R.color.skin_changeskin_husa_text_color_one));
                salesTV.setTextColor(ContextCompat.getColor(GoodsListActivity.this, R.color.skin_changeskin_husa_text_color_one));
                priceTV.setTextColor(ContextCompat.getColor(GoodsListActivity.this, R.color.skin_changeskin_husa_home_red));
                pageNumber = 1;
                loadGoodsData();
            }
        });
        goodsGV.addHeaderView(headView);
        // Gives the grid whatever myAdapter holds at this point, so the adapter has to be created
        // before this runs for setGoods to reach the shown list.
        goodsGV.setAdapter(myAdapter);
    }

    protected void showUserCore() {
        // Rechecks the login flag and anchors the popup to the title text at the left with no
        // offset.
        if (!isLogin) {
            mLoginPopWindow.showAtLocation(titleTV, Gravity.LEFT, 0, 0);
        }
    }

    private void fillMoney() {
        // Falls back to "0" for a balance that was never stored. Example: rmb "12.5" gives the
        // label "余额:12.5", passed along with the bare amount and a color to
        // KeywordUtil.matcherSearchTitle.
        String hsb = PreferenceHelper.readString(this, "husa_config", "user_hsb", "0");
        String rmb = PreferenceHelper.readString(this, "husa_config", "user_rmb", "0");
        SpannableString rmbSS = KeywordUtil.matcherSearchTitle(ContextCompat.getColor(this, R.color.skin_changeskin_husa_r_bg), String.format("余额:%s", rmb), rmb);
        SpannableString hsbSS = KeywordUtil.matcherSearchTitle(ContextCompat.getColor(this, R.color.skin_changeskin_husa_r_bg), String.format("H币:%s", hsb), hsb);
        rmbTV.setText(rmbSS);
        hsbTV.setText(hsbSS);
    }

    private void loadGoodsData() {
        HuSaHttpParams params = new HuSaHttpParams(this);
        params.put("start", pageNumber);
        params.put("orderField", orderField);
        params.put("orderDirection", orderDirection);
        // Snapshot of the page and sort at send time, so the callbacks can tell whether the user
        // has since refreshed, paged or re-sorted.
        final int requestPage = pageNumber;
        final String requestField = orderField;
        final String requestDirection = orderDirection;
        KJLoger.log(TAG, "===============" + params.getUrlParams().toString());
        http.post("https://app.mall.example/app/goods/list", params, false, new HttpCallBack() {

            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                KJLoger.log(TAG, "===============" + t);
                isCache = true;

                // Both indicators stop on every reply, including ones dropped below as stale or
                // carrying a non-"000000" code.
                dhRL.setLoadMore(false);
                dhRL.setRefreshing(false);

                try {
                    JSONObject jsonObject = new JSONObject(t);
                    String code = jsonObject.getString("code");
                    if ("000000".equals(code) && requestPage == pageNumber && requestField.equals(orderField) && requestDirection.equals(orderDirection)) {
                        JSONObject dataObject = jsonObject.getJSONObject("data");
                        JSONArray goodsArray = dataObject.getJSONArray("list");
                        // The total page count is taken only from an accepted response, so it
                        // matches the current sort.
                        pageMaxNumber = dataObject.getInt("pages");
                        // requestPage is the page this request asked for, so it decides whether
                        // setGoods replaces the list (1) or appends to it (any other page).
                        // Responses whose page or sort no longer match are dropped.
                        myAdapter.setGoods(goodsArray, requestPage);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                KJLoger.log(TAG, "===============" + strMsg);
                // Rolls back the increment from onLoadMore so the next pull asks for the same page
                // again. Example: page 3 fails while still current, so pageNumber returns to 2 and
                // the next pull requests 3 again. Page 1 and outdated requests are left alone.
                if (requestPage > 1 && requestPage == pageNumber) {
                    pageNumber--;
                }
                dhRL.setLoadMore(false);
                dhRL.setRefreshing(false);
            }
        });
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            Intent intent = new Intent(this, GoodsDetaiActivity.class);
            // The item can be null, because MyAdapter.getItem returns null when the JSON lookup
            // fails; in that case nothing is opened.
            JSONObject data = (JSONObject) parent.getItemAtPosition(position);
            if (data != null) {
                String goodsId = data.getString("id");
                intent.putExtra("goodsId", goodsId);
                intent.putExtra("goodsName", data.getString("name"));
                // Passes the goods id and name as extras, with request code 402.
                startActivityForResult(intent, 402);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }


    private class MyAdapter extends BaseAdapter {

        /**
         * Accumulated goods across all loaded pages for the current sort; replaced when page 1
         * arrives.
         */
        private JSONArray goodsList = new JSONArray();

        @Override
        public int getCount() {
            return goodsList.length();
        }

        @Override
        public Object getItem(int position) {
            JSONObject object = null;
            try {
                object = goodsList.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object;
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id, since goods carry no numeric id here.
            return position;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder = null;
            // Inflates and caches the four child views in a tag only for a new cell; recycled
            // cells reuse their ViewHolder.
            if (view == null) {
                viewHolder = new ViewHolder();
                view = View.inflate(GoodsListActivity.this, R.layout.item_goods_list, null);
                viewHolder.iconIV = (SimpleDraweeView) view.findViewById(R.id.iv_goods_list_icon);
                viewHolder.moneyTV = (TextView) view.findViewById(R.id.tv_goods_list_money);
                viewHolder.titleTV = (TextView) view.findViewById(R.id.tv_goods_list_title);
                viewHolder.soldTV = (TextView) view.findViewById(R.id.tv_goods_list_sold);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            try {
                JSONObject itemJson = goodsList.getJSONObject(i);
                String goodsName = itemJson.getString("name");
                String priceType = itemJson.getString("priceType");
                String price = itemJson.getString("price");

                //兑换商品LOGO2
                viewHolder.iconIV.setController(null);
                // Skips loading when imageList is absent or JSON null; otherwise only the first
                // image is shown.
                if (!itemJson.isNull("imageList")) {
                    JSONArray icon = itemJson.getJSONArray("imageList");
                    if (icon != null && icon.length() > 0) {
                        HuSaUtils.getInstance(GoodsListActivity.this).useFrescoLoadImage2View(viewHolder.iconIV, icon.getString(0));
                    }
                }
                viewHolder.titleTV.setText(goodsName);
                // priceType must be the exact name of a RewardType constant. Enum valueOf rejects
                // any other string with IllegalArgumentException, caught below like a JSONException.
                viewHolder.moneyTV.setText(price + " " + RewardType.valueOf(priceType).getDesc());
                // A missing "sold" throws here after title and price are already set, so the cell
                // keeps those and the old sold text.
                viewHolder.soldTV.setText(String.format("总销量%s件", itemJson.getString("sold")));
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            return view;
        }

        public void setGoods(JSONArray jsonArray, int pageNumber) {
            try {


                // A null array leaves the list unchanged but still notifies the grid.
                if (jsonArray != null) {

                    if (pageNumber == 1) {   // 判断是否是刷新
                        goodsList = new JSONArray();
                    }

                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Appends at the current end, so pages accumulate in arrival order. A
                        // JSONException partway through keeps the items already appended but skips
                        // the notify.
                        goodsList.put(goodsList.length(), jsonArray.getJSONObject(i));  // 数组添加数据方式
                    }
                }
                notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Per-cell holder stored in the cell view's tag by getView, so views are looked up once per
     * inflated cell.
     */
    private class ViewHolder {
        private SimpleDraweeView iconIV;
        private TextView titleTV;
        private TextView moneyTV;
        private TextView soldTV;

    }
}
