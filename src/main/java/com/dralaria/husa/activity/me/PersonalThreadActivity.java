/*
 * Shows one member's threads as a paged list with pull-to-refresh and load-more, and opens a
 * thread's detail screen when a row is tapped. initData reads the member id from the launching
 * intent's "id" extra. initWidget then installs the adapter, requests page 1 and registers this
 * activity as the refresh listener. loadThreadData posts the id and the current page, and its
 * callback stores the page count and total, then hands the rows to MyAdapter.setListData. That
 * method replaces the rows when pageNumber is 1 and appends them otherwise, so pageNumber must be
 * set before each load starts.
 */
package com.dralaria.husa.activity.me;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.activity.hsk.TzDetailActivity;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.net.HusaHttpCallBack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

public class PersonalThreadActivity extends BaseActivity implements AdapterView.OnItemClickListener, BaseActivity.OnRefreshListener {

    /**
     * Log tag used for both the raw response and failure messages.
     */
    private String TAG = PersonalThreadActivity.class.getName();



    @BindView(id = R.id.lv_personal_thread)
    private ListView myThreadListView;

    private MyAdapter myAdapter;
    private String memberId = "";
    /**
     * 1-based page currently requested; sent as "start" and read again by the callback and the
     * adapter when the response arrives.
     */
    private int pageNumber = 1;
    /**
     * Page count from the last response's "pages"; it caps isLoadMore.
     */
    private int pageMaxNumber = 1;


    /**
     * Total row count from the last response; zero makes onPushEnable return true.
     */
    private int totalSize = 0;


    @Override
    public void setRootView() {
        setContentView(R.layout.activity_personal_thread_list);

    }

    @Override
    public void showLoadingPW() {
        mLoadingPW.showAtLocation(myThreadListView, Gravity.CENTER, 0, 0);
    }

    @Override
    public void dismissLoadingPW() {
        mLoadingPW.dismiss();
    }

    @Override
    public void initData() {
        super.initData();

        // Null when the intent has no "id" extra; the value is sent as is.
        memberId = getIntent().getStringExtra("id");
    }

    @Override
    public void initWidget() {
        super.initWidget();

        myAdapter = new MyAdapter();
        myThreadListView.setAdapter(myAdapter);
        // The adapter must be set before this load, because the success callback writes into it.
        loadThreadData();
        initSwipe(this);

        myThreadListView.setOnItemClickListener(this);
    }

