/*
 * Lets the user start a shop search by typing, tapping a past keyword or speaking, and shows a
 * grid of recommended shops that open a detail screen. Past keywords live in one preference
 * string, read by loadSearchHistory and prepended to by goSearch. Each search path ends in the
 * search editor action, which calls goSearch; goSearch stores the keyword and opens
 * ShopSearchResultActivity for result 200. Returning from that screen reloads the history grid.
 * Speech results come back through onActivityResult into HusaSpeechManager, which calls onResult
 * here.
 */
package com.dralaria.husa.activity.life;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.net.HuSaHttp;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.net.HusaHttpCallBack;
import com.dralaria.husa.ui.MyGridView;
import com.dralaria.husa.utils.HusaSpeechManager;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.PreferenceHelper;

public class ShopSearchActivity extends BaseActivity implements HusaSpeechManager.OnSpeechResult {
    private String            TAG                    = ShopSearchActivity.class.getName();

    @BindView(id = R.id.et_shop_search_input)
    private EditText          inputET;

    @BindView(click = true, id = R.id.iv_shop_search)
    private ImageView         searchIV;

    @BindView(click = true, id = R.id.iv_shop_search_speech)
    private ImageView         speechIV;

    @BindView(id = R.id.tv_shop_search_history)
    private TextView          historyTV;

    @BindView(id = R.id.gv_shop_search_history)
    private MyGridView        searchHistoryGV;

    @BindView(id = R.id.gv_shop_search_hot)
    private MyGridView        hotShopGV;

    @BindView(click = true, id = R.id.tv_shop_search_del)
    private TextView          delTV;

    /**
     * Feeds the history grid; its list is swapped whole by loadSearchHistory on each reload.
     */
    private SearchHistoryAdapter searchHistoryAdapter;
    private HusaSpeechManager mHusaSpeechManager;

    private HotShopAdapter    hotShopAdapter;

    @Override
    public void setRootView() {
        setContentView(R.layout.activity_shop_search);
    }

