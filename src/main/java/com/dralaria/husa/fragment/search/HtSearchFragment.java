/*
 * Shows either recommended topics or keyword topic results in one pull-to-refresh list on the
 * search screen. With no keyword in the arguments it requests the recommendation list, which
 * MyAdapter reads straight from threadRecommendList. With a keyword, or after searchKeyWord, it
 * requests topic pages, which HtBaseAdapter replaces on page 1 and appends on later pages.
 * keyWord, page_number and page_max_number are shared by the pull listeners, loadTopicData and
 * onTopicLoadFailed, which steps page_number back after a failed page. Tapping a row opens the
 * topic detail screen and finishes the host activity.
 */
package com.dralaria.husa.fragment.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dralaria.husa.Global;
import com.dralaria.husa.R;
import com.dralaria.husa.activity.SearchActivity;
import com.dralaria.husa.activity.hsk.TopicDetailActivity;
import com.dralaria.husa.fragment.BaseFragment;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.utils.HuSaUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.PreferenceHelper;

public class HtSearchFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    @BindView(id = R.id.prl_hsk_search)
    private PullToRefreshListView topicPRL;
    @BindView(id = R.id.tv_search_title)
    private TextView titleTV;
    private String TAG = "com.dralaria.husa.fragment.search.HtSearchFragment";
    private HtBaseAdapter mHtBaseAdapter;
    private MyAdapter myAdapter;
    private String token;
    private String uid;
    /**
     * Argument key under which the caller passes the initial search keyword.
     */
    String BUNDLE_KEY_WORD = "keyword";
    /**
     * Empty means recommendation mode; any non-empty value means keyword search mode for the pull
     * listeners.
     */
    private String keyWord = "";
    /**
     * 1-based page sent as "start" for topic searches; HtBaseAdapter gets it with each response to
     * decide replace or append.
     */
    private int page_number = 1;
    /**
     * Topic page count from the last successful search; while it stays at 1, pull-up sends no
     * request.
     */
    private int page_max_number = 1;
    /**
     * Holds only the latest page of results; HtBaseAdapter copies its items into its own array.
     */
    private JSONArray topicListJsonArray = new JSONArray();
    /**
     * Replaced as a whole on each recommendation load; MyAdapter reads this field directly, so the
     * new array is shown after notifyDataSetChanged.
     */
    private JSONArray threadRecommendList = new JSONArray();

    @Override
    protected View inflaterView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);
        return rootView;
    }

    @Override
    protected void initData() {
        super.initData();


        token = PreferenceHelper.readString(getActivity(), "husa_config", "login_token", "");
        uid = PreferenceHelper.readString(getActivity(), "husa_config", "user_uid", "");

        mHtBaseAdapter = new HtBaseAdapter(getActivity());
        myAdapter = new MyAdapter();
        //接收传递过来的搜索关键字
        Bundle bundle = getArguments();
        //该页面UI变化，更加关键字的有无及进行相应视图变化
        if (bundle != null) {
            // getString may return null when the key is absent; TextUtils.isEmpty below treats
            // null as empty.
            keyWord = bundle.getString(BUNDLE_KEY_WORD);
        }

        // Without a keyword the list shows recommendations through myAdapter; with one it shows
        // topic search results through mHtBaseAdapter. The adapter is chosen here and switched by
        // searchKeyWord.
        if (TextUtils.isEmpty(keyWord)) {
            titleTV.setVisibility(View.VISIBLE);
            //加载推荐信息数据
            loadRecommend();
            topicPRL.setAdapter(myAdapter);
        } else {
            titleTV.setVisibility(View.GONE);
            loadTopicData(keyWord);
            topicPRL.setAdapter(mHtBaseAdapter);
        }
        // Without a keyword pull-down reloads the recommendations; otherwise the pull listeners
        // load keyword search results into mHtBaseAdapter.
        initPullToRefresh();
    }

    /**
     * 加载推荐数据
     */
    private void loadRecommend() {
        HuSaHttpParams prarms = new HuSaHttpParams(getActivity());
        prarms.put("columnId", Global.RECOMMEND_TOPIC);
        // MyAdapter reads an "entityInfo" object from each item, so these items must be requested
        // with entity info included.
        prarms.put("hasEntityInfo", "true");
        http.post("http://203.0.113.10/app/recommend/list", prarms, false, new HttpCallBack() {
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                KJLoger.log(TAG, "================" + t);
                // Ended before parsing, so the indicator stops even when the JSON below throws.
                topicPRL.onRefreshComplete();
                try {
                    JSONObject jsonObject = new JSONObject(t);
                    String code = jsonObject.getString("code");
                    if ("000000".equals(code)) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        if (!data.isNull("list")) {
                            // Recommendations are not paged: each load swaps in the full list
                            // instead of appending.
                            threadRecommendList = data.getJSONArray("list");
                            myAdapter.notifyDataSetChanged();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                KJLoger.log(TAG, "================" + strMsg);
                topicPRL.onRefreshComplete();
            }
        });
    }

    /**
     * 获取话题类吧（关键字搜索）
     */
    private void loadTopicData(String key) {
        HuSaHttpParams prarms = new HuSaHttpParams(getActivity());
        //关键字搜索进行话题搜索
        prarms.put("name", key);
        // Sends the current page_number, which callers set to 1 or advance before calling.
        prarms.put("start", page_number);
        KJLoger.log(TAG, "=============" + prarms.getUrlParams().toString());
        http.post("http://203.0.113.10/app/topic/list", prarms, false, new HttpCallBack() {
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                KJLoger.log(TAG, "=============" + t);
                try {
                    JSONObject jsonObject = new JSONObject(t);
                    String code = jsonObject.getString("code");
                    if ("000000".equals(code)) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        // getJSONArray throws when "list" is missing or null, and the catch below
                        // then treats the page as failed.
                        topicListJsonArray = data.getJSONArray("list");
                        page_max_number = data.getInt("pages");
                        // The page_number passed here tells the adapter whether to replace (page
                        // 1) or append.
                        mHtBaseAdapter.setJsonArray(topicListJsonArray, page_number);
                        // On success the refresh ends here; all failure paths end it in
                        // onTopicLoadFailed.
                        topicPRL.onRefreshComplete();
                    } else {
                        onTopicLoadFailed();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onTopicLoadFailed();
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                KJLoger.log(TAG, "========" + strMsg);
                onTopicLoadFailed();
            }
        });

    }

    /**
     * Ends the refresh after a failed topic request and steps back the page it asked for.
     */
    private void onTopicLoadFailed() {
        // Example: a failed request for page 3 leaves page_number at 2, so the next pull-up asks
        // for page 3 again; page 1 stays at 1.
        if (page_number > 1) {
            page_number--;
        }
        topicPRL.onRefreshComplete();
        // getActivity() returns null once the fragment is detached, so the toast is skipped in
        // that case.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), R.string.str_net_erro, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void initWidget(View parentView) {
        super.initWidget(parentView);
        titleTV.setText("热门话题");
        topicPRL.setOnItemClickListener(this);
    }

    /**
     * 初始化下拉刷新及上拉加载监听
     */
    private void initPullToRefresh() {
        SearchActivity activity = (SearchActivity) getActivity();
        topicPRL.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                        | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Reset for both modes; loadRecommend ignores it, but a later search then starts
                // from page 1.
                page_number = 1;
                if (TextUtils.isEmpty(keyWord)) {
                    loadRecommend();
                } else {
                    loadTopicData(keyWord);
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Always searches with keyWord; in recommendation mode page_max_number is still 1,
                // so only the else branch runs.
                if (page_number < page_max_number) {
                    page_number++;
                    loadTopicData(keyWord);
                } else {
                    SearchActivity searchActivity = (SearchActivity) getActivity();
                    Toast.makeText(getActivity(), "没有数据可以加载了。", Toast.LENGTH_SHORT).show();
                    // The host must be a SearchActivity, whose handler ends the refresh 200 ms
                    // later because no request was sent.
                    searchActivity.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            topicPRL.onRefreshComplete();
                        }
                    }, 200);
                }
            }
        });
    }


    /**
     * 搜索话题
     */
    public void searchKeyWord(String searchKeyWord) {
        // Starts from page 1 and stores searchKeyWord, so later pulls search with it. Results go
        // to mHtBaseAdapter, which the list is switched to.
        KJLoger.log(TAG, "=====KEYWORD=" + searchKeyWord);
        // Storing the keyword switches later pull-down and pull-up to this search.
        keyWord = searchKeyWord;
        page_number = 1;
        // Switching the adapter here lets a search started from recommendation mode show its
        // results.
        topicPRL.setAdapter(mHtBaseAdapter);
        loadTopicData(searchKeyWord);
        titleTV.setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // Recommendation rows carry the entity id on contentTV's tag, set by
            // MyAdapter.getView.
            ViewHolder view_holder = (ViewHolder) view.getTag();
            String tId = (String) view_holder.contentTV.getTag();
            // getItemAtPosition takes the list's leading row into account, so position needs no
            // adjustment here.
            JSONObject jsonObject = (JSONObject) parent.getItemAtPosition(position);
            Intent intent = new Intent(getActivity(), TopicDetailActivity.class);
            // Without a tagged id, the id is read from the item's "topicInfo" object, as
            // HtBaseAdapter items have.
            if (TextUtils.isEmpty(tId)) {
                String topicId = jsonObject.getJSONObject("topicInfo").getString("id");
                intent.putExtra("id", topicId);
            } else {
                intent.putExtra("id", tId);
            }
            startActivity(intent);
            // The search screen is closed after the detail screen is started.
            getActivity().finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    //关键字搜索结果的Adapter
    class HtBaseAdapter extends BaseAdapter {
        private JSONArray jsonArray = new JSONArray();
        private String TAG = "com.dralaria.husa.adapter.HtBaseAdapter";
        private Context mContext;

        public HtBaseAdapter(Context mContext) {
            this.mContext = mContext;
        }

        /**
         * Replaces the rows when pagerNumber is 1, otherwise appends the new items after the
         * existing ones, then notifies the list.
         */
        public void setJsonArray(JSONArray jsonArray, int pagerNumber) {
            KJLoger.log(TAG, "=========topicListJsonArray=" + jsonArray);
            try {
                if (this.jsonArray != null) {
                    if (pagerNumber == 1) {
                        this.jsonArray = new JSONArray();
                    }
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Putting at index length() appends, so page 2's topics follow page 1's.
                        this.jsonArray.put(this.jsonArray.length(), jsonArray.getJSONObject(i));
                    }
                }
                notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getCount() {
            // Logs on every call, and the list calls getCount often while laying out.
            KJLoger.log(TAG, "===================getCount" + jsonArray.length());
            return jsonArray.length();
        }

        @Override
        public Object getItem(int position) {
            JSONObject jsonObject = null;
            try {
                jsonObject = jsonArray.getJSONObject(position);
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
            ViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = View.inflate(mContext, R.layout.item_search_ht, null);
                viewHolder.icIV = (ImageView) convertView.findViewById(R.id.iv_item_ht_ic);
                viewHolder.contentTV = (TextView) convertView.findViewById(R.id.tv_item_ht_content);
                viewHolder.gzTV = (TextView) convertView.findViewById(R.id.tv_item_ht_gz);
                viewHolder.tzTV = (TextView) convertView.findViewById(R.id.tv_item_ht_tz);
                viewHolder.titleTV = (TextView) convertView.findViewById(R.id.tv_item_ht_title);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(position);
                // Every item must hold a "topicInfo" object; if it or any field read below is
                // missing, binding stops at that point.
                JSONObject topicInfo = jsonObject.getJSONObject("topicInfo");
                KJLoger.log(TAG, "========topicInfo==" + topicInfo);
                HuSaUtils.getInstance(getActivity()).loadImage2View(viewHolder.icIV, topicInfo.getString("icon"));
                viewHolder.contentTV.setText(topicInfo.getString("memo"));
                // Example: a followCount of "12" is shown as "关注：12"; threadCount is formatted the
                // same way below.
                viewHolder.gzTV.setText(String.format("关注：%s", topicInfo.getString("followCount")));
                viewHolder.tzTV.setText(String.format("帖子：%s", topicInfo.getString("threadCount")));
                viewHolder.titleTV.setText(topicInfo.getString("name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * Stores no rows of its own: it reads the outer threadRecommendList, so reassigning that field
     * and notifying this adapter is enough to refresh it.
     */
    class MyAdapter extends BaseAdapter {
        private String TAG = "com.dralaria.husa.adapter.HtBaseAdapter";

        @Override
        public int getCount() {
            return threadRecommendList.length();
        }

        @Override
        public Object getItem(int position) {
            JSONObject jsonObject = null;
            try {
                jsonObject = threadRecommendList.getJSONObject(position);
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
            ViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = View.inflate(getActivity(), R.layout.item_search_ht, null);
                viewHolder.icIV = (ImageView) convertView.findViewById(R.id.iv_item_ht_ic);
                viewHolder.contentTV = (TextView) convertView.findViewById(R.id.tv_item_ht_content);
                viewHolder.gzTV = (TextView) convertView.findViewById(R.id.tv_item_ht_gz);
                viewHolder.tzTV = (TextView) convertView.findViewById(R.id.tv_item_ht_tz);
                viewHolder.titleTV = (TextView) convertView.findViewById(R.id.tv_item_ht_title);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            try {
                JSONObject jsonObject = threadRecommendList.getJSONObject(position);
                // Each recommendation item must hold both "entityInfo" and "recommendInfo", or
                // binding stops at the first missing one.
                JSONObject entityInfo = jsonObject.getJSONObject("entityInfo");
                JSONObject recommendInfo = jsonObject.getJSONObject("recommendInfo");
                HuSaUtils.getInstance(getActivity()).loadImage2View(viewHolder.icIV, recommendInfo.getString("icon"), 90);
                viewHolder.contentTV.setText(entityInfo.getString("memo"));
                viewHolder.gzTV.setText(String.format("关注：%s", entityInfo.getString("followCount")));
                viewHolder.tzTV.setText(String.format("帖子：%s", entityInfo.getString("threadCount")));
                viewHolder.titleTV.setText(recommendInfo.getString("title"));
                // The entity id placed here is what onItemClick reads to open the topic.
                viewHolder.contentTV.setTag(entityInfo.getString("id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * Shared by both adapters, because both inflate the same row layout and use the same five
     * views.
     */
    private class ViewHolder {
        private ImageView icIV;
        private TextView contentTV;
        private TextView gzTV;
        private TextView tzTV;
        private TextView titleTV;

    }

}