    private void loadThreadData() {

        HuSaHttpParams params = new HuSaHttpParams(PersonalThreadActivity.this);
        params.put("id", memberId);
        params.put("start", pageNumber);

        http.post("https://app.service.example/app/thread/showthreadlist", params, false, new HusaHttpCallBack(PersonalThreadActivity.this) {
            @Override
            public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
                super.onSuccesHusa(jsonObject);

                // Both the load-more and refresh indicators are cleared, because one callback
                // serves both gestures.
                superSwipeRefreshLayoutRL.setLoadMore(false);
                superSwipeRefreshLayoutRL.setRefreshing(false);
                KJLoger.log(TAG, "============" + jsonObject);

                JSONObject data = jsonObject.getJSONObject("data");
                pageMaxNumber = data.getInt("pages");
                totalSize = data.getInt("totalSize");
                // A missing or null "list" on page 1 clears the rows, so a refresh of a member
                // with no threads empties the screen; on later pages the existing rows stay.
                if (!data.isNull("list")) {
                    JSONArray datas = data.getJSONArray("list");
                    myAdapter.setListData(datas);
                } else if (pageNumber == 1) {
                    myAdapter.setListData(new JSONArray());
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);

                superSwipeRefreshLayoutRL.setLoadMore(false);
                superSwipeRefreshLayoutRL.setRefreshing(false);
                KJLoger.log(TAG, "============" + strMsg);
                // Rolls back the increment made by onLoadMore, so the next load-more asks for the
                // same page again; page 1 is never lowered.
                if (pageNumber > 1) {
                    pageNumber--;
                }

            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


        try {
            // The item is the raw thread JSON held by MyAdapter; the whole object is forwarded as
            // "content" along with the thread's id and name.
            JSONObject jsonObject = (JSONObject) parent.getItemAtPosition(position);
            JSONObject threadInfo = jsonObject.getJSONObject("threadInfo");
            String tzId = threadInfo.getString("id");
            Intent intent = new Intent(PersonalThreadActivity.this, TzDetailActivity.class);
            intent.putExtra("id", tzId);
            intent.putExtra("content", jsonObject.toString());
            intent.putExtra("name", threadInfo.getString("name"));
            startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onRefresh() {

        // Resetting to 1 before the load makes setListData replace the rows instead of appending
        // them.
        pageNumber = 1;
        loadThreadData();

    }

    @Override
    public void onLoadMore() {

        // Incremented before the request; onFailure decrements it if the page cannot be fetched.
        pageNumber++;
        loadThreadData();


    }

    @Override
    public boolean onPushEnable() {
        // True when the member has no threads or the page counter has passed the last page.
        return totalSize == 0 || pageNumber > pageMaxNumber;
    }

    @Override
    public boolean isLoadMore() {
        // Worked example: with pageMaxNumber 3, pageNumber 2 gives 3 <= 3, which is true, and
        // pageNumber 3 gives 4 <= 3, which is false.
        return pageNumber + 1 <= pageMaxNumber;
    }

    private class MyAdapter extends BaseAdapter {

        /**
         * Rows are the JSON objects from the response's "list"; each must carry a "threadInfo"
         * object.
         */
        private JSONArray dataList = new JSONArray();

        @Override
        public int getCount() {
            return dataList.length();
        }

        @Override
        public Object getItem(int position) {

            JSONObject jsonObject = null;

            try {
                // Returns null when the entry at position is not a JSON object.
                jsonObject = dataList.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsonObject;

        }

        @Override
        public long getItemId(int position) {
            // All rows report id 0; clicks are resolved by position through getItemAtPosition.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            // Row views are recycled, and the holder stored in the tag saves repeated findViewById
            // calls.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(PersonalThreadActivity.this, R.layout.item_presonal_core_thread, null);
                holder.replyLL = (LinearLayout) convertView.findViewById(R.id.ll_presonal_core_reply);
                holder.threadTV = (TextView) convertView.findViewById(R.id.tv_presonal_core_thread_count);
                holder.browseTV = (TextView) convertView.findViewById(R.id.tv_presonal_core_thread_browse_count);
                holder.timeTV = (TextView) convertView.findViewById(R.id.tv_presonal_core_thread_time);
                holder.replyTV = (TextView) convertView.findViewById(R.id.tv_presonal_core_thread_reply_count);
                holder.titleTV = (TextView) convertView.findViewById(R.id.tv_presonal_core_thread_title);
                holder.moreTV = (TextView) convertView.findViewById(R.id.tv_presonal_core_thread_more);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            try {
                JSONObject jsonObject = dataList.getJSONObject(position);
                // Fills title, publish date, browse count and reply count from "threadInfo"; a
                // missing key stops filling at that field and is only logged.
                JSONObject threadInfo = jsonObject.getJSONObject("threadInfo");
                holder.titleTV.setText(threadInfo.getString("name"));
                holder.timeTV.setText(threadInfo.getString("publishDateStr"));
                holder.browseTV.setText(threadInfo.getString("browseCount"));
                holder.replyTV.setText(threadInfo.getString("replyCount"));

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }


        public void setListData(JSONArray jsonArray) {

            try {
                if (jsonArray != null) {
                    // Reads the activity's pageNumber at response time: on page 1 it starts a
                    // fresh array, otherwise it appends at index length(). A null argument only
                    // triggers a redraw.
                    if (pageNumber == 1) {
                        dataList = new JSONArray();
                    }
                    for (int i = 0; i < jsonArray.length(); i++) {
                        dataList.put(dataList.length(), jsonArray.getJSONObject(i));
                    }
                }
                notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private class ViewHolder {

            private TextView browseTV;
            private TextView timeTV;
            private TextView replyTV;
            private TextView titleTV;
            private TextView moreTV;
            private LinearLayout replyLL;
            private TextView threadTV;

        }
    }
}
