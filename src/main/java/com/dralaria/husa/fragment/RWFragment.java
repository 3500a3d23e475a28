/*
 * Shows a paged list of missions fetched from a server, and opens a mission's detail screen when a
 * row is tapped. initData posts the request for page 1. Each successful reply passes its list to
 * the inner adapter, which replaces its JSON array on page 1 and appends to it on later pages. A
 * scroll listener asks for the next page once the list comes to rest on its last row, and stops
 * when the server's page count is passed. Coming back from the detail screen resets paging to page
 * 1 and reloads.
 */
package com.dralaria.husa.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.task.MissionDetailActivity;
import com.dralaria.husa.activity.task.MyMissionActivity;
import com.dralaria.husa.ui.LoginPopWindow;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.utils.HuSaUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

/**
 * 任务列表
 */
public class RWFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private static final String TAG = RWFragment.class.getName();

    @BindView(id = R.id.ll_title_right, click = true)
    private LinearLayout rightLL;

    /**
     * Popup shown in place of the my-missions screen when isLogin is false.
     */
    private LoginPopWindow mLoginPopWindow;

    private ListView contentLV;
    // 轮播图的数据
    private List<String> mBannerDataList = new ArrayList<String>();

    private MyAdapter myAdapter;

    /**
     * Every mission loaded so far, across all pages, in display order; the adapter reads it and
     * setMissionArr rebuilds or extends it.
     */
    private JSONArray mMissionArr = new JSONArray();

    /**
     * True while more pages may exist; set false once pageNumber passes pageMaxNumber, so later
     * scroll-to-end events do nothing until onActivityResult resets it.
     */
    private boolean isLastRow = true;
    /**
     * One-based page number sent as "start" in the next request.
     */
    private int pageNumber = 1;
    /**
     * Page count from the last successful reply's "pages" field; stays 1 until that reply arrives.
     */
    private int pageMaxNumber = 1;

    @BindView(id = R.id.iv_my_mission)
    private ImageView myMission;

    @Override
    protected View inflaterView(LayoutInflater layoutInflater, ViewGroup viewGroup,
                                Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_rw, viewGroup, false);

        return view;
    }

    @Override
    protected void initData() {
        super.initData();
        // pageNumber starts at 1, so this first request fills the list from scratch.
        loadMissionListData();
    }

    @Override
    protected void initWidget(View parentView) {
        super.initWidget(parentView);

        contentLV = (ListView) parentView.findViewById(R.id.lv_rw_content);

        // Created before initContentList so the ListView can take the adapter right away.
        myAdapter = new MyAdapter();

        mLoginPopWindow = new LoginPopWindow(getActivity());

        initContentList();
        goHusaIV.setText("任务");
    }

    @Override
    protected void widgetClick(View v) {
        super.widgetClick(v);
        switch (v.getId()) {
            case R.id.ll_title_right:
                // Logged-in users go to their own missions; others get the login popup anchored to
                // the tapped view.
                if (isLogin) {
                    Intent intent = new Intent(getActivity(), MyMissionActivity.class);
                    startActivity(intent);
                } else {
                    mLoginPopWindow.showAtLocation(v, Gravity.LEFT, 0, 0);
                }
                break;
        }
    }

    /**
     * 加载任务列表
     *
     */
    private void loadMissionListData() {
        HuSaHttpParams params = new HuSaHttpParams(getActivity());
        // The server pages by "start", which carries the page number and not a row offset.
        params.put("start", pageNumber);
        KJLoger.log(TAG, "=====loadMissionListData====" + params.getUrlParams());
        http.post("http://203.0.113.10/app/mission/list", params, new HttpCallBack() {
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                KJLoger.log(TAG, "========MISSION_LIST_URL=========" + t);
                try {
                    JSONObject jsonObject = new JSONObject(t);
                    // Only a reply whose code equals the expected success string changes
                    // pageMaxNumber or the rows; any other reply leaves all state as it was.
                    if ("000000".equals(jsonObject.getString("code"))) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        // Read before the list check, so a reply with an empty list still updates
                        // the page limit.
                        pageMaxNumber = data.getInt("pages");
                        // A null or empty list leaves the current rows untouched, so an empty
                        // reply to a page-1 reload does not clear the old rows.
                        if (!data.isNull("list") && data.getJSONArray("list").length() != 0) {
                            myAdapter.setMissionArr(data.getJSONArray("list"), pageNumber);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                // Undoes the scroll listener's increment so the same page is asked for next time;
                // page 1 is never decremented.
                if (pageNumber > 1) {
                    pageNumber--;
                }
            }
        });
    }

    /**
     * 初始化内容列表
     */
    private void initContentList() {
        // 适配器
        contentLV.setAdapter(myAdapter);
        // 条目的点击事件
        contentLV.setOnItemClickListener(this);
        // 设置滚动刷新监听
        contentLV.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Index of the last visible row, saved on every onScroll and read once scrolling
            // stops.
            private int visibleLastIndex;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int itemsLastIndex = myAdapter.getCount() - 1;
                // Loads more only when scrolling settles with the adapter's last row on screen;
                // with 20 rows, itemsLastIndex is 19 and must equal visibleLastIndex.
                if (isLastRow && scrollState == SCROLL_STATE_IDLE &&
                        visibleLastIndex == itemsLastIndex) {
                    pageNumber++;
                    // With 3 pages, reaching the end of page 3 makes pageNumber 4, which is
                    // greater than 3, so no request is sent, isLastRow turns false and the toast
                    // shows once; pageNumber stays 4.
                    if (pageNumber <= pageMaxNumber) {
                        loadMissionListData();
                    } else {
                        isLastRow = false;
                        Toast.makeText(getActivity(), "没有新的数据了。", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // For example, firstVisibleItem 12 with 8 visible rows gives index 19.
                visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * 条目点击事件
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // The item is the mission JSONObject from MyAdapter.getItem; its "id" and "title" are
            // passed to the detail screen as extras of the same names.
            JSONObject jsonObject = (JSONObject) parent.getItemAtPosition(position);
            String missionId = jsonObject.getString("id");
            String title = jsonObject.getString("title");
            Intent intent = new Intent(getActivity(), MissionDetailActivity.class);
            intent.putExtra("id", missionId);
            intent.putExtra("title", title);
            // Request code 300 is matched in onActivityResult to trigger a reload.
            startActivityForResult(intent, 300);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result for request 300 reloads, whatever the resultCode; because pageNumber is 1
        // again, setMissionArr replaces the array and does not append.
        switch (requestCode) {
            case 300:

                pageNumber = 1;
                isLastRow = true;
                loadMissionListData();
                break;
        }
    }

    /**
     * 任务的列表适配器
     */
    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {

            // One row per mission object in mMissionArr.
            return mMissionArr.length();
        }

        @Override
        public Object getItem(int position) {
            JSONObject jsonObject = null;
            try {
                // Returns null when the entry at this index can't be read as an object.
                jsonObject = mMissionArr.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id; no stable id comes from the data.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Inflates a row only when there is no view to recycle, and caches its child views in
            // the tag so findViewById runs once per row view.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(getActivity(), R.layout.item_rw_content, null);
                holder.iconIV = (ImageView) convertView.findViewById(
                        R.id.iv_item_rw_content_icon);
                holder.rewardTV = (TextView) convertView.findViewById(
                        R.id.tv_item_rw_content_reward);
                holder.titleTV = (TextView) convertView.findViewById(
                        R.id.tv_item_rw_content_title);
                holder.peopleTV = (TextView) convertView.findViewById(R.id.tv_item_rw_people);
                holder.tagIV = (ImageView) convertView.findViewById(R.id.iv_item_rw_tag);
                holder.zdIV = (ImageView) convertView.findViewById(R.id.iv_item_rw_d);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                // A JSONException or ParseException skips the rest of this block, so the fields
                // after the failing step keep whatever a recycled view showed before.
                JSONObject obj = mMissionArr.getJSONObject(position);
                String missionImg = obj.getString("icon");
                String missionName = obj.getString("title");
                String reward = obj.getString("reward");
                String rewardType = obj.getString("rewardType");
                String startTime = obj.getString("startDate");
                String endTime = obj.getString("endDate");
                String lingQuCount = obj.getString("lingQuCount");

                holder.peopleTV.setText(lingQuCount);
                holder.iconIV.setScaleType(ImageView.ScaleType.FIT_XY);
                // Image loading is left to HuSaUtils; FIT_XY stretches the icon to the view's
                // bounds.
                HuSaUtils.getInstance(getActivity()).loadImage2View(holder.iconIV, missionImg);
                if (position > 2) {
                    SimpleDateFormat formatter = new SimpleDateFormat(
                            "yyyy-MM-dd");
                    // Dates are parsed as yyyy-MM-dd, so each one is midnight at the start of that
                    // day.
                    Date startDate = formatter.parse(startTime);
                    Date endDate = formatter.parse(endTime);
                    Date date = new Date();
                    if (date.getTime() > startDate.getTime() && date.getTime() < endDate
                            .getTime()) {
                        holder.tagIV.setVisibility(View.GONE);
                    } else if (date.getTime() < startDate.getTime()) {
                        holder.tagIV.setVisibility(View.GONE);
                    } else if (date.getTime() > endDate.getTime()) {
                        holder.tagIV.setVisibility(View.GONE);
                    }

                } else {
                    // The first three rows always show the new-thread image as the tag's
                    // background.
                    holder.tagIV.setVisibility(View.VISIBLE);
                    holder.tagIV.setBackground(
                            ContextCompat.getDrawable(getActivity(), R.mipmap.ic_thread_new));
                }

                // Only the first row shows zdIV; both branches set visibility because row views
                // are recycled.
                if (position == 0) {
                    holder.zdIV.setVisibility(View.VISIBLE);
                } else {
                    holder.zdIV.setVisibility(View.GONE);
                }
                holder.titleTV.setText(missionName);
                holder.rewardTV.setText(reward);
                // The exact, case-sensitive value "Rmb" picks the money icon; any other rewardType
                // gets the gold icon.
                if ("Rmb".equals(rewardType)) {
                    holder.rewardTV.setCompoundDrawablesWithIntrinsicBounds(
                            ContextCompat.getDrawable(getActivity(), R.mipmap.ic_mission_money),
                            null, null, null);
                } else {
                    holder.rewardTV
                            .setCompoundDrawablesWithIntrinsicBounds(
                                    ContextCompat
                                            .getDrawable(getActivity(),
                                                    R.mipmap.ic_mission_glod), null,
                                    null, null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            return convertView;
        }

        /**
         * The pageNumber parameter shadows the field: page 1 starts a new array and any other page
         * appends. A null array leaves the data as it is, but the list is still notified.
         */
        public void setMissionArr(JSONArray missionArr, int pageNumber) {
            try {
                if (missionArr != null) {
                    if (pageNumber == 1) {
                        mMissionArr = new JSONArray();
                    }
                    for (int i = 0; i < missionArr.length(); i++) {
                        // Putting at index length() appends, so rows keep the server's order after
                        // the rows already loaded.
                        mMissionArr.put(mMissionArr.length(), missionArr.getJSONObject(i));
                    }
                }
                // Makes the ListView ask again for getCount and getView, which shows the new rows.
                notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * 任务条目的视图缓存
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