    @Override
    public void initWidget() {
        super.initWidget();

        // Both adapters are set on their grids before loadHot runs, so the network callback has an
        // adapter to fill.
        searchHistoryAdapter = new SearchHistoryAdapter();
        hotShopAdapter = new HotShopAdapter();
        searchHistoryGV.setAdapter(searchHistoryAdapter);
        hotShopGV.setAdapter(hotShopAdapter);
        searchHistoryGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // History items are plain keyword strings, so the cast matches what
                // SearchHistoryAdapter.getItem returns.
                String title = (String) parent.getItemAtPosition(position);
                inputET.setText(title);
                // Firing the search action routes through the editor listener below and so into
                // goSearch, the same path as the keyboard's search key.
                inputET.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            }
        });

        hotShopGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {
                    // The hot grid's items are the JSON objects sent by the recommend list; the
                    // shop id comes from the nested "entityInfo" object, not from "recommendInfo"
                    // used for the label.
                    JSONObject data = (JSONObject) parent.getItemAtPosition(position);
                    JSONObject object = data.getJSONObject("entityInfo");
                    Intent intent = new Intent(ShopSearchActivity.this, ShopDetailActivity.class);
                    intent.putExtra("id", object.getString("id"));
                    startActivity(intent);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


        inputET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed; other actions return false so the default
                // handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    goSearch();
                    return true;
                }

                return false;
            }
        });

        loadHot();
        // Reads the stored keywords once at start; later changes show up through onActivityResult
        // and the delete button.
        loadSearchHistory();

        mHusaSpeechManager=new HusaSpeechManager(this,this);
    }

    /**
     * Stores the keyword at the front of the history and opens the results screen; an empty input
     * only shows a toast and stores nothing.
     */
    private void goSearch() {

        String keyword = inputET.getText().toString();
        if (TextUtils.isEmpty(keyword)) {
            showToast("请输入您要搜索的内容。");
            return;
        }

        StringBuilder builder = new StringBuilder();

        // History is one string in which each keyword is followed by "&&", newest first, e.g.
        // "milk&&tea&&".
        String searchHot = PreferenceHelper.readString(this, "banner_data", "shop_search_hot");

        if (!TextUtils.isEmpty(searchHot)) {
            // The check matches whole entries between "&&" separators. A keyword already stored
            // is not added again, and an existing entry is not moved to the front.
            if (!("&&" + searchHot).contains("&&" + keyword + "&&")) {
                // For example, with "tea&&cake&&" stored, searching "milk" gives
                // "milk&&tea&&cake&&", while searching "cake" leaves the string unchanged.
                builder.append(keyword + "&&");
            }

            builder.append(searchHot);

        } else {
            builder.append(keyword + "&&");
        }
        // trim removes only surrounding whitespace, so the trailing "&&" stays in the stored
        // value.
        PreferenceHelper.write(this, "banner_data", "shop_search_hot", builder.toString().trim());

        Intent intent = new Intent(this, ShopSearchResultActivity.class);
        intent.putExtra("keyword",keyword);
        // Request code 200 is what onActivityResult checks to reload the history when the results
        // screen returns.
        startActivityForResult(intent,200);
    }

    @Override
    public void initData() {
        super.initData();
    }

    /**
     * Rebuilds the history list from the stored string and shows the history title, grid and
     * delete button only when something is stored.
     */
    private void loadSearchHistory() {
        String searchHot = PreferenceHelper.readString(this, "banner_data", "shop_search_hot");

        ArrayList<String> mSearchHistoryList = new ArrayList<>();

        if (!TextUtils.isEmpty(searchHot)) {

            // String.split drops trailing empty strings, so "milk&&tea&&" yields exactly two
            // keywords.
            String[] wordkeys = searchHot.split("&&");

            Collections.addAll(mSearchHistoryList, wordkeys);

            delTV.setVisibility(View.VISIBLE);
            searchHistoryGV.setVisibility(View.VISIBLE);
            historyTV.setVisibility(View.VISIBLE);

        } else {
            searchHistoryGV.setVisibility(View.GONE);
            historyTV.setVisibility(View.GONE);
            delTV.setVisibility(View.GONE);
        }

        // An empty list is still passed when nothing is stored, so the grid is cleared after a
        // delete.
        searchHistoryAdapter.setSearchHistoryList(mSearchHistoryList);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any OK result's extras are handed to the speech manager, whatever request code it came
        // with.
        if (resultCode== Activity.RESULT_OK){
            Bundle bundle=data.getExtras();
            mHusaSpeechManager.onResults(bundle);
        }

        switch (requestCode){
            case 200:
                // The keyword was written before the results screen opened, so reloading here
                // shows it at the front.
                loadSearchHistory();
                break;
        }
    }

    @Override
    public void widgetClick(View v) {
        super.widgetClick(v);
        switch (v.getId()) {

            case R.id.iv_shop_search_speech:
                userSpeech();
                break;
            case R.id.tv_shop_search_del: // 删除历史
                // Writing an empty string makes loadSearchHistory take its empty branch and hide
                // the whole history section.
                PreferenceHelper.write(this, "banner_data", "shop_search_hot", "");
                loadSearchHistory();
                break;

            case R.id.iv_shop_search:
                goSearch();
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
     * Asks the recommend list for column "4" with entity info included, so each item carries the
     * "entityInfo" id used on tap.
     */
    private void loadHot() {
        HuSaHttpParams httpParams = new HuSaHttpParams(getApplicationContext());
        httpParams.put("columnId", "4");
        httpParams.put("hasEntityInfo", "true");
        KJLoger.log(TAG, "===========" + httpParams.getUrlParams());
        HuSaHttp.getInstance().post("http://app.shopapp.example/app/recommend/list", httpParams, false, new HusaHttpCallBack(this) {
            @Override
            public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
                KJLoger.log(TAG, "============" + jsonObject);
                JSONObject data = jsonObject.getJSONObject("data");
                if (!data.isNull("list")) {
                    JSONArray articleList = data.getJSONArray("list");
                    // Nothing is added when "list" is null; the grid then stays as it was.
                    hotShopAdapter.setHotList(articleList);

                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                KJLoger.log(TAG, "================" + strMsg);
            }
        });
    }

    @Override
    public void onResult(String onResult) {
        if(!TextUtils.isEmpty(onResult)){
            inputET.setText(onResult);
            inputET.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        }
    }

    @Override
    public void showLoadingPW() {
        // The loading popup from BaseActivity is anchored to the search icon and centred on
        // screen.
        mLoadingPW.showAtLocation(searchIV, Gravity.CENTER, 0, 0);
    }

    @Override
    public void dismissLoadingPW() {
        mLoadingPW.dismiss();
    }

    private class SearchHistoryAdapter extends BaseAdapter {
        private ArrayList<String> mSearchHistoryList = new ArrayList<>();

        @Override
        public int getCount() {
            return mSearchHistoryList.size();
        }

        @Override
        public Object getItem(int position) {
            return mSearchHistoryList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = View.inflate(ShopSearchActivity.this, R.layout.item_shop_search_history, null);
                viewHolder.titleTV = (TextView) convertView.findViewById(R.id.tv_search_shop_title);
                convertView.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            String keyword = mSearchHistoryList.get(position);
            viewHolder.titleTV.setText(keyword);

            return convertView;
        }

        /**
         * Replaces the held list instead of copying from it, then redraws the grid.
         */
        public void setSearchHistoryList(ArrayList<String> list) {

            mSearchHistoryList = list;

            notifyDataSetChanged();
        }

        private class ViewHolder {
            private TextView titleTV;
        }
    }

    private class HotShopAdapter extends BaseAdapter {
        /**
         * Starts empty so the grid shows no cells until loadHot's callback arrives.
         */
        private JSONArray mHotList = new JSONArray();

        @Override
        public int getCount() {
            return mHotList.length();
        }

        @Override
        public Object getItem(int position) {

            // Returns null if the element at this position is not a JSON object, which the click
            // handler would then cast.
            JSONObject data = null;
            try {
                data = mHotList.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return data;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = View.inflate(ShopSearchActivity.this, R.layout.item_shop_search_hot, null);

                viewHolder.shopTV = (TextView) convertView.findViewById(R.id.tv_shop_search_hot_title);
                viewHolder.shopLL = (LinearLayout) convertView.findViewById(R.id.ll_item_shop_search);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            try {
                JSONObject object = mHotList.getJSONObject(position);
                // The label comes from the item's "recommendInfo" object; if it or its "title" is
                // missing, the exception is caught and the recycled cell keeps its old text and
                // background.
                JSONObject data = object.getJSONObject("recommendInfo");

                viewHolder.shopTV.setText(data.getString("title"));

                // Backgrounds cycle through four colours by position, e.g. position 5 gives 5 % 4
                // = 1 and a blue cell.
                switch (position % 4) { // 设置背景图片列表
                    case 0:
                        viewHolder.shopLL.setBackground(ContextCompat.getDrawable(ShopSearchActivity.this, R.drawable.bg_search_shop_hot_red)); // 设置LinearLayout的背景
                        break;
                    case 1:
                        viewHolder.shopLL.setBackground(ContextCompat.getDrawable(ShopSearchActivity.this, R.drawable.bg_search_shop_hot_blue));
                        break;
                    case 2:
                        viewHolder.shopLL.setBackground(ContextCompat.getDrawable(ShopSearchActivity.this, R.drawable.bg_search_shop_hot_yellow));
                        break;
                    case 3:
                        viewHolder.shopLL.setBackground(ContextCompat.getDrawable(ShopSearchActivity.this, R.drawable.bg_search_shop_hot_green));
                        break;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }

        /**
         * Appends the given items to those already held instead of replacing them; a null array
         * only triggers a redraw.
         */
        public void setHotList(JSONArray articleList) {

            try {
                if (articleList != null) {
                    for (int i = 0; i < articleList.length(); i++) {
                        mHotList.put(mHotList.length(), articleList.getJSONObject(i));
                    }
                }
                notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private class ViewHolder {
            private TextView shopTV;
            private LinearLayout shopLL;
        }
    }
}
