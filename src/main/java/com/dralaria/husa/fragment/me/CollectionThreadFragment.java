/*
 * Lists the user's collected forum threads page by page and opens the thread detail screen for a
 * tapped row. initData posts the first request before initWidget creates the adapter. A refresh
 * sets pageNumber to 1, load-more increments it, and a failed request above page 1 steps it back.
 * On success the page count and total are stored and "list" goes to MyAdapter.setData, which also
 * decides whether nothingTV shows. Each row's fields sit in a nested "threadInfo" object, which
 * both getView and onItemClick read.
 */
package com.dralaria.husa.fragment.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.activity.hsk.TzDetailActivity;
import com.dralaria.husa.fragment.BaseHusaFragment;
import com.dralaria.husa.net.HuSaHttp;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.net.HusaHttpCallBack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

public class CollectionThreadFragment extends BaseHusaFragment implements
        AdapterView.OnItemClickListener, BaseActivity.OnRefreshListener {

    @BindView(id = R.id.lv_my_thread)
    private ListView threadContentLV;
    private MyAdapter myAdapter;
    /**
     * Sent as "start" and compared with 1 in setData to choose between replacing and appending.
     * Because it starts at 1, the first response replaces the empty list.
     */
    private int pageNumber = 1;
    /**
     * Page count from the last successful response, used by onPushEnable and isLoadMore.
     */
    private int pageMaxNumber = 1;
    @BindView(id = R.id.tv_nothing)
    private TextView nothingTV;
    private String TAG = CollectionThreadFragment.class.getName();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_thread_send, container, false);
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
        // The request is posted before initWidget creates myAdapter, and the success callback
        // calls myAdapter.setData, so the response has to arrive after initWidget has run.
        loadThread();
        initWidget();
    }

    protected void initWidget() {
        myAdapter = new MyAdapter();
        threadContentLV.setAdapter(myAdapter);
        threadContentLV.setOnItemClickListener(this);
    }

    /**
     * Posts pageNumber as "start". Both swipe indicators are cleared on either outcome, and a
     * failure leaves nothingTV and the rows unchanged.
     */
    private void loadThread() {
        HuSaHttpParams params = new HuSaHttpParams(getActivity());
        params.put("start", pageNumber);
        HuSaHttp.getInstance().post(
                "http://app.vendor.example/app/thread/mycollectionlist",
                params, new HusaHttpCallBack(getActivity()) {
                    @Override
                    public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
                        super.onSuccesHusa(jsonObject);
                        superSwipeRefreshLayoutRL.setLoadMore(false);
                        superSwipeRefreshLayoutRL.setRefreshing(false);
                        KJLoger.log(TAG, "============" + jsonObject);
                        JSONObject data = jsonObject.getJSONObject("data");
                        pageMaxNumber = data.getInt("pages");
                        totalSize = data.getInt("totalSize");
                        // A null "list" skips setData, so neither the rows nor nothingTV change.
                        if (!data.isNull("list")) {
                            JSONArray list = data.getJSONArray("list");
                            myAdapter.setData(list);
                        }
                    }

                    @Override
                    public void onFailure(int errorNo, String strMsg) {
                        super.onFailure(errorNo, strMsg);
                        KJLoger.log(TAG, "============" + strMsg);
                        // A failed request for page 3 leaves pageNumber at 2, so the next
                        // onLoadMore requests page 3 again.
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
            // Passes the whole row, serialized with toString, as "content", together with the id
            // and name taken from its "threadInfo". A row missing any of these is caught, and then
            // nothing is started.
            JSONObject jsonObject = (JSONObject) parent.getItemAtPosition(position);
            JSONObject threadInfo = jsonObject.getJSONObject("threadInfo");
            Intent intent = new Intent(getActivity(), TzDetailActivity.class);
            String tzId = threadInfo.getString("id");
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
        // Page 1 makes setData drop the rows held so far.
        pageNumber = 1;
        loadThread();
    }

    /**
     * Total from the last response. It is 0 before any response, which makes onPushEnable return
     * true.
     */
    private int totalSize = 0;

    @Override
    public void onLoadMore() {
        pageNumber++;
        loadThread();
    }

    @Override
    public boolean onPushEnable() {
        // With totalSize above 0 this is true only after pageNumber passes pageMaxNumber: with 3
        // pages it is false at 3 and true at 4.
        return totalSize == 0 ? true : pageNumber > pageMaxNumber;
    }

    @Override
    public boolean isLoadMore() {
        // True while a next page exists: with 3 pages it is true at 2 and false at 3.
        return pageNumber + 1 <= pageMaxNumber;
    }

    private class ViewHolder {
        private TextView browseTV;
        private TextView replyTV;
        private TextView timeTV;
        private TextView titleTV;
    }

    private class MyAdapter extends BaseAdapter {
        /**
         * Rows shown by the list; replaced on page 1 and appended to otherwise.
         */
        private JSONArray mDataList = new JSONArray();

        @Override
        public int getCount() {
            return mDataList.length();
        }

        @Override
        public Object getItem(int position) {
            JSONObject jsonObject = null;
            try {
                jsonObject = mDataList.getJSONObject(position);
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
                convertView = View.inflate(getActivity(), R.layout.item_collection_thread, null);
                viewHolder.browseTV = (TextView) convertView.findViewById(R.id.tv_my_thread_send_browse_count);
                viewHolder.replyTV = (TextView) convertView.findViewById(R.id.tv_my_thread_send_reply_count);
                viewHolder.timeTV = (TextView) convertView.findViewById(R.id.tv_my_thread_send_time);
                viewHolder.titleTV = (TextView) convertView.findViewById(R.id.tv_my_thread_send_title);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            try {
                JSONObject jsonObject1 = mDataList.getJSONObject(position);
                // Every shown field comes from the nested "threadInfo". A missing key throws, and
                // the remaining views keep what a recycled row showed before.
                JSONObject jsonObject = jsonObject1.getJSONObject("threadInfo");
                String browseCount = jsonObject.getString("browseCount");
                viewHolder.browseTV.setText(browseCount);
                String replyCount = jsonObject.getString("replyCount");
                viewHolder.replyTV.setText(replyCount);
                String lastReplyDateStr = jsonObject.getString("lastReplyDateStr");
                viewHolder.timeTV.setText(lastReplyDateStr);
                String name = jsonObject.getString("name");
                viewHolder.titleTV.setText(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }

        public void setData(JSONArray list) {
            try {

                if (list != null) {
                    // nothingTV shows only when the page just received is empty and no rows from
                    // earlier pages are kept in mDataList.
                    if (list.length() > 0 || (pageNumber != 1 && mDataList.length() > 0)) {
                        nothingTV.setVisibility(View.GONE);
                    } else {
                        nothingTV.setVisibility(View.VISIBLE);
                    }
                    // The clearing runs after the visibility check, so that check still sees the
                    // rows of earlier pages.
                    if (pageNumber == 1) {
                        mDataList = new JSONArray();
                    }
                    for (int i = 0; i < list.length(); i++) {
                        // Putting at index mDataList.length() appends the element at the end.
                        mDataList.put(mDataList.length(), list.getJSONObject(i));
                    }
                } else {
                    nothingTV.setVisibility(View.VISIBLE);
                }
                notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
