/*
 * Shows the missions list, requested with completed set to "Ing", as a paged pull-to-refresh list,
 * and opens a mission's detail screen when a row is tapped. initData loads page 1. Pull-down
 * resets pageNumber to 1 and reloads; pull-up advances pageNumber only while it is below the page
 * count the server last returned. loadIngRW sends the current pageNumber and hands a matching
 * response's list to MyAdapter, which reads the same pageNumber to decide between replacing and
 * appending rows. A failed request steps pageNumber back, so the next pull-up asks for that page
 * again.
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

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dralaria.husa.R;
import com.dralaria.husa.activity.task.MissionDetailActivity;
import com.dralaria.husa.activity.task.MyMissionActivity;
import com.dralaria.husa.fragment.BaseFragment;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.utils.HuSaUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

/**
 * 进行中的任务界面
 */
public class RWingFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private static final String TAG = "com.dralaria.husa.fragment.rw.RWingFragment";
    @BindView(id = R.id.lv_rw_over)
    private PullToRefreshListView contentLV;
    @BindView(id = R.id.tv_mission_nothing)
    private TextView nothingTV;
    private MyAdapter myAdapter;
    /**
     * 1-based page sent as "start"; MyAdapter.setListData reads it when a response arrives, so it
     * must still hold the requested page at that time.
     */
    private int pageNumber = 1;
    /**
     * Page count from the last matching response; it starts at 1, so pull-up sends no request
     * until a response raises it.
     */
    private int pageMaxNumber = 1;


    @Override
    protected View inflaterView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_rw_over, container, false);
        return rootView;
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
        // The host activity must be a MyMissionActivity, or this cast throws; its handler is used
        // below to end the refresh when there is no further page.
        final MyMissionActivity myMissionActivity = (MyMissionActivity) getActivity();
        contentLV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                        | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Resetting to 1 before the request makes setListData replace the rows instead of
                // appending to them.
                pageNumber = 1;
                loadIngRW();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Example: with pages = 3 and pageNumber = 1, two pull-ups request pages 2 and 3;
                // a third pull-up sends nothing and shows the toast.
                if (pageNumber < pageMaxNumber) {
                    pageNumber++;
                    loadIngRW();
                } else {
                    // No request is sent here, so the refresh indicator has to be ended by hand;
                    // it is ended 200 ms later on the activity's handler, then the toast is shown.
                    myMissionActivity.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            contentLV.onRefreshComplete();
                            Toast.makeText(getActivity(), "没有新的数据了", Toast.LENGTH_SHORT).show();
                        }
                    }, 200);
                }
            }
        });
    }

    /**
     * 加载进行中的任务
     */
    private void loadIngRW() {
        HuSaHttpParams prarms = new HuSaHttpParams(getActivity());
        prarms.put("start", pageNumber);
        prarms.put("completed", "Ing");
        http.post("http://203.0.113.10/app/mission/mylist", prarms, false, new HttpCallBack() {
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                KJLoger.log(TAG, "=================" + t);
                // Ends the refresh before parsing, so the indicator stops even when the JSON below
                // throws.
                contentLV.onRefreshComplete();
                try {
                    JSONObject jsonObject = new JSONObject(t);
                    String code = jsonObject.getString("code");
                    if ("000000".equals(code)) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        // The page count is refreshed on every matching response, so a shrinking
                        // result set also lowers the pull-up limit.
                        pageMaxNumber = data.getInt("pages");
                        // A null list leaves the current rows untouched; setListData is only
                        // reached with a non-null array.
                        if (!data.isNull("list")) {
                            JSONArray jsonArray = data.getJSONArray("list");
                            myAdapter.setListData(jsonArray);
                        }
                    } else if (pageNumber > 1) {
                        pageNumber--;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                contentLV.onRefreshComplete();
                // Same step-back as for a non-matching code; page 1 is never lowered below 1.
                if (pageNumber > 1) {
                    pageNumber--;
                }
                KJLoger.log(TAG, "=================" + strMsg);
            }
        });
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // The list's positions include one leading row ahead of the adapter's items, so
            // position - 1 gives the adapter index.
            JSONObject jsonObject = (JSONObject) myAdapter.getItem(position - 1);
            String missionId = jsonObject.getString("id");
            String title = jsonObject.getString("title");
            Intent intent = new Intent(getActivity(), MissionDetailActivity.class);
            intent.putExtra("id", missionId);
            intent.putExtra("title", title);
            startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private class MyAdapter extends BaseAdapter {
        /**
         * Holds every row loaded so far, across pages, in request order.
         */
        private JSONArray mDataList = new JSONArray();

        /**
         * Replaces the rows when pageNumber is 1 and appends otherwise, then notifies the list; a
         * null argument only shows the empty-state text.
         */
        public void setListData(JSONArray listData) {
            try {
                if (null != listData) {
                    nothingTV.setVisibility(View.GONE);
                    if (pageNumber == 1) {
                        mDataList = new JSONArray();
                    }
                    for (int i = 0; i < listData.length(); i++) {
                        // Putting at index length() appends, so page 2's items follow page 1's.
                        mDataList.put(mDataList.length(), listData.getJSONObject(i));
                    }
                } else {
                    nothingTV.setVisibility(View.VISIBLE);
                }
                notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a new row is inflated and its views cached in a ViewHolder tag
            // only when convertView is null.
            ViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = View.inflate(getActivity(), R.layout.item_rw_content, null);
                viewHolder.iconIV = (ImageView) convertView.findViewById(R.id.iv_item_rw_content_icon);
                viewHolder.rewardTV = (TextView) convertView.findViewById(R.id.tv_item_rw_content_reward);
                viewHolder.titleTV = (TextView) convertView.findViewById(R.id.tv_item_rw_content_title);
                viewHolder.peopleTV = (TextView) convertView.findViewById(R.id.tv_item_rw_people);
                viewHolder.tagIV = (ImageView) convertView.findViewById(R.id.iv_item_rw_tag);
                viewHolder.zdIV = (ImageView) convertView.findViewById(R.id.iv_item_rw_d);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            try {
                JSONObject jsonObject = mDataList.getJSONObject(position);
                String icon = jsonObject.getString("icon");
                String title = jsonObject.getString("title");
                String reward = jsonObject.getString("reward");
                String rewardType = jsonObject.getString("rewardType");
                String possess = jsonObject.getString("lingQuCount");
                viewHolder.iconIV.setScaleType(ImageView.ScaleType.FIT_XY);
                viewHolder.peopleTV.setText(possess);
                // Both icons are hidden on every bind, because a recycled row may come from any
                // earlier position.
                viewHolder.zdIV.setVisibility(View.GONE);
                viewHolder.tagIV.setVisibility(View.GONE);
                // A missing field throws before this point, and the row then keeps the values it
                // was last bound with.
                HuSaUtils.getInstance(getActivity()).loadImage2View(viewHolder.iconIV, icon);
                viewHolder.titleTV.setText(title);
                viewHolder.rewardTV.setText(reward);
                // Only a rewardType of exactly "Rmb" gets the money icon; any other value,
                // including a different case, gets the other icon.
                if ("Rmb".equals(rewardType)) {
                    viewHolder.rewardTV.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.mipmap.ic_mission_money), null, null, null);
                } else {
                    viewHolder.rewardTV.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.mipmap.ic_mission_glod), null, null, null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }

        private class ViewHolder {
            private ImageView iconIV;
            private TextView titleTV;
            private TextView rewardTV;
            private TextView peopleTV;
            private ImageView tagIV;
            private ImageView zdIV;
        }
    }
}
