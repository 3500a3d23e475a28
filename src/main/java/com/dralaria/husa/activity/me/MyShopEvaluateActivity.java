/*
 * Lists the user's shop visit records page by page, opens a shop's detail when a row is tapped,
 * and sends the user to rate shops not yet evaluated. Every onResume, pull-to-refresh and
 * load-more goes through loadShopEvaList, which posts pageNumber as start and hands the returned
 * list to MyAdapter. MyAdapter replaces its rows on page 1 and appends them on later pages. The
 * server's page count and total drive onPushEnable and isLoadMore, and a failed load-more steps
 * pageNumber back so the same page is asked for again.
 */
package com.dralaria.husa.activity.me;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.activity.life.MySendEvaluateActivity;
import com.dralaria.husa.activity.life.ShopDetailActivity;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.net.HusaHttpCallBack;
import com.dralaria.husa.utils.HuSaUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

/**
 * 我的评价
 *
 */
public class MyShopEvaluateActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        BaseActivity.OnRefreshListener {

    @BindView(id = R.id.lv_my_shop_eva_list)
    private ListView shopEvaLV;

    private MyAdapter myAdapter;

    /**
     * pageNumber is 1-based. pageMaxNumber and totalSize are overwritten from each successful
     * response.
     */
    private int pageNumber = 1;

    private int pageMaxNumber = 1;

    private String TAG = "com.dralaria.husa.activity.me.MyShopEvaluateActivity";

    private int totalSize = 0;

    /**
     * Placeholder shown instead of rows when the response carries no list or an empty one.
     */
    @BindView(id = R.id.ll_card)
    private LinearLayout nothingLL;


    @Override
    public void setRootView() {
        setContentView(R.layout.activity_my_shop_evaluate);
    }

    @Override
    public void showLoadingPW() {
        // Centres the loading popup over the list.
        mLoadingPW.showAtLocation(shopEvaLV, Gravity.CENTER, 0, 0);
    }

    @Override
    public void dismissLoadingPW() {
        mLoadingPW.dismiss();
    }

    @Override
    public void initData() {
        super.initData();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because of this reset, the list is rebuilt from page 1 every time the screen returns to
        // the foreground, for example after an evaluation has been sent.
        pageNumber = 1;
        loadShopEvaList();
    }

    @Override
    public void initWidget() {
        super.initWidget();

        myAdapter = new MyAdapter();
        shopEvaLV.setAdapter(myAdapter);
        shopEvaLV.setOnItemClickListener(this);

        // Registers this activity for pull-to-refresh and load-more callbacks.
        initSwipe(this);

        titleTV.setText("我的评价");
    }


