/*
 * Shows the shops of one category passed in by the launching Intent, fetches a page of them from
 * the server, and opens a shop's detail screen when a row is tapped. setRootView reads the
 * category id and name, initData creates the adapter and starts the request, and initWidget sets
 * the title and attaches the adapter and click listener. The HTTP callback parses the JSON reply,
 * stores the page count and hands the "list" array to the adapter. The adapter keeps the rows in a
 * JSONArray and draws them through a recycled ViewHolder, while the callback toggles the
 * empty-state text.
 */
package com.dralaria.husa.activity.life;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.utils.HuSaUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

/**
 * Acts as its own item click listener, so a tap on any row is handled by onItemClick below.
 */
public class ShopCategoryListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = ShopCategoryListActivity.class.getName();
    @BindView(id = R.id.lv_article_category_list)
    private ListView articleCategoryLV;
    /**
     * Assigned only in initData; it holds every row shown so far and is what the request callback
     * feeds.
     */
    private MyAdapter myAdapter;
    @BindView(id = R.id.tv_nothing)
    private TextView noThingTV;
    /**
     * Both values come from the Intent extras "categoryId" and "categoryName" and are null when
     * the caller did not supply them.
     */
    private String categoryId;
    private String categoryName;
    //分页
    private int pageNumber = 1;
    /**
     * pageNumber is sent as "start" and decides whether the adapter replaces or appends;
     * pageMaxNumber is overwritten from data.pages on each successful reply.
     */
    private int pageMaxNumber = 1;

    @Override
    public void setRootView() {
        setContentView(R.layout.activity_shop_category_list);
        //获取传值
        Intent intent = getIntent();
        categoryId = intent.getStringExtra("categoryId");
        categoryName = intent.getStringExtra("categoryName");

    }

    @Override
    public void initWidget() {
        super.initWidget();
        //标题
        titleTV.setText(categoryName);
        rightTV.setVisibility(View.GONE);
        articleCategoryLV.setAdapter(myAdapter);
        articleCategoryLV.setOnItemClickListener(this);

    }

    @Override
    public void initData() {
        super.initData();
        myAdapter = new MyAdapter();
        // The adapter must exist before the request is started, because the success callback
        // writes straight into myAdapter.
        loadCategoryList();
    }

    /**
     * 获取分页列表
     */
    private void loadCategoryList() {
        HuSaHttpParams params = new HuSaHttpParams(this);
        // With pageNumber at 1 the adapter discards its old rows when the reply arrives; any
        // higher value makes it append.
        params.put("start", pageNumber);
        params.put("industryId", categoryId);
        http.post("http://203.0.113.10/app/shangjia/list", params, new HttpCallBack() {
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                KJLoger.log(TAG, "=======================" + t);
                //服务器返回的分页数据
                try {
                    JSONObject jsonObject = new JSONObject(t);

                    // Only a reply whose "code" string equals the success value is used; any other
                    // code leaves the rows and the empty-state text unchanged.
                    if ("000000".equals(jsonObject.getString("code"))) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        // getInt throws if "pages" is missing, which jumps to the catch below and
                        // skips the list update entirely.
                        pageMaxNumber = data.getInt("pages");//获取最大分页

                        // isNull is true both for a missing "list" key and for an explicit JSON
                        // null, and both cases show the empty-state text.
                        if (!data.isNull("list")) {
                            JSONArray mArticleList = data.getJSONArray("list");
                            // The adapter is updated even for an empty array, so on page 1 an
                            // empty reply clears earlier rows before the empty text is shown.
                            myAdapter.setArticleList(mArticleList);
                            if (mArticleList.length() > 0) {
                                noThingTV.setVisibility(View.GONE);
                            } else {
                                noThingTV.setVisibility(View.VISIBLE);
                            }
                        } else {
                            noThingTV.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e) {
                    // A malformed reply is only printed; the list and empty-state text stay as
                    // they were.
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                // A failed request is only logged; no message is shown and the screen keeps its
                // current rows.
                super.onFailure(errorNo, strMsg);
                KJLoger.log(TAG, "=======================" + strMsg);
            }
        });
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        try {
            // getItemAtPosition goes through MyAdapter.getItem, so this is the row's JSONObject;
            // its "id" is passed to ShopDetailActivity as the extra "id", and a row without "id"
            // throws, is caught, and opens nothing.
            JSONObject object = (JSONObject) adapterView.getItemAtPosition(position);
            String articleId = object.getString("id");
            Intent intent = new Intent(ShopCategoryListActivity.this, ShopDetailActivity.class);
            intent.putExtra("id", articleId);
            startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Backs the list with a JSONArray that starts empty, so getCount is 0 until the first reply
     * arrives.
     */
    private class MyAdapter extends BaseAdapter {
        private JSONArray mArticleList;

        public MyAdapter() {
            this.mArticleList = new JSONArray();
        }

        @Override
        public int getCount() {
            return mArticleList.length();
        }

        @Override
        public Object getItem(int position) {
            // Returns null when the entry at this position cannot be read as a JSON object.
            JSONObject object = null;
            try {
                object = mArticleList.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // A null convertView means there is no recycled row, so the layout is inflated and its
            // child views are cached in a ViewHolder tag; otherwise the cached holder is reused.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(ShopCategoryListActivity.this, R.layout.item_shop_category, null);

                holder.iconIV = (ImageView) convertView.findViewById(R.id.iv_hsh_recommend_icon);
                holder.titleTV = (TextView) convertView.findViewById(R.id.tv_hsh_recommend_title);
                holder.zhengIV = (ImageView) convertView.findViewById(R.id.iv_hsh_recommend_z);
                holder.zfIV = (ImageView) convertView.findViewById(R.id.iv_hsh_recommend_f);
                holder.zheIV = (ImageView) convertView.findViewById(R.id.iv_hsh_recommend_zhe);
                holder.startRB = (RatingBar) convertView.findViewById(R.id.rb_hsh_recommend_start);
                holder.startNumTV = (TextView) convertView.findViewById(R.id.tv_hsh_recommend_start_number);
                holder.appraiseTV = (TextView) convertView.findViewById(R.id.tv_hsh_recommend_appraise);
                holder.locationTV = (TextView) convertView.findViewById(R.id.tv_hsh_recommend_location);
                holder.distanceTV = (TextView) convertView.findViewById(R.id.tv_hsh_recommend_distance);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            JSONObject object = null;
            // The rating bar is made non-clickable and non-focusable so it does not take touches
            // or focus away from the row's item click.
            try {
                //数据加载
                holder.startRB.setClickable(false);
                holder.startRB.setFocusable(false);
                object = mArticleList.getJSONObject(position);
                // optString yields an empty string for missing fields, so these lines never throw;
                // for example a replyCount of 12 renders as "12 评价".
                holder.titleTV.setText(object.optString("name"));
                holder.locationTV.setText(object.optString("address"));
                holder.appraiseTV.setText(String.format("%s 评价", object.optString("replyCount")));
                // getString throws when "logo" is missing, so such a row keeps whatever image the
                // recycled view already had.
                HuSaUtils.getInstance(ShopCategoryListActivity.this).loadImage2View(holder.iconIV, object.getString("logo"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }

        /**
         * Replaces the rows when pageNumber is 1 and appends otherwise; a null array changes
         * nothing but still triggers a redraw.
         */
        public void setArticleList(JSONArray mArticleList) {
            try {
                if (mArticleList != null) {
                    if (pageNumber == 1)
                        this.mArticleList = new JSONArray();

                    // Appends each new object at the current end, for example 10 held rows plus a
                    // 10-row page gives 20; an exception part-way leaves the earlier rows added
                    // and skips the redraw.
                    for (int i = 0; i < mArticleList.length(); i++) {
                        this.mArticleList.put(this.mArticleList.length(), mArticleList.getJSONObject(i));
                    }
                }
                notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private class ViewHolder {
            private ImageView iconIV;
            private TextView titleTV;
            private ImageView zhengIV;
            private ImageView zfIV;
            private ImageView zheIV;
            private RatingBar startRB;
            private TextView startNumTV;
            private TextView appraiseTV;
            private TextView locationTV;
            private TextView distanceTV;
        }
    }
}
