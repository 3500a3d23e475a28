/*
 * Shows a paged list of videos from the server and opens a player screen for the tapped one.
 * onActivityCreated resets pageNumber and posts the first request, then builds the adapter.
 * Pull-to-refresh and load-more change pageNumber and call loadVideoList again. The success
 * callback stores the page count and total, stops both swipe indicators and passes the received
 * rows to MyAdapter.setData, which replaces or appends them depending on pageNumber. A tap reads
 * the row's JSON back from the adapter to build the address handed to VideoPlayActivity.
 */
package com.dralaria.husa.fragment.hsk;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.activity.hsk.VideoPlayActivity;
import com.dralaria.husa.fragment.BaseHusaFragment;
import com.dralaria.husa.net.HuSaHttp;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.net.HusaHttpCallBack;
import com.dralaria.husa.utils.HuSaUtils;
import com.dralaria.husa.utils.ScreenTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.utils.KJLoger;

public class VideoListFragment extends BaseHusaFragment implements AdapterView.OnItemClickListener, BaseActivity.OnRefreshListener {
    /**
     * Sent as "start". It is 0 for the first load and 1 after a refresh, load-more increments it,
     * and a failed request above 1 steps it back by one. MyAdapter.setData compares it with 1 to
     * choose between replacing and appending.
     */
    private int pageNumber = 0;
    /**
     * Page count from the last successful response; isLoadMore and onPushEnable compare pageNumber
     * against it.
     */
    private int pageMaxNumber = 0;
    private String TAG = VideoListFragment.class.getName();
    private ListView videListLV;
    private MyAdapter myAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hsk_video_list, container, false);
        videListLV = (ListView) view.findViewById(R.id.lv_hsk_video_list);
        // Passes this fragment, as the BaseActivity.OnRefreshListener, to initSwipe; the callbacks
        // below use the inherited superSwipeRefreshLayoutRL.
        initSwipe(view, this);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The request is posted before initWidget creates myAdapter, and the success callback
        // calls myAdapter.setData, so the response has to arrive after initWidget has run.
        initData();
        initWidget();
    }

    private void initWidget() {
        myAdapter = new MyAdapter();
        videListLV.setAdapter(myAdapter);
        videListLV.setOnItemClickListener(this);
    }


    /**
     * Posts the current pageNumber as "start". A missing "data", "pages" or "totalSize" makes the
     * getters throw JSONException out of onSuccesHusa before the adapter is touched.
     */
    private void loadVideoList() {
        HuSaHttpParams params = new HuSaHttpParams(getActivity());
        params.put("start", pageNumber);
        HuSaHttp.getInstance().post(
                "http://app.vendor.example/app/video/list_api",
                params,
                false,
                new HusaHttpCallBack(getActivity()) {
                    @Override
                    public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
                        super.onSuccesHusa(jsonObject);
                        // Both indicators are cleared on success and on failure, whichever gesture
                        // started the request.
                        superSwipeRefreshLayoutRL.setLoadMore(false);
                        superSwipeRefreshLayoutRL.setRefreshing(false);
                        KJLoger.log(TAG, "===========" + jsonObject);
                        JSONObject data = jsonObject.getJSONObject("data");
                        pageMaxNumber = data.getInt("pages");
                        totalSize = data.getInt("totalSize");
                        // A null or empty list never reaches setData, so a refresh that returns
                        // nothing keeps the rows already shown.
                        if (!data.isNull("list")) {
                            JSONArray list = data.getJSONArray("list");
                            if (list.length() > 0) {
                                myAdapter.setData(list);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int errorNo, String strMsg) {
                        super.onFailure(errorNo, strMsg);
                        // Steps back so the next load-more asks for the same page again: a failure
                        // at 3 leaves 2, and the next onLoadMore requests 3 once more. Values of 1
                        // or less are kept.
                        if (pageNumber > 1) {
                            pageNumber--;
                        }
                        superSwipeRefreshLayoutRL.setLoadMore(false);
                        superSwipeRefreshLayoutRL.setRefreshing(false);
                    }
                });
    }

    private void initData() {
        // Starts from 0, not 1 as onRefresh does, so setData appends the first response to the
        // empty array instead of replacing it.
        pageNumber = 0;
        loadVideoList();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            JSONObject fragmentTzItem = (JSONObject) parent.getItemAtPosition(position);
            String videoId = fragmentTzItem.getString("id");
            Intent intent = new Intent(getActivity(), VideoPlayActivity.class);
            String url = String.format("http://app.vendor.example/app/video/d%s.html", videoId);
            intent.putExtra("url", url);
            startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        // Page 1 makes setData discard the rows held so far.
        pageNumber = 1;
        loadVideoList();
    }

    @Override
    public void onLoadMore() {
        // Advanced before the request; onFailure undoes the step if the request fails.
        pageNumber++;
        loadVideoList();
    }

    /**
     * Total row count from the last successful response. It is 0 until then, which makes
     * onPushEnable return true.
     */
    private int totalSize = 0;

    @Override
    public boolean onPushEnable() {
        // True when the last response reported no rows. Otherwise it is true only once pageNumber
        // has passed pageMaxNumber: with 3 pages it is false at 3 and true at 4.
        return totalSize == 0 ? true : pageNumber > pageMaxNumber;
    }

    @Override
    public boolean isLoadMore() {
        // True while a page after the current one exists: with 3 pages it is true at 2 (3 <= 3)
        // and false at 3.
        return pageNumber + 1 <= pageMaxNumber;
    }

    /**
     * Row views cached in the row's tag, so a recycled row skips the findViewById lookups.
     */
    private class ViewHolder {
        SimpleDraweeView picIV;
        TextView titleTV;
        TextView timeTV;
        TextView firstTV;
        TextView videoSrcTV;
        SimpleDraweeView firstIV;
    }

    private class MyAdapter extends BaseAdapter {
        /**
         * Rows shown by the list; setData replaces it when pageNumber is 1 and appends to it
         * otherwise.
         */
        private JSONArray vList = new JSONArray();

        @Override
        public int getCount() {
            return vList.length();
        }

        @Override
        public Object getItem(int position) {
            // Returns null when the position cannot be read as an object, because the
            // JSONException is caught here.
            JSONObject jsonObject = null;
            try {
                jsonObject = vList.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        public long getItemId(int position) {
            // Uses the position itself as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // Inflates a row and caches its views only when no view is offered for reuse; recycled
            // rows read the holder back from their tag.
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.item_viedo_list, null);
                viewHolder = new ViewHolder();
                viewHolder.firstTV = (TextView) convertView.findViewById(R.id.tv_viedo_list_frist);
                viewHolder.picIV = (SimpleDraweeView) convertView.findViewById(R.id.iv_viedo_list_pic);
                viewHolder.timeTV = (TextView) convertView.findViewById(R.id.tv_video_list_time);
                viewHolder.videoSrcTV = (TextView) convertView.findViewById(R.id.tv_video_list_src);
                viewHolder.titleTV = (TextView) convertView.findViewById(R.id.tv_video_list_title);
                viewHolder.firstIV = (SimpleDraweeView) convertView.findViewById(R.id.iv_viedo_list_frist);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // A missing name throws before all fields are set, so a recycled row keeps the texts of
            // the item it showed before.
            try {
                JSONObject jsonObject = vList.getJSONObject(position);
                String name = jsonObject.getString("name");
                // optString gives an empty string for a missing key, so among these four reads
                // only "name" can throw.
                String icon = jsonObject.optString("icon");
                String source = jsonObject.optString("source");
                String recordDate = jsonObject.optString("recordDate");
                viewHolder.titleTV.setText(name);
                int screenWidth = ScreenTools.instance(getActivity()).getScreenWidth();
                // Sizes the picture to the full screen width and half that height, e.g. a width of
                // 1080 px gives 1080 x 540.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(screenWidth, (int) (screenWidth * 0.5));
                viewHolder.picIV.setLayoutParams(layoutParams);
                HuSaUtils.getInstance(getActivity()).useFrescoLoadImage2View(viewHolder.picIV, icon);
                // The badge image behind firstTV is loaded again on every bind.
                HuSaUtils.getInstance(getActivity()).useFrescoLoadImage2View(viewHolder.firstIV, R.drawable.bg_round_video_list_frist);
                viewHolder.videoSrcTV.setText(source);
                viewHolder.timeTV.setText(recordDate);
                // Shows the first character of source, or nothing when source is empty.
                viewHolder.firstTV.setText(source.isEmpty() ? "" : String.valueOf(source.charAt(0)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }

        /**
         * A null list leaves the rows as they are but still notifies the list. An element that is
         * not an object throws, which stops the copy partway and skips notifyDataSetChanged.
         */
        public void setData(JSONArray list) {

            try {
                if (list != null) {
                    if (pageNumber == 1) {
                        vList = new JSONArray();
                    }
                    for (int i = 0; i < list.length(); i++) {
                        // Putting at index vList.length() appends the element at the end.
                        vList.put(vList.length(), list.getJSONObject(i));
                    }
                }
                notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
