/*
 * Shows a paged, pull-to-refresh list of missions from the mission list endpoint and opens
 * MissionDetailActivity with the tapped mission's id and title. initWidget creates the inner
 * adapter and attaches the refresh and click listeners, and initData sends the first request. Each
 * successful response hands its rows to MyAdapter.setListData, which reads the fragment's
 * pageNumber to choose between replacing and appending, and also shows or hides the nothing text
 * view. Because of this, pageNumber must still equal the page that was requested when its response
 * arrives. Pull-down resets to page 1, and pull-up moves forward only while pageNumber is less
 * than the server's page count.
 */
package com.dralaria.husa.fragment.rw;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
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

import com.facebook.drawee.view.SimpleDraweeView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dralaria.husa.R;
import com.dralaria.husa.activity.task.MissionDetailActivity;
import com.dralaria.husa.fragment.BaseFragment;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.utils.HuSaUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

public class NogetFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private static final String TAG = "com.dralaria.husa.fragment.rw.NoOverFragment";

    @BindView(id = R.id.lv_rw_over)
    private PullToRefreshListView contentLV;
    @BindView(id = R.id.tv_mission_nothing)
    private TextView nothingTV;

    private MyAdapter myAdapter;

    /**
     * 1-based page most recently requested and sent as "start". MyAdapter.setListData also reads
     * it to decide whether to clear the list.
     */
    private int pageNumber = 1;
    /**
     * Total page count from the last successful response. It starts at 1, so pull-up sends nothing
     * before the first load.
     */
    private int pageMaxNumber = 1;

    @Override
    protected View inflaterView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rw_over, container, false);
        return view;
    }

    @Override
    protected void initData() {
        super.initData();

        loadIngRW();
    }

    @Override
    protected void initWidget(View parentView) {
        super.initWidget(parentView);

        myAdapter = new MyAdapter();
        contentLV.setAdapter(myAdapter);
        initPullToRefresh();
        contentLV.setOnItemClickListener(this);
    }

    private void initPullToRefresh() {
        contentLV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                pageNumber = 1;
                loadIngRW();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // For example, with pageNumber 1 and pages 2, page 2 is requested and appended.
                // Once pageNumber reaches pages, no request is sent.
                if (pageNumber < pageMaxNumber) {
                    pageNumber++;
                    loadIngRW();
                } else {
                    // No request runs on this path, so the spinner is stopped here after 200 ms
                    // and a no-more-data toast is shown instead.
                    refreshView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            contentLV.onRefreshComplete();
                            Toast.makeText(getActivity(), "没有新的数据了。", Toast.LENGTH_SHORT).show();
                        }
                    }, 200L);
                }
            }
        });
    }

    private void loadIngRW() {
        HuSaHttpParams params = new HuSaHttpParams(getActivity());
        params.put("start", pageNumber);
        http.post("https://app.shop.example/app/mission/list", params, false, new HttpCallBack() {
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                KJLoger.log(NogetFragment.TAG, "=================" + t);

                // Ends the refresh spinner before parsing, so it stops even if the body fails to
                // parse.
                contentLV.onRefreshComplete();

                try {
                    JSONObject jsonObject = new JSONObject(t);
                    // Only code "000000" updates the page count and rows. Any other code leaves
                    // the current list on screen.
                    if ("000000".equals(jsonObject.getString("code"))) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        // 页码
                        pageMaxNumber = data.getInt("pages");
                        if (!data.isNull("list")) {
                            JSONArray list = data.getJSONArray("list");
                            myAdapter.setListData(list);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                contentLV.onRefreshComplete();
                // Any failure after page 1 takes pageNumber back one step. A failed page 3 leaves
                // pageNumber at 2, so the next pull-up requests 3 again.
                if (pageNumber > 1) {
                    pageNumber--;
                }

                KJLoger.log(NogetFragment.TAG, "=================" + strMsg);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // 列表有一个头部，位置需减一
            JSONObject jsonObject = (JSONObject) myAdapter.getItem(position - 1);
            String missionID = jsonObject.getString("id");
            String missionTitle = jsonObject.getString("title");

            // The detail screen receives the mission's "id" and "title" as string extras.
            Intent mIntent = new Intent(getActivity(), MissionDetailActivity.class);
            mIntent.putExtra("id", missionID);
            mIntent.putExtra("title", missionTitle);
            startActivity(mIntent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds all loaded mission rows in one JSONArray, built up page by page through setListData.
     */
    private class MyAdapter extends BaseAdapter {
        /**
         * Starts empty, so getCount is 0 and the list shows nothing until the first response
         * arrives.
         */
        private JSONArray mDataList = new JSONArray();

        @Override
        public int getCount() {
            return mDataList.length();
        }

        @Override
        public Object getItem(int position) {
            // Returns null when the position is outside mDataList, because the JSONException is
            // caught here.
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A new row view is inflated only when no recycled view is available. Its child views
            // are looked up once and kept in a ViewHolder stored as the view's tag.
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = View.inflate(getActivity(), R.layout.item_rw_content, null);

                holder.iconIV = (SimpleDraweeView) convertView.findViewById(R.id.iv_item_rw_content_icon);
                holder.rewardTV = (TextView) convertView.findViewById(R.id.tv_item_rw_content_reward);
                holder.titleTV = (TextView) convertView.findViewById(R.id.tv_item_rw_content_title);

                holder.peopleTV = (TextView) convertView.findViewById(R.id.tv_item_rw_people);
                holder.tagIV = (ImageView) convertView.findViewById(R.id.iv_item_rw_tag);
                holder.zdIV = (ImageView) convertView.findViewById(R.id.iv_item_rw_d);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            try {
                JSONObject jsonObject = mDataList.getJSONObject(position);
                String icon = jsonObject.getString("icon");
                String title = jsonObject.getString("title");
                String reward = jsonObject.getString("reward");
                String rewardType = jsonObject.getString("rewardType");

                // 领取人数
                String people = jsonObject.getString("lingQuCount");

                holder.peopleTV.setText(people);

                // Both indicator images are hidden on every bind, so a recycled row never shows an
                // indicator from its previous mission.
                holder.zdIV.setVisibility(View.GONE);
                holder.tagIV.setVisibility(View.GONE);

                HuSaUtils.getInstance(getActivity()).useFrescoLoadImage2View(holder.iconIV, icon);
                holder.titleTV.setText(title);
                holder.rewardTV.setText(reward);
                // A rewardType of exactly "Rmb" shows the money icon to the left of the reward.
                // Every other value, including a different letter case, shows the gold icon.
                if ("Rmb".equals(rewardType)) {
                    holder.rewardTV.setCompoundDrawablesWithIntrinsicBounds(ContextCompat
                            .getDrawable(getActivity(), R.mipmap.ic_mission_money), null, null, null);
                } else {
                    holder.rewardTV.setCompoundDrawablesWithIntrinsicBounds(ContextCompat
                            .getDrawable(getActivity(), R.mipmap.ic_mission_glod), null, null, null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }

        /**
         * Caches the row's child views so getView does not call findViewById again for recycled
         * rows.
         */
        private class ViewHolder {
            private SimpleDraweeView iconIV;
            private TextView titleTV;
            private TextView rewardTV;
            private TextView peopleTV;
            private ImageView tagIV;
            private ImageView zdIV;
        }

        public void setListData(JSONArray jsonArray) {
            try {
                if (jsonArray != null) {

                    // The nothing view is hidden if this page has rows, or if it is a later page
                    // and earlier rows are already shown. For example, an empty page 2 after 10
                    // loaded rows keeps the list visible, while an empty page 1 shows the nothing
                    // view.
                    if (jsonArray.length() > 0 || (pageNumber != 1 && mDataList.length() > 0)) {
                        nothingTV.setVisibility(View.GONE);
                    } else {
                        nothingTV.setVisibility(View.VISIBLE);
                    }

                    // Page 1 replaces the whole list, which drops stale rows after a pull-down
                    // refresh. Later pages are appended after the rows already present.
                    if (pageNumber == 1) {
                        // 重置列表
                        mDataList = new JSONArray();
                    }
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Putting each row at the current length appends the rows in server order.
                        mDataList.put(mDataList.length(), jsonArray.getJSONObject(i));
                    }
                } else {
                    // A null array shows the nothing view and leaves the existing rows in place.
                    // notifyDataSetChanged still runs below.
                    nothingTV.setVisibility(View.VISIBLE);
                }

                notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
