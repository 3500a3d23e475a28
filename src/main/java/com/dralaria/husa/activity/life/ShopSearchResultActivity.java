/*
 * Shows a paged list of shops matching a keyword and lets the user search again, by typing or by
 * voice, and open a shop's detail screen. Every fetch goes through searchShop, which sends the
 * current keyword and pageNumber. Pull to refresh resets pageNumber to 1 and load more increments
 * it; the adapter replaces its rows when pageNumber is 1 and appends them otherwise. The callback
 * records the page count and total size that onPushEnable and isLoadMore report back to the swipe
 * layout set up by initSwipe.
 */
package com.dralaria.husa.activity.life;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.net.HusaHttpCallBack;
import com.dralaria.husa.utils.HuSaUtils;
import com.dralaria.husa.utils.HusaSpeechManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

/**
 * Acts as the list's click handler, the speech manager's result listener and the refresh listener
 * for the swipe layout.
 */
public class ShopSearchResultActivity extends BaseActivity implements AdapterView.OnItemClickListener,HusaSpeechManager.OnSpeechResult,
        BaseActivity.OnRefreshListener {

    private String TAG = ShopSearchResultActivity.class.getName();
    @BindView(id = R.id.et_shop_search_input)
    private EditText inputET;

    @BindView(id = R.id.iv_shop_search_result_nothing)
    private ImageView nothingIV;

    @BindView(click = true, id = R.id.iv_shop_search_speech)
    private ImageView speechIV;

    @BindView(id = R.id.lv_shop_search_result)
    private ListView searchResultLV;
    private MyAdapter myAdapter;
    private String keyword;
    /**
     * One-based page sent as "start"; it is advanced before a load-more request and rolled back if
     * that request fails.
     */
    private int pageNumber = 1;
    /**
     * Page count from the last successful response, used to decide whether more pages exist.
     */
    private int pageMaxNumber = 1;
    private int status = 0;
    /**
     * Total match count from the last response; zero makes onPushEnable return true.
     */
    private int totalSize = 0;
    private HusaSpeechManager mHusaSpeechManager;
    private SpeechRecognizer speechRecognizer;
    private long speechEndTime;
    private long time;


    @Override
    public void setRootView() {
        setContentView(R.layout.activity_shop_search_result);
    }

    @Override
    public void initData() {
        super.initData();

        // The keyword comes from the search screen's intent extra and is shown in the input so it
        // can be edited and searched again.
        keyword = getIntent().getStringExtra("keyword");
        inputET.setText(keyword);
        searchShop(); // 获取商家列表

        mHusaSpeechManager=new HusaSpeechManager(this,this);
    }

    @Override
    public void initWidget() {
        super.initWidget();
        myAdapter = new MyAdapter();
        searchResultLV.setAdapter(myAdapter);
        searchResultLV.setOnItemClickListener(this);

        inputET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Empty input shows a toast and keeps the previous keyword and results; a
                    // non-empty one becomes the new keyword.
                    String mkeyword = inputET.getText().toString();
                    if (!TextUtils.isEmpty(mkeyword)) {

                        keyword=mkeyword;
                        // a new keyword starts again from the first page
                        pageNumber = 1;
                        searchShop();
                    } else {

                        showToast("请输入关键字");
                    }
                    return true;
                }
                return false;
            }
        });

        // Registers this activity as the refresh listener, so onRefresh and onLoadMore drive
        // paging.
        initSwipe(this);

    }

    @Override
    public void widgetClick(View v) {
        super.widgetClick(v);

        switch (v.getId()){
            case R.id.iv_shop_search_speech:
                userSpeech();
                break;
        }
    }

    /**
     * 语音搜索
     */
    private void userSpeech() {

        mHusaSpeechManager.startSpeech();
    }

    /**
     * Posts the keyword as "name" with the current page as "start" and an empty "industryId"; the
     * response handling relies on pageNumber still holding the page that was requested.
     */
    private void searchShop() {

        HuSaHttpParams httpParams = new HuSaHttpParams(ShopSearchResultActivity.this);
        httpParams.put("start", pageNumber);
        httpParams.put("industryId", "");
        httpParams.put("name", keyword);
        http.post("http://app.shopapp.example/app/shangjia/list", httpParams, false, new HusaHttpCallBack(ShopSearchResultActivity.this) {
            @Override
            public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
                super.onSuccesHusa(jsonObject);

                KJLoger.log(TAG, "=======================" + jsonObject);
                // Both swipe indicators are stopped first, so they end even if the response body
                // fails to parse.
                superSwipeRefreshLayoutRL.setLoadMore(false);
                superSwipeRefreshLayoutRL.setRefreshing(false);

                try {
                    JSONObject data = jsonObject.getJSONObject("data");
                    pageMaxNumber = data.getInt("pages");
                    totalSize = data.getInt("totalSize");

                    if (!data.isNull("list")) {
                        JSONArray articleList = data.getJSONArray("list");
                        // The adapter reads pageNumber here to choose between replacing and
                        // appending, e.g. page 1 replaces the rows and page 2 adds after them.
                        myAdapter.setArticleList(articleList);
                    }

                    // The empty-result image follows totalSize, not the length of the list just
                    // received.
                    if (data.getInt("totalSize") > 0) {
                        nothingIV.setVisibility(View.GONE);

                    } else {
                        nothingIV.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);

                KJLoger.log(TAG, "=======================" + strMsg);
                // Undoing the increment from onLoadMore means the next load more asks for the same
                // page again; page 1 is never lowered.
                if (pageNumber > 1) {
                    pageNumber--;
                }
                superSwipeRefreshLayoutRL.setLoadMore(false);
                superSwipeRefreshLayoutRL.setRefreshing(false);

                showToast(strMsg);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // Rows are the JSON objects from the list response, so "id" is read straight from the
            // row.
            JSONObject data = (JSONObject) parent.getItemAtPosition(position);
            Intent intent = new Intent(ShopSearchResultActivity.this, ShopDetailActivity.class);
            intent.putExtra("id", data.getString("id"));
            startActivity(intent);
            // Closes this results screen once the detail screen has been opened.
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResult(String onResult) {
        if(!TextUtils.isEmpty(onResult)){
            inputET.setText(onResult);
            // Speech text goes through the same editor action as typed text, so it resets to page
            // 1 and searches.
            inputET.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode== Activity.RESULT_OK){
            Bundle bundle=data.getExtras();
            mHusaSpeechManager.onResults(bundle);
        }
    }

    @Override
    public void onRefresh() {
        // Reset before the request so the adapter replaces its rows rather than appending.
        pageNumber = 1;
        searchShop();
    }

    @Override
    public void onLoadMore() {
        pageNumber++;
        searchShop();
    }

    @Override
    public boolean onPushEnable() {
        // Returns true when there were no matches or pageNumber has passed the last known page.
        return totalSize == 0 || pageNumber > pageMaxNumber;
    }

    @Override
    public boolean isLoadMore() {
        // True while a next page exists, e.g. page 2 of 3 gives 3 <= 3 and allows loading, page 3
        // of 3 does not.
        return pageNumber + 1 <= pageMaxNumber;
    }

    @Override
    public void showLoadingPW() {
        mLoadingPW.showAtLocation(searchResultLV,Gravity.CENTER,0,0);
    }

    @Override
    public void dismissLoadingPW() {
        mLoadingPW.dismiss();
    }

    private class MyAdapter extends BaseAdapter {
        /**
         * Accumulates rows across pages until a response for page 1 replaces it.
         */
        private JSONArray list;

        public MyAdapter() {
            list = new JSONArray();
        }

        @Override
        public int getCount() {
            return list.length();
        }

        @Override
        public Object getItem(int position) {
            JSONObject item = null;
            try {
                item = list.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return item;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {

                holder = new ViewHolder();
                convertView = View.inflate(ShopSearchResultActivity.this, R.layout.item_shop_category, null);
                holder.iconIV = (SimpleDraweeView) convertView.findViewById(R.id.iv_hsh_recommend_icon);
                holder.titleTV = (TextView) convertView.findViewById(R.id.tv_hsh_recommend_title);
                holder.zhengIV = (ImageView) convertView.findViewById(R.id.iv_hsh_recommend_z);
                holder.zfIV = (ImageView) convertView.findViewById(R.id.iv_hsh_recommend_f);
                holder.zheIV = (ImageView) convertView.findViewById(R.id.iv_hsh_recommend_zhe);
                holder.startRB = (RatingBar) convertView.findViewById(R.id.rb_hsh_recommend_start);
                holder.startNumTV = (TextView) convertView.findViewById(R.id.tv_hsh_recommend_start_number);
                holder.appraiseTV = (TextView) convertView.findViewById(R.id.tv_hsh_recommend_appraise);
                holder.discountrateTV = (TextView) convertView.findViewById(R.id.tv_hsh_recommend_discountrate);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // All fields are set on every call, because recycled rows keep whatever values the
            // previous shop left.
            try {
                holder.startRB.setClickable(false);
                holder.startRB.setFocusable(false);

                JSONObject data = list.getJSONObject(position);


                HuSaUtils.getInstance(ShopSearchResultActivity.this).useFrescoLoadImage2View(holder.iconIV, data.optString("logo"));

                // The score is stored times ten, e.g. "appraise" 45 gives 4.5 stars and "4.5 分"; a
                // missing value shows 0.
                float start = (float) data.optDouble("appraise", 0) / 10;
                holder.startRB.setRating(start);
                holder.startNumTV.setText(String.format("%s 分", start));

                String shuakayouhui = data.optString("shuakayouhui");

                // The card-payment offer text wins when present; otherwise the general
                // "preferential" text is shown, which may be empty.
                if (!TextUtils.isEmpty(shuakayouhui)) {
                    holder.discountrateTV.setText(String.format("%s", shuakayouhui));
                } else {
                    holder.discountrateTV.setText(String.format("%s", data.optString("preferential")));
                }

                // All three badges are hidden first so a recycled row does not keep badges from
                // another shop.
                holder.zhengIV.setVisibility(View.GONE);
                holder.zfIV.setVisibility(View.GONE);
                holder.zheIV.setVisibility(View.GONE);

                if (!data.isNull("extendContentList")) {
                    JSONArray extendContentList = data.getJSONArray("extendContentList");
                    if (extendContentList.length() > 0) {
                        for (int z = 0; z < extendContentList.length(); z++) {
                            String extendContent = extendContentList.getString(z);
                            // Each known tag turns on its own badge; unknown tags are ignored and
                            // repeats have no extra effect.
                            if (extendContent.equals("Authentication")) {

                                holder.zhengIV.setVisibility(View.VISIBLE);
                            } else if (extendContent.equals("Payment")) {
                                holder.zfIV.setVisibility(View.VISIBLE);
                            } else if (extendContent.equals("Discount")) {
                                holder.zheIV.setVisibility(View.VISIBLE);
                            }

                        }
                    }
                }

                holder.titleTV.setText(data.optString("name"));
                holder.appraiseTV.setText(String.format("%s 评价", data.optString("replyCount")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }

        /**
         * Replaces the rows when pageNumber is 1 and appends otherwise; a null array leaves the
         * rows unchanged but still redraws.
         */
        public void setArticleList(JSONArray articleList) {

            try {
                if (articleList != null) {
                    if (pageNumber == 1) {
                        list = new JSONArray();
                    }

                    for (int i = 0; i < articleList.length(); i++) {
                        list.put(list.length(), articleList.getJSONObject(i));
                    }
                }
                notifyDataSetChanged();

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        private class ViewHolder {

            private SimpleDraweeView iconIV;
            private TextView titleTV;
            private TextView distanceTV;
            private ImageView zhengIV;
            private ImageView zfIV;
            private ImageView zheIV;
            private RatingBar startRB;
            private TextView startNumTV;
            private TextView appraiseTV;
            private TextView discountrateTV;
        }
    }
}
