/*
 * Shows a paged, pull-to-refresh list of the user's missions requested with completed set to No,
 * and opens a detail screen when a row is tapped. loadIngRW posts the current pageNumber; its
 * success callback stores the server's page count in pageMaxNumber and passes the returned array
 * to MyAdapter.setListData. The adapter reads pageNumber to choose between replacing its rows
 * (page 1) and appending to them. Pulling down resets pageNumber to 1 and reloads, while pulling
 * up advances it only while it is below pageMaxNumber.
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
 * 未完成 内容
 */
public class NoOverFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private static final String TAG = NoOverFragment.class.getName();

    /**
     * Created in initWidget with an empty array and filled only through setListData from the HTTP
     * success callback.
     */
    private MyAdapter myAdapter;

    /**
     * Bound by id from the inflated fragment_rw_over layout through the binding annotation.
     */
    @BindView(id = R.id.lv_rw_over)
    private PullToRefreshListView contentLV;
    /**
     * Made visible only by setListData(null), which happens when page 1 returns no list, and
     * hidden again whenever a non-null array arrives.
     */
    @BindView(id = R.id.tv_mission_nothing)
    private TextView nothingTV;

    /**
     * One-based page number sent as start: set to 1 by pull-down, raised by pull-up, and lowered
     * by onFailure so a failed page is requested again on the next pull-up.
     */
    private int pageNumber = 1;
    /**
     * Total page count from the last successful response; starting at 1 means a pull-up before any
     * data arrives shows the no-more-data toast instead of requesting page 2.
     */
    private int pageMaxNumber = 1;

    @Override
    protected View inflaterView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // attachToRoot is false, so the view is returned without being added to viewGroup.
        View mRootView = layoutInflater.inflate(R.layout.fragment_rw_over, viewGroup,
                false);
        return mRootView;
    }

    @Override
    protected void initData() {
        super.initData();
        // Requests the page in pageNumber, which is 1 on first setup.
        loadIngRW();
    }

    @Override
    protected void initWidget(View rootView) {
        super.initWidget(rootView);
        // The adapter starts empty, so the list shows no rows until the first response is applied.
        myAdapter = new MyAdapter();
        contentLV.setAdapter(myAdapter);
        initPullToRefresh();
        contentLV.setOnItemClickListener(this);
    }

    private void initPullToRefresh() {
        // The cast requires the host activity to be MyMissionActivity; its handler is used below
        // to delay ending a pull-up that has nothing left to load.
        final MyMissionActivity myMissionActivity = (MyMissionActivity) getActivity();
        contentLV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Current date and time in abbreviated form, shown as the pull-down header's
                // last-updated text.
                String label = DateUtils.formatDateTime(getActivity(),
                        System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Reset before loading so setListData replaces the rows instead of appending a
                // second copy of page 1.
                pageNumber = 1;
                loadIngRW();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Example: with pageMaxNumber 3, pulls from page 1 load pages 2 and 3; the next
                // pull finds 3 < 3 false and only shows the toast.
                if (pageNumber < pageMaxNumber) {
                    pageNumber++;
                    loadIngRW();
                } else {
                    // No request is made here, so the refresh is ended 200 ms later through the
                    // activity's handler, together with a short toast.
                    myMissionActivity.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            contentLV.onRefreshComplete();
                            Toast.makeText(getActivity(), "没有新的数据了。", Toast.LENGTH_SHORT).show();
                        }
                    }, 200);
                }

            }
        });
    }

    /**
     * Sends pageNumber as start and No as completed; the response is handled asynchronously in the
     * callbacks below.
     */
    private void loadIngRW() {
        HuSaHttpParams params = new HuSaHttpParams(getActivity());
        params.put("start", pageNumber);
        params.put("completed", "No");
        http.post("http://203.0.113.10/app/mission/mylist", params, false, new HttpCallBack() {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                KJLoger.log(TAG, "=================" + result);
                // The refresh indicator is stopped before parsing, so it also stops when the body
                // is malformed or the code does not match.
                contentLV.onRefreshComplete();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String code = jsonObject.getString("code");
                    // Only this code leads to list handling; any other code leaves both the rows
                    // and pageNumber unchanged.
                    if ("000000".equals(code)) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        // getInt throws when pages is missing, which skips the list update below.
                        pageMaxNumber = data.getInt("pages");
                        // A null or absent list on a later page changes nothing, keeping the rows
                        // already shown; on page 1 it clears them and shows nothingTV.
                        if (!data.isNull("list")) {
                            JSONArray list = data.getJSONArray("list");
                            myAdapter.setListData(list);
                        } else if (pageNumber == 1) {
                            myAdapter.setListData(null);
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
                // Steps back to the last page that loaded so the next pull-up retries the failed
                // one; a failed page 1 stays at 1.
                if (pageNumber > 1) {
                    pageNumber--;
                }
                KJLoger.log(TAG, "=================" + strMsg);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long itemId) {
        try {
            // One is subtracted from the clicked position before the lookup, so position 1 maps to
            // index 0 of the adapter data; id and title are passed to the detail screen as extras
            // of the same names.
            JSONObject jsonObject = (JSONObject) myAdapter.getItem(i - 1);
            String id = jsonObject.getString("id");
            String title = jsonObject.getString("title");
            Intent intent = new Intent(getActivity(), MissionDetailActivity.class);
            intent.putExtra("id", id);
            intent.putExtra("title", title);
            startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the rows as a JSONArray of objects; getItemId returns the position itself.
     */
    private class MyAdapter extends BaseAdapter {

        /**
         * Replaced with a new array on page 1 or when page 1 is empty, and appended to for later
         * pages.
         */
        private JSONArray mDataList = new JSONArray();

        @Override
        public int getCount() {
            return mDataList.length();
        }

        @Override
        public Object getItem(int position) {
            // Returns null when the index is out of range or the entry is not an object, after
            // printing the stack trace.
            JSONObject result = null;
            try {
                result = mDataList.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // A recycled row already carries its ViewHolder as tag, so findViewById runs only once
            // per inflated row.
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
                // All five strings are read before any view is changed, and a missing key throws
                // into the catch below.
                JSONObject jsonObject = mDataList.getJSONObject(position);
                String icon = jsonObject.getString("icon");
                String title = jsonObject.getString("title");
                String reward = jsonObject.getString("reward");
                String rewardType = jsonObject.getString("rewardType");
                String lingQuCount = jsonObject.getString("lingQuCount");
                viewHolder.iconIV.setScaleType(ImageView.ScaleType.FIT_XY);
                viewHolder.peopleTV.setText(lingQuCount);
                // Both images are hidden on every bind, so a recycled row never keeps them
                // visible.
                viewHolder.zdIV.setVisibility(View.GONE);
                viewHolder.tagIV.setVisibility(View.GONE);
                HuSaUtils.getInstance(getActivity()).loadImage2View(viewHolder.iconIV, icon);
                viewHolder.titleTV.setText(title);
                viewHolder.rewardTV.setText(reward);
                // Only the exact value Rmb selects the money icon; every other value, including
                // other letter case, selects the other icon.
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

        /**
         * pageNumber chooses replace versus append: on page 1 with 10 entries the data becomes
         * those 10; then on page 2 with 5 entries it grows to 15.
         */
        public void setListData(JSONArray list) {
            try {
                if (null != list) {
                    nothingTV.setVisibility(View.GONE);
                    if (pageNumber == 1) {
                        mDataList = new JSONArray();
                    }
                    for (int i = 0; i < list.length(); i++) {
                        // Putting at index length() appends at the end of the current data.
                        mDataList.put(mDataList.length(), list.getJSONObject(i));
                    }
                } else {
                    // A null list empties all rows and shows the empty-state text.
                    mDataList = new JSONArray();
                    nothingTV.setVisibility(View.VISIBLE);
                }
                // Runs after either branch so the list redraws with the new data.
                notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Holds the six child views found once when a row is inflated.
         */
        private class ViewHolder {
            private ImageView iconIV;
            private TextView rewardTV;
            private TextView titleTV;
            private TextView peopleTV;
            private ImageView tagIV;
            private ImageView zdIV;
        }
    }
}