    private void loadShopEvaList() {
        HuSaHttpParams params = new HuSaHttpParams(this);

        params.put("start", pageNumber);

        http.post("http://app.loyalty-portal.example/app/backrecord/list", params, false, new HusaHttpCallBack(this) {
            @Override
            public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
                super.onSuccesHusa(jsonObject);

                // The spinners are stopped before parsing, so they stop even if a getJSONObject or
                // getInt call below throws.
                superSwipeRefreshLayoutRL.setLoadMore(false);
                superSwipeRefreshLayoutRL.setRefreshing(false);

                KJLoger.log(TAG, "=========" + jsonObject);
                JSONObject data = jsonObject.getJSONObject("data");

                // pages feeds isLoadMore and totalSize feeds onPushEnable.
                pageMaxNumber = data.getInt("pages");
                totalSize = data.getInt("totalSize");

                if (!data.isNull("list")) {
                    JSONArray list = data.getJSONArray("list");
                    if (list.length() > 0) {
                        myAdapter.setJsonArray(list, pageNumber);
                        nothingLL.setVisibility(View.GONE);
                    } else {
                        nothingLL.setVisibility(View.VISIBLE);
                    }
                } else {
                    nothingLL.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                // Example: load-more raised pageNumber from 2 to 3 and the request failed, so it
                // goes back to 2 and the next load-more asks for page 3 again. Page 1 is never
                // decremented.
                if (pageNumber > 1) {
                    pageNumber = pageNumber - 1;
                }
                superSwipeRefreshLayoutRL.setLoadMore(false);
                superSwipeRefreshLayoutRL.setRefreshing(false);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // The item is the JSONObject from MyAdapter.getItem. If enterpriseInfo or its id is
            // missing, the JSONException is caught and nothing opens.
            JSONObject itemObject = (JSONObject) parent.getItemAtPosition(position);

            Intent intent = new Intent(this, ShopDetailActivity.class);
            intent.putExtra("id", itemObject.getJSONObject("enterpriseInfo").getString("id"));
            startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * listview适配器
     */
    private class MyAdapter extends BaseAdapter {

        private JSONArray list = new JSONArray();

        /**
         * The pageSize argument is the page number: 1 replaces the current rows, any other value
         * appends. notifyDataSetChanged runs even when the array is null.
         */
        private void setJsonArray(JSONArray threadJsonArray, int pageSize) {
            try {
                if (threadJsonArray != null) {
                    if (pageSize == 1) {
                        list = new JSONArray();
                    }
                    for (int i = 0; i < threadJsonArray.length(); i++) {
                        // Putting at index list.length() appends to the end, keeping the server's
                        // order across pages.
                        list.put(list.length(), threadJsonArray.getJSONObject(i));
                    }
                }
                notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getCount() {
            return list.length();
        }

        @Override
        public Object getItem(int position) {
            // Returns null when the position cannot be read as a JSONObject.
            JSONObject jsonObject = null;
            try {
                jsonObject = list.getJSONObject(position);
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
            ViewHolder viewHolder;
            // Rows are inflated once and then recycled, with child views cached in a ViewHolder
            // kept in the row's tag.
            if (convertView == null) {
                convertView = View.inflate(MyShopEvaluateActivity.this, R.layout.item_my_shop_eva, null);
                viewHolder = new ViewHolder();
                viewHolder.evaIV = (ImageView) convertView.findViewById(R.id.iv_my_shop_eva_pj);
                viewHolder.shopNameTV = (TextView) convertView.findViewById(R.id.tv_my_shop_eva_title);
                viewHolder.shopPhotoIV = (SimpleDraweeView) convertView.findViewById
                        (R.id.iv_my_shop_eva_photo);
                viewHolder.timeTV = (TextView) convertView.findViewById(R.id.tv_my_shop_eva_time);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            try {
                JSONObject jsonObject = list.getJSONObject(position);
                JSONObject backRecordInfo = jsonObject.getJSONObject("backRecordInfo");
                JSONObject enterpriseInfo = jsonObject.getJSONObject("enterpriseInfo");
                viewHolder.timeTV.setText(String.format("消费时间：%s", backRecordInfo.getString("recordDate")));
                viewHolder.shopNameTV.setText(enterpriseInfo.getString("name"));

                HuSaUtils.getInstance(MyShopEvaluateActivity.this).useFrescoLoadImage2View(viewHolder
                        .shopPhotoIV, enterpriseInfo.getString("logo"));
                // The reset is needed because a recycled row may still be clickable from an
                // earlier not-evaluated record.
                viewHolder.evaIV.setClickable(false);
                // The shop id is stored on the view so the click listener reads it from v.getTag
                // instead of capturing the row position.
                viewHolder.evaIV.setTag(enterpriseInfo.getString("id"));
                // Only the exact string No counts as not yet evaluated; any other value shows the
                // evaluated icon.
                if ("No".equals(backRecordInfo.getString("evaluate"))) {
                    viewHolder.evaIV.setClickable(true);

                    viewHolder.evaIV.setImageDrawable(ContextCompat.getDrawable(MyShopEvaluateActivity.this,
                            R.mipmap.ic_my_shop_eva_pingjia));
                    viewHolder.evaIV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String shopId = (String) v.getTag();
                            goEvaShop(shopId);
                        }
                    });
                } else {
                    // 复用的条目可能还带着"去评价"的点击事件
                    viewHolder.evaIV.setOnClickListener(null);
                    viewHolder.evaIV.setClickable(false);
                    viewHolder.evaIV.setImageDrawable(ContextCompat.getDrawable(MyShopEvaluateActivity.this,
                            R.mipmap.ic_my_shop_eva_yipingjia));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }

        private class ViewHolder {
            private ImageView evaIV;
            private TextView shopNameTV;
            private SimpleDraweeView shopPhotoIV;
            private TextView timeTV;
        }
    }

    @Override
    public void onRefresh() {

        // Starting again from page 1 makes setJsonArray replace the list instead of appending to
        // it.
        pageNumber = 1;

        loadShopEvaList();
    }

    @Override
    public void onLoadMore() {
        // If this request fails, onFailure undoes the increment.
        pageNumber = pageNumber + 1;

        loadShopEvaList();
    }

    @Override
    public boolean onPushEnable() {
        // Example: with pages 3 and pageNumber 3, 3 > 3 is false, so the result stays false unless
        // totalSize is 0.
        return totalSize == 0 || pageNumber > pageMaxNumber;
    }

    @Override
    public boolean isLoadMore() {
        // Example: with pageNumber 2 and pages 3, 3 <= 3 is true, so one more page is offered.
        return (pageNumber + 1) <= pageMaxNumber;
    }

    /**
     * Opens the evaluation screen for the shop id carried in the row's tag.
     */
    private void goEvaShop(String shopId) {
        Intent intent = new Intent(this, MySendEvaluateActivity.class);
        intent.putExtra("id", shopId);
        startActivity(intent);

    }
}
