/*
 * Shows a pull-to-refresh list of articles for one category whose id and name arrive as Intent
 * extras, and opens an article's detail screen when a row is tapped. Every fetch goes through
 * loadCategoryList, which posts the current page number and category id and hands the returned
 * JSON array to the inner adapter. The pageNumber field is shared state: pull-down resets it to 1,
 * pull-up advances it, a failed request rolls it back, and the adapter reads it to choose between
 * replacing and appending rows. The page count from each response caps how far pull-up can
 * advance.
 */
package com.dralaria.husa.activity.life;

import android.content.Intent;
import android.os.Handler;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

/**
 * <p>
 * 文章分类列表
 */
public class ArticleCategoryListActivity extends BaseActivity implements
        AdapterView.OnItemClickListener {

    private static final String TAG = "com.dralaria.husa.activity.life.ArticleCategoryListActivity";

    @BindView(id = R.id.lv_article_category_list)
    private PullToRefreshListView articleCategoryLV;

    private MyAdapter myAdapter;

    /**
     * One-based page index sent as "start"; it is also read by setArticleList, so it must already
     * hold the requested page when a response arrives.
     */
    private int pageNumber = 1;

    /**
     * Total page count taken from the "pages" field of the latest successful response; it starts
     * at 1, so pull-up does nothing until a response raises it.
     */
    private int pageMaxNumber = 1;

    private Handler handler = new Handler();

    /**
     * Both extras come from the launching Intent and are null if the caller did not supply them.
     */
    private String categoryId;

    private String categoryName;

    @Override
    public void setRootView() {
        setContentView(R.layout.activity_article_category_list);

        Intent intent = getIntent();
        categoryId = intent.getStringExtra("categoryId");
        categoryName = intent.getStringExtra("categoryName");
    }

    @Override
    public void initWidget() {
        super.initWidget();

        // The category name from the Intent becomes the screen title, and the right-hand title
        // view is hidden.
        titleTV.setText(categoryName);

        rightTV.setVisibility(View.GONE);

        articleCategoryLV.setAdapter(myAdapter);

        articleCategoryLV.setOnItemClickListener(this);
    }

    @Override
    public void initData() {
        super.initData();

        // The adapter is created before the first request so the success callback always has a
        // list to fill.
        myAdapter = new MyAdapter();

        loadCategoryList();

        initPullToRefresh();
    }

    /**
     * Sends one page request and updates the list asynchronously; nothing is returned, and results
     * land only through the callbacks below.
     */
    private void loadCategoryList() {
        HuSaHttpParams params = new HuSaHttpParams(this);
        params.put("start", pageNumber);
        params.put("categoryId", categoryId);

        http.post("http://203.0.113.10/app/article/list", params,
                new HttpCallBack() {
                    @Override
                    public void onSuccess(String strResult) {
                        super.onSuccess(strResult);
                        KJLoger.log(TAG, "=======================" + strResult);
                        articleCategoryLV.onRefreshComplete();

                        try {
                            JSONObject jsonObject = new JSONObject(strResult);
                            // Data is read only when the "code" field equals this fixed string;
                            // any other code leaves the list and page count unchanged.
                            if ("000000"
                                    .equals(jsonObject.getString("code"))) {
                                JSONObject data = jsonObject
                                        .getJSONObject("data");
                                // pages is read before the list, so the pull-up limit is updated
                                // even when "list" is null.
                                pageMaxNumber = data.getInt("pages");
                                // A missing or null "list" skips the adapter, so the rows already
                                // shown stay as they are.
                                if (data.isNull("list") == false) {
                                    JSONArray mArticleList = data
                                            .getJSONArray("list");
                                    myAdapter.setArticleList(mArticleList);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        articleCategoryLV.onRefreshComplete();
                    }

                    @Override
                    public void onFailure(int errorNo, String strMsg) {
                        super.onFailure(errorNo, strMsg);
                        // Rolls back the page that pull-up advanced, so the next pull-up asks for
                        // the same page again; for example a failed request for page 3 resets
                        // pageNumber to 2. Page 1 is never lowered, so pageNumber stays at least
                        // 1.
                        if (pageNumber > 1) {
                            pageNumber--;
                        }
                        articleCategoryLV.onRefreshComplete();
                        KJLoger.log(TAG, "=======================" + strMsg);
                        articleCategoryLV.onRefreshComplete();
                    }
                });
    }

    private void initPullToRefresh() {
        articleCategoryLV
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // Builds an abbreviated date and time label for the current moment and
                        // shows it as the last-updated text in the refresh header.
                        String label = DateUtils.formatDateTime(
                                ArticleCategoryListActivity.this,
                                System.currentTimeMillis(),
                                DateUtils.FORMAT_SHOW_TIME
                                        | DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_ABBREV_ALL);

                        refreshView.getLoadingLayoutProxy()
                                .setLastUpdatedLabel(label);
                        // Resetting to page 1 makes setArticleList replace the whole list instead
                        // of appending.
                        pageNumber = 1;
                        loadCategoryList();
                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // Pull-up only asks for the next page while more remain. For example, with
                        // pages = 3 and page 3 shown, it ends the refresh without a request.
                        if (pageNumber < pageMaxNumber) {
                            pageNumber++;
                        } else {
                            // The completion call is posted rather than made directly, so it runs
                            // after this listener returns and the refresh indicator is dismissed
                            // even though no request is sent.
                            refreshView.post(new Runnable() {
                                @Override
                                public void run() {
                                    articleCategoryLV.onRefreshComplete();
                                }
                            });
                            return;
                        }
                        loadCategoryList();
                    }
                });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        try {
            // position is offset by one for the pull-to-refresh header
            JSONObject jsonObject = (JSONObject) myAdapter
                    .getItem(position - 1);
            // Only the article's "id" is passed on, under the extra key "id"; a row without it
            // throws and the tap is ignored after the stack trace is printed.
            String articleId = jsonObject.getString("id");
            jsonObject.getString("title");
            Intent intent = new Intent(ArticleCategoryListActivity.this,
                    ArticleDetailActivity.class);
            intent.putExtra("id", articleId);
            startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds all loaded rows in one JSONArray that grows page by page, and binds each entry's icon,
     * memo and title to a recycled row view.
     */
    private class MyAdapter extends BaseAdapter {

        private JSONArray mArticleList = new JSONArray();

        @Override
        public int getCount() {
            return mArticleList.length();
        }

        @Override
        public Object getItem(int position) {
            // Returns null when the position is outside the array, because the JSONException is
            // caught here.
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
            // Every row reports id 0; item clicks look rows up by position, not by this id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // A new row view is inflated only when none is recycled; its child views are looked up
            // once and stored in the tag, so recycled rows skip findViewById.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = View.inflate(ArticleCategoryListActivity.this,
                        R.layout.fragment_hsh_hot_recommend, null);
                viewHolder.iconIV = (ImageView) convertView
                        .findViewById(R.id.iv_hsh_hot_item_icon);
                viewHolder.contentTV = (TextView) convertView
                        .findViewById(R.id.tv_hsh_hot_item_content);
                viewHolder.titleTV = (TextView) convertView
                        .findViewById(R.id.tv_hsh_hot_item_title);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            try {
                JSONObject jsonObject = mArticleList.getJSONObject(position);
                // The icon field is handed to the shared image loader as the image source for this
                // row; a row missing icon, memo or title stops binding at that field and keeps
                // whatever the recycled view showed before.
                HuSaUtils.getInstance(ArticleCategoryListActivity.this)
                        .loadImage2View(viewHolder.iconIV,
                                jsonObject.getString("icon"));
                viewHolder.contentTV.setText(jsonObject.getString("memo"));
                viewHolder.titleTV.setText(jsonObject.getString("title"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }

        public void setArticleList(JSONArray articleList) {
            try {
                if (articleList != null) {
                    // the first page replaces the list, later pages append
                    if (pageNumber == 1) {
                        mArticleList = new JSONArray();
                    }
                    for (int i = 0; i < articleList.length(); i++) {
                        // Putting at index length() appends; for example, with 10 rows shown, a
                        // second page of 10 fills indices 10 to 19.
                        mArticleList.put(mArticleList.length(),
                                articleList.getJSONObject(i));
                    }
                }
                // The adapter is notified even when the array is null, which also redraws the list
                // after a first-page reset.
                notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        /**
         * Caches the three child views of one row, stored as the row view's tag.
         */
        private class ViewHolder {
            private ImageView iconIV;

            private TextView contentTV;

            private TextView titleTV;
        }
    }
}
