/*
 * Shows a paged two-column grid of redeemable goods under a header with the user's photo, nickname
 * and two balances, and opens a goods detail, order list, user page or login popup on taps. Pages
 * come from a goods list endpoint and are appended to the adapter by loadGoodsData; scrolling to
 * the last grid cell while idle requests the next page until the server's page count is reached.
 * The balances are first drawn from values cached in preferences, then refreshed from a wallet
 * endpoint on each resume for logged-in users, which also rewrites that cache. The header views
 * must be built before showBalance runs, since it writes into them.
 */
package com.dralaria.husa.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.dh.GoodsDetaiActivity;
import com.dralaria.husa.activity.dh.OrderListActivity;
import com.dralaria.husa.activity.me.UserCoreActivity;
import com.dralaria.husa.ui.CircleImageView;
import com.dralaria.husa.ui.HeaderGridView;
import com.dralaria.husa.ui.LoginPopWindow;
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

public class DHFragment extends BaseFragment implements
        AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    @BindView(id = R.id.gv_dh_goods_list)
    private HeaderGridView goodsGV;

    @BindView(id = R.id.ll_title_right, click = true)
    private LinearLayout rightLL;
    @BindView(id = R.id.tv_dh_title_right)
    private TextView rightTV;

    /**
     * Backs the grid; loadGoodsData's callback pushes each received page into it through setGoods.
     */
    private MyAdapter myAdapter;
    private LoginPopWindow mLoginPopWindow;

    /**
     * Copy of the cached H-coin balance, read in initData and read again from preferences when the
     * detail screen returns with request code 402.
     */
    private String tempHSB;
    /**
     * Header balance views; they stay null until goodsAddHead inflates the header, so showBalance
     * needs that step done first.
     */
    private TextView rmbTV;
    private TextView hsbTV;

    /**
     * One-based page to request next; the scroll handler raises it and a failed request lowers it
     * again.
     */
    private int pageNumber = 1;
    /**
     * Total page count reported by the server on each successful load; starts at 1 so that no
     * scroll load goes past page 1 before the first reply.
     */
    private int pageMaxNumber = 1;


    /**
     * Cleared once the page count is exceeded, which stops any further scroll-triggered loads for
     * the life of this fragment.
     */
    private boolean isLastRow = true;
    /**
     * Adapter position of the last visible grid cell, kept current by onScroll and compared in
     * onScrollStateChanged.
     */
    private int visibleLastIndex;
    private static final String TAG = "com.dralaria.husa.fragment.DHFragment";

    @Override
    protected View inflaterView(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dh, container, false);
    }

    @Override
    protected void initData() {
        super.initData();

        loadGoodsData();

        tempHSB = PreferenceHelper.readString(getActivity(), "husa_config", "user_hsb", "");

        myAdapter = new MyAdapter();

        mLoginPopWindow = new LoginPopWindow(getActivity());
    }

    @Override
    protected void initWidget(View parentView) {
        super.initWidget(parentView);

        goodsGV.setOnItemClickListener(this);
        initGoodsList();

        goHusaIV.setText("兑换");
        goodsGV.setOnScrollListener(this);
    }

    /**
     * Requests page pageNumber; only a reply whose code is "000000" updates pageMaxNumber and the
     * adapter, and other codes or malformed JSON leave the grid unchanged.
     */
    private void loadGoodsData() {
        HuSaHttpParams params = new HuSaHttpParams(getActivity());
        params.put("start", pageNumber);
        http.post("http://203.0.113.10/app/goods/list", params, false, new HttpCallBack() {
            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);
                KJLoger.log(TAG, "===============" + response);

                try {
                    JSONObject jsonObject = new JSONObject(response);

                    if ("000000".equals(jsonObject.getString("code"))) {
                        JSONArray list = jsonObject.getJSONObject("data").getJSONArray("list");
                        pageMaxNumber = jsonObject.getJSONObject("data").getInt("pages");
                        // Passing pageNumber lets setGoods replace the list on page 1 and append
                        // on later pages.
                        myAdapter.setGoods(list, pageNumber);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                // Undoes the increment made by the scroll handler so the next scroll to the bottom
                // asks for the same page again; page 1 is never lowered to 0.
                if (pageNumber > 1) {
                    pageNumber--;
                }
                KJLoger.log(TAG, "===============" + strMsg);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isLogin)
            initHsb();
    }

    /**
     * Fetches the wallet, caches both amounts so the next header build starts from them, and
     * redraws the header balances.
     */
    private void initHsb() {

        HuSaHttpParams params = new HuSaHttpParams(getActivity());
        http.post("http://203.0.113.10/app/member/wallet_info", params, new HttpCallBack() {
            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);
                KJLoger.log(TAG, "==============" + response);

                try {
                    JSONObject jsonObject = new JSONObject(response);

                    if ("000000".equals(jsonObject.getString("code"))) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        PreferenceHelper.write(getActivity(), "husa_config", "user_hsb", data.getString("hsb"));
                        PreferenceHelper.write(getActivity(), "husa_config", "user_rmb", data.getString("rmb"));
                        showBalance(data.getString("rmb"), data.getString("hsb"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
            }
        });
    }

    private void initGoodsList() {
        goodsAddHead();
    }

    /**
     * The header fills from cached preferences, using "0" when no balance was stored yet, and is
     * added before setAdapter so the grid is set up with it.
     */
    private void goodsAddHead() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.head_hsh, null);
        CircleImageView photoIV = (CircleImageView) view.findViewById(R.id.iv_hsh_user_photo);
        TextView nickNameTV = (TextView) view.findViewById(R.id.tv_hsh_nickname);
        rmbTV = (TextView) view.findViewById(R.id.tv_hsh_rmb);
        hsbTV = (TextView) view.findViewById(R.id.tv_hsh_hsb);

        String nickName = PreferenceHelper.readString(getActivity(), "husa_config", "user_nickname");
        String icon = PreferenceHelper.readString(getActivity(), "husa_config", "user_icon", "");
        String hsb = PreferenceHelper.readString(getActivity(), "husa_config", "user_hsb", "0");
        String rmb = PreferenceHelper.readString(getActivity(), "husa_config", "user_rmb", "0");

        HuSaUtils.getInstance(getActivity()).loadImage2View(photoIV, icon);
        nickNameTV.setText(nickName);
        showBalance(rmb, hsb);

        photoIV.setClickable(true);
        photoIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged-in users open their user page; others get the login popup instead.
                if (isLogin) {
                    Intent intent = new Intent(getActivity(), UserCoreActivity.class);
                    startActivity(intent);
                } else {
                    mLoginPopWindow.showAtLocation(goHusaIV, Gravity.LEFT, 0, 0);
                }
            }
        });

        goodsGV.addHeaderView(view);
        goodsGV.setAdapter(myAdapter);
    }

    /**
     * Builds "余额:<rmb>" and "H币:<hsb>" and hands each, with the amount and the skin color, to
     * KeywordUtil.matcherSearchTitle, setting the returned span on the header view.
     */
    private void showBalance(String rmb, String hsb) {
        SpannableString rmbSS = KeywordUtil.matcherSearchTitle(ContextCompat.getColor(getActivity(),  R.color.skin_changeskin_husa_r_bg), String.format("余额:%s", rmb), rmb);
        SpannableString hsbSS = KeywordUtil.matcherSearchTitle(ContextCompat.getColor(getActivity(), R.color.skin_changeskin_husa_r_bg), String.format("H币:%s", hsb), hsb);
        rmbTV.setText(rmbSS);
        hsbTV.setText(hsbSS);
    }


    @Override
    protected void widgetClick(View v) {
        super.widgetClick(v);
        switch (v.getId()) {
            case R.id.ll_title_right:
                // The order list is only reachable when logged in; otherwise the same login popup
                // is shown, anchored on the tapped view.
                if (!isLogin)
                    mLoginPopWindow.showAtLocation(v, Gravity.LEFT, 0, 0);
                else
                    goMyOrder();
                break;
        }
    }


    private void goMyOrder() {
        Intent intent = new Intent(getActivity(), OrderListActivity.class);
        startActivity(intent);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 402 is the request code used by onItemClick, so this runs after returning from a
            // goods detail screen.
            case 402:
                tempHSB = PreferenceHelper.readString(getActivity(), "husa_config", "user_hsb", "");
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            Intent intent = new Intent(getActivity(), GoodsDetaiActivity.class);
            // The adapter's getItem returns null when the position has no JSON object, and then
            // nothing is opened.
            JSONObject jsonObject = (JSONObject) parent.getItemAtPosition(position);
            if (jsonObject != null) {
                String goodsId = jsonObject.getString("id");
                String goodsName = jsonObject.getString("name");
                intent.putExtra("goodsId", goodsId);
                intent.putExtra("goodsName", goodsName);
                // Started for a result so onActivityResult can reload the cached balance under
                // request code 402.
                startActivityForResult(intent, 402);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // 滚动到最后一行
        int itemsLastIndex = myAdapter.getCount() - 1;
        int lastIndex = itemsLastIndex + 2; // the header row fills both of the grid's columns
        // Example: with 10 goods, lastIndex is 11, so a load fires only when scrolling stops with
        // cell 11 visible last; with pageMaxNumber 3 pages 2 and 3 load, then pageNumber becomes
        // 4, the toast shows and isLastRow turns false.
        if (isLastRow && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex) {

            pageNumber++;
            if (pageNumber <= pageMaxNumber)
                loadGoodsData();
            else {
                isLastRow = false;
                Toast.makeText(getActivity(), "没有新的数据了。", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: first visible cell 6 with 6 cells on screen gives 11.
        visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
    }

    private class ViewHolder {
        private ImageView iconIV;
        private TextView moneyTV;
        private TextView titleTV;
    }

    /**
     * Holds all loaded goods as one JSONArray that grows page by page.
     */
    private class MyAdapter extends BaseAdapter {

        private JSONArray goodsList = new JSONArray();

        @Override
        public int getCount() {
            return goodsList.length();
        }

        /**
         * Returns null instead of throwing when the position is out of range or not an object.
         */
        @Override
        public Object getItem(int position) {
            JSONObject jsonObject = null;
            try {
                jsonObject = goodsList.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled cell's ViewHolder from its tag, so findViewById runs only when a new
         * cell is inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(getActivity(), R.layout.item_goods_list, null);
                holder.iconIV = (ImageView) convertView.findViewById(R.id.iv_goods_list_icon);
                holder.moneyTV = (TextView) convertView.findViewById(R.id.tv_goods_list_money);
                holder.titleTV = (TextView) convertView.findViewById(R.id.tv_goods_list_title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                JSONObject goods = goodsList.getJSONObject(position);
                String memo = goods.getString("name");
                String priceType = goods.getString("priceType");
                String price = goods.getString("price");
                // Only the first image of a non-null, non-empty imageList is loaded; otherwise the
                // icon view keeps whatever it showed before.
                if (!goods.isNull("imageList")) {
                    JSONArray imageList = goods.getJSONArray("imageList");
                    if (imageList != null && imageList.length() > 0) {
                        HuSaUtils.getInstance(getActivity()).loadImage2View(holder.iconIV, imageList.getString(0));
                    }
                }

                holder.titleTV.setText(memo);
                // The price label is the price, a space and the description of the RewardType
                // constant whose name equals priceType.
                holder.moneyTV.setText(price + " " + (RewardType.valueOf(priceType).getDesc()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }

        /**
         * The second argument is the page number: 1 starts a fresh array, any other value appends,
         * so 10 items on page 1 plus 10 on page 2 give 20 cells.
         */
        public void setGoods(JSONArray list, int pageSize) {
            try {
                if (list != null) {
                    if (pageSize == 1)
                        goodsList = new JSONArray();
                    for (int i = 0; i < list.length(); i++) {
                        goodsList.put(goodsList.length(), list.getJSONObject(i));
                    }
                }
                // Runs even for a null list, so the grid is redrawn either way.
                notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
