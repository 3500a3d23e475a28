/*
 * Lists the user's collected shops page by page and opens the shop detail screen for a tapped row.
 * initData posts the first request before initWidget builds the adapter. Pull-to-refresh resets
 * pageNumber to 1, and load-more increments it before requesting again. The success callback
 * records pages and totalSize, swaps the list for nothingTV when totalSize is 0, and hands "list"
 * to MyAdapter.setArticleList, which replaces or appends depending on pageNumber. Each row shows
 * the logo, a rating derived from "appraise", a discount text, and either a reply count or a
 * formatted distance.
 */
package com.dralaria.husa.fragment.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.activity.life.ShopDetailActivity;
import com.dralaria.husa.fragment.BaseHusaFragment;
import com.dralaria.husa.net.HuSaHttp;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.net.HusaHttpCallBack;
import com.dralaria.husa.utils.HuSaUtils;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

public class CollectionShopFragment extends BaseHusaFragment implements
        AdapterView.OnItemClickListener, BaseActivity.OnRefreshListener {

    @BindView(id = R.id.lv_my_thread)
    private ListView threadContentLV;
    private MyAdapter myAdapter;
    /**
     * The request sends pageNumber as "start". It also decides whether a response replaces the
     * rows (1) or is appended (any other value), and it feeds onPushEnable and isLoadMore.
     */
    private int pageNumber = 1;
    /**
     * Page count from the last successful response; onPushEnable and isLoadMore compare pageNumber
     * with it.
     */
    private int pageMaxNumber = 1;
    @BindView(id = R.id.tv_nothing)
    private TextView nothingTV;
    private String TAG = CollectionShopFragment.class.getName();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_collection_shop, container, false);
        threadContentLV = (ListView) view.findViewById(R.id.lv_my_thread);
        nothingTV = (TextView) view.findViewById(R.id.tv_nothing);
        initSwipe(view, this);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData();
    }

    protected void initData() {
        // The request is posted before initWidget creates myAdapter, which the success callback
        // uses, so the response has to arrive after initWidget has run.
        loadShop();
        initWidget();
    }

    protected void initWidget() {
        myAdapter = new MyAdapter();
        threadContentLV.setAdapter(myAdapter);
        threadContentLV.setOnItemClickListener(this);
    }

    /**
     * Posts pageNumber as "start". Both swipe indicators are cleared on success and on failure.
     */
    private void loadShop() {
        HuSaHttpParams params = new HuSaHttpParams(getActivity());
        params.put("start", pageNumber);
        HuSaHttp.getInstance().post(
                "http://app.vendor.example/app/shangjia/memberCollectionList",
                params,
                false,
                new HusaHttpCallBack(getActivity()) {
                    @Override
                    public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
                        super.onSuccesHusa(jsonObject);
                        superSwipeRefreshLayoutRL.setLoadMore(false);
                        superSwipeRefreshLayoutRL.setRefreshing(false);
                        KJLoger.log(TAG, "===========" + jsonObject);
                        JSONObject data = jsonObject.getJSONObject("data");
                        pageMaxNumber = data.getInt("pages");
                        totalSize = data.getInt("totalSize");
                        // A total of 0 hides the list and shows nothingTV; any other total shows
                        // the list again.
                        if (totalSize == 0) {
                            threadContentLV.setVisibility(View.GONE);
                            nothingTV.setVisibility(View.VISIBLE);
                        } else {
                            threadContentLV.setVisibility(View.VISIBLE);
                            nothingTV.setVisibility(View.GONE);
                        }
                        // Unlike a null list, an empty array still reaches setArticleList, and on
                        // page 1 that clears the rows.
                        if (!data.isNull("list")) {
                            JSONArray list = data.getJSONArray("list");
                            myAdapter.setArticleList(list);
                        }
                    }

                    @Override
                    public void onFailure(int errorNo, String strMsg) {
                        super.onFailure(errorNo, strMsg);
                        // A failed request for page 4 leaves pageNumber at 3, so the next
                        // onLoadMore asks for page 4 again. Values of 1 or less are kept.
                        if (pageNumber > 1) {
                            pageNumber--;
                        }
                        superSwipeRefreshLayoutRL.setLoadMore(false);
                        superSwipeRefreshLayoutRL.setRefreshing(false);
                    }

                });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            JSONObject fragmentTzItem = (JSONObject) parent.getItemAtPosition(position);
            String articleId = fragmentTzItem.getString("id");
            Intent intent = new Intent(getActivity(), ShopDetailActivity.class);
            intent.putExtra("id", articleId);
            startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        // Page 1 makes setArticleList drop the rows held so far.
        pageNumber = 1;
        loadShop();
    }

    /**
     * Total from the last response. It is 0 before any response, which makes onPushEnable return
     * true.
     */
    private int totalSize = 0;

    @Override
    public void onLoadMore() {
        pageNumber++;
        loadShop();
    }

    @Override
    public boolean onPushEnable() {
        // With totalSize above 0 this is true only after pageNumber exceeds pageMaxNumber: with 2
        // pages it is false at 2 and true at 3.
        return totalSize == 0 ? true : pageNumber > pageMaxNumber;
    }

    @Override
    public boolean isLoadMore() {
        // True while the page after the current one is within pageMaxNumber: with 2 pages it is
        // true at 1 and false at 2.
        return pageNumber + 1 <= pageMaxNumber;
    }

    private class MyAdapter extends BaseAdapter {
        /**
         * Rows shown by the list; replaced on page 1 and appended to otherwise.
         */
        private JSONArray mArticleList = new JSONArray();

        @Override
        public int getCount() {
            return mArticleList.length();
        }

        @Override
        public Object getItem(int position) {
            // Returns null for a position that cannot be read as an object, because the
            // JSONException is caught here.
            JSONObject jsonObject = null;
            try {
                jsonObject = mArticleList.getJSONObject(position);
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
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = View.inflate(getActivity(), R.layout.item_collection_shop, null);
                viewHolder.iconIV = (SimpleDraweeView) convertView.findViewById(R.id.iv_hsh_recommend_icon);
                viewHolder.titleTV = (TextView) convertView.findViewById(R.id.tv_hsh_recommend_title);
                viewHolder.startRB = (RatingBar) convertView.findViewById(R.id.rb_hsh_recommend_start);
                viewHolder.startNumTV = (TextView) convertView.findViewById(R.id.tv_hsh_recommend_start_number);
                viewHolder.appraiseTV = (TextView) convertView.findViewById(R.id.tv_hsh_recommend_appraise);
                viewHolder.discountrateTV = (TextView) convertView.findViewById(R.id.tv_hsh_recommend_discountrate);
                // Saves the background the layout gave appraiseTV, so a reply-count row can
                // restore it after the view was recycled from a distance row.
                viewHolder.appraiseBg = viewHolder.appraiseTV.getBackground();
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            try {
                // Keeps the rating bar from taking clicks or focus; a focusable child in a
                // ListView row can keep onItemClick from firing for that row.
                viewHolder.startRB.setClickable(false);
                viewHolder.startRB.setFocusable(false);
                JSONObject jsonObject = mArticleList.getJSONObject(position);
                String logo = jsonObject.getString("logo");
                HuSaUtils.getInstance(getActivity()).useFrescoLoadImage2View(viewHolder.iconIV, logo);
                String appraise = jsonObject.getString("appraise");
                // Divides "appraise" by 10 to get the rating, e.g. "45" gives 4.5, shown as "4.5
                // 分".
                float rating = Float.valueOf(appraise) / 10;
                viewHolder.startRB.setRating(rating);
                viewHolder.startNumTV.setText(String.format("%s 分", rating));
                String discountrate = jsonObject.getString("shuakayouhui");
                // An empty "shuakayouhui" falls back to "preferential". If a needed key is
                // missing, getString throws and the remaining views keep what a recycled row
                // showed before.
                if (!TextUtils.isEmpty(discountrate)) {
                    viewHolder.discountrateTV.setText(String.format("%s", discountrate));
                } else {
                    discountrate = jsonObject.getString("preferential");
                    viewHolder.discountrateTV.setText(String.format("%s", discountrate));
                }
                viewHolder.titleTV.setText(jsonObject.getString("name"));
                // A row without "distance" shows the reply count on the layout's own background. A
                // row with one shows the distance on the rounded background.
                if (jsonObject.isNull("distance")) {
                    String appraiseNum = jsonObject.getString("replyCount");
                    viewHolder.appraiseTV.setText(String.format("%s 评价", appraiseNum));
                    viewHolder.appraiseTV.setBackground(viewHolder.appraiseBg);
                } else {
                    String distance = jsonObject.getString("distance");
                    // Above 1000 the value is shown in km with one decimal, rounded down: 1560
                    // gives 1.56, then "1.5km". A value of 1000 or less stays in metres, e.g.
                    // "1000m".
                    if (Integer.valueOf(distance) > 1000) {
                        BigDecimal b = BigDecimal.valueOf(Double.valueOf(distance) / 1000.0);
                        distance = b.setScale(1, BigDecimal.ROUND_DOWN) + "km";
                    } else {
                        distance = distance + "m";
                    }
                    viewHolder.appraiseTV.setText(String.format("%s", distance));
                    viewHolder.appraiseTV.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.bg_round_rectangle_g_g));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }

        /**
         * A null list leaves the rows unchanged but still notifies the list. On page 1 the old
         * rows are dropped first, so an empty first page empties the list.
         */
        public void setArticleList(JSONArray articleList) {
            try {
                if (articleList != null) {
                    if (pageNumber == 1) {
                        mArticleList = new JSONArray();
                    }
                    for (int i = 0; i < articleList.length(); i++) {
                        // Putting at index mArticleList.length() appends the element at the end.
                        mArticleList.put(mArticleList.length(), articleList.getJSONObject(i));
                    }
                }
                notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Views of one row, cached in the row's tag; appraiseBg holds the original background of
         * appraiseTV.
         */
        private class ViewHolder {
            private SimpleDraweeView iconIV;
            private TextView titleTV;
            private RatingBar startRB;
            private TextView startNumTV;
            private TextView discountrateTV;
            private TextView appraiseTV;
            private TextView distanceTV;
            private android.graphics.drawable.Drawable appraiseBg;
        }
    }

}
