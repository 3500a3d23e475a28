/*
 * Shows a paged list of threads from a thread-list request, with a swipe layout for refresh and
 * load-more and a row layout chosen by each thread's image count. onActivityCreated starts the
 * first request and sets up the adapter. onRefresh resets pageNumber to 1 and onLoadMore advances
 * it, and each then reloads. The success callback stores the page count and total, toggles the
 * empty view, and hands the page to the adapter, which replaces its rows on page 1 and appends
 * them on later pages. Tapping a row opens the thread detail, and tapping an image in a
 * three-image row opens the photo viewer with the thread's full image list.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.activity.PhotoLookActivity;
import com.dralaria.husa.activity.hsk.TzDetailActivity;
import com.dralaria.husa.fragment.BaseHusaFragment;
import com.dralaria.husa.net.HuSaHttp;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.net.HusaHttpCallBack;
import com.dralaria.husa.utils.HuSaUtils;
import com.dralaria.husa.utils.ScreenTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

/**
 * Acts as the list's item-click listener and as the refresh listener that initSwipe receives, so
 * the paging callbacks at the bottom are its own.
 */
public class MyThreadSendFragment extends BaseHusaFragment implements AdapterView.OnItemClickListener, BaseActivity.OnRefreshListener {

    @BindView(id = R.id.lv_my_thread)
    private ListView threadContentLV;

    @BindView(id = R.id.tv_nothing)
    private TextView nothingTV;

    private MyAdapter myAdapter;

    /**
     * 1-based page requested or last loaded. onLoadMore raises it before the request, and a failed
     * load lowers it again.
     */
    private int pageNumber = 1;
    /**
     * Page count from the last successful response, read by onPushEnable and isLoadMore.
     */
    private int pageMaxNumber = 1;

    private String TAG = MyThreadSendFragment.class.getName();

    /**
     * Total count from the last successful response. It stays 0 until one arrives.
     */
    private int totalSize = 0;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_my_thread_send, container, false);
        threadContentLV = (ListView) v.findViewById(R.id.lv_my_thread);
        nothingTV = (TextView) v.findViewById(R.id.tv_nothing);

        // Passes this fragment as the OnRefreshListener, so onRefresh, onLoadMore, onPushEnable
        // and isLoadMore below drive paging.
        initSwipe(v,this);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData();
    }

    private void initData() {
        loadThread();
        initWidget();
    }

    private void initWidget() {
        myAdapter = new MyAdapter();
        threadContentLV.setAdapter(myAdapter);
        threadContentLV.setOnItemClickListener(this);
    }

    private void loadThread() {
        HuSaHttpParams params = new HuSaHttpParams(getActivity());
        // The current pageNumber is sent as the page to fetch, for example 1 after a refresh and 3
        // after two load-mores.
        params.put("start", pageNumber);
        HuSaHttp.getInstance().post("http://api.service.example/app/thread/mylist", params, false, new HusaHttpCallBack(getActivity()) {

            @Override
            public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
                super.onSuccesHusa(jsonObject);

                // Both the load-more and refresh indicators are stopped on every outcome, here and
                // in onFailure.
                superSwipeRefreshLayoutRL.setLoadMore(false);
                superSwipeRefreshLayoutRL.setRefreshing(false);
                KJLoger.log(TAG, "====================" + jsonObject);
                JSONObject data = jsonObject.getJSONObject("data");
                // Each response overwrites the page count and total that the paging checks read.
                pageMaxNumber = data.getInt("pages");
                totalSize = data.getInt("totalSize");

                // The empty view depends on the page count being 0, not on how many rows are
                // shown.
                if (pageMaxNumber == 0) {
                    nothingTV.setVisibility(View.VISIBLE);
                } else {
                    nothingTV.setVisibility(View.GONE);
                }


                // A null list leaves the rows already shown unchanged.
                if (!data.isNull("list")) {
                    JSONArray jsonArray = data.getJSONArray("list");
                    // The page number goes to the adapter so page 1 replaces the rows and later
                    // pages append.
                    myAdapter.setJsonArray(jsonArray, pageNumber);
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                superSwipeRefreshLayoutRL.setLoadMore(false);
                superSwipeRefreshLayoutRL.setRefreshing(false);
                // Undoes onLoadMore's increment: a failed page 3 sets pageNumber back to 2, so the
                // next load-more asks for page 3 again. Page 1 is never lowered.
                if (pageNumber > 1) {
                    pageNumber--;
                }
                KJLoger.log(TAG, "====================" + strMsg);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // Returns the adapter's getItem, the raw JSON row for that position.
            JSONObject row = (JSONObject) parent.getItemAtPosition(position);
            JSONObject threadInfo = row.getJSONObject("threadInfo");

            Intent intent = new Intent(getActivity(), TzDetailActivity.class);
            String tzID = threadInfo.getString("id");
            intent.putExtra("id", tzID);
            // The whole row goes to the detail screen as a string. If threadInfo, id or name is
            // missing, the JSONException is caught and nothing opens.
            intent.putExtra("content", row.toString());
            intent.putExtra("name", threadInfo.getString("name"));
            startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds every loaded row in one JSONArray across pages, and renders each row with one of three
     * layouts.
     */
    private class MyAdapter extends BaseAdapter {

        private JSONArray list = new JSONArray();


        @Override
        public int getCount() {
            return list.length();
        }

        @Override
        public Object getItem(int position) {
            // Null is returned when the position has no JSON object.
            JSONObject jsonObject = null;
            try {
                jsonObject = list.getJSONObject(position);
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
            try {
                // A missing field throws JSONException, which is caught at the end. Any views
                // already filled stay as they are, and convertView is still returned.
                JSONObject jsonObject = (JSONObject) list.get(position);
                JSONObject threadInfo = jsonObject.getJSONObject("threadInfo");

                jsonObject.getJSONObject("memberInfo").getString("id");

                // Only the three-image layout uses the screen width.
                int screenWidth = ScreenTools.instance(getActivity()).getScreenWidth();

                // getViewTypeCount returns 3, so ListView only recycles a convertView of the same
                // type into this position. The holder read from its tag therefore matches the
                // layout inflated below.
                switch (getItemViewType(position)) {
                    case 0://没有图片
                        if (convertView == null) {
                            holder = new ViewHolder();
                            holder.type = 0;

                            convertView = View.inflate(getActivity(), R.layout.item_thread_list_my_send, null);

                            holder.memoTV = (TextView) convertView.findViewById(R.id.tv_item_thread_list_memo);
                            holder.nameTV = (TextView) convertView.findViewById(R.id.tv_item_thread_list_name);
                            holder.browseTV = (TextView) convertView.findViewById(R.id.tv_item_thread_list_read_count);
                            holder.replyTV = (TextView) convertView.findViewById(R.id.tv_item_thread_list_hf_count);

                            convertView.setTag(holder);
                        } else {
                            holder = (ViewHolder) convertView.getTag();
                        }

                        holder.memoTV.setText(threadInfo.getString("memo"));
                        holder.nameTV.setText(threadInfo.getString("publishDateStr"));//发布时间

                        holder.browseTV.setText(threadInfo.getString("browseCount"));

                        holder.replyTV.setText(threadInfo.getString("replyCount"));
                        break;
                    // getItemViewType gives type 1 to rows with one or two images, and only the
                    // image at index 0 is loaded.
                    case 1://一张或两张图片，只显示第一张
                        if (convertView == null) {
                            holder = new ViewHolder();
                            holder.type = 1;
                            convertView = View.inflate(getActivity(), R.layout.item_thread_list_my_send_one_pic, null);

                            holder.nameTV = (TextView) convertView.findViewById(R.id.tv_item_thread_list_name);
                            holder.browseTV = (TextView) convertView.findViewById(R.id.tv_item_thread_list_read_count);//浏览量
                            holder.memoTV = (TextView) convertView.findViewById(R.id.tv_item_thread_list_memo);//说明
                            holder.replyTV = (TextView) convertView.findViewById(R.id.tv_item_thread_list_hf_count);//回复量

                            holder.picOneIV = (SimpleDraweeView) convertView.findViewById(R.id.iv_item_thread_list_pic);//图片
                            convertView.setTag(holder);
                        } else {
                            holder = (ViewHolder) convertView.getTag();
                        }

                        HuSaUtils.getInstance(getActivity()).useFrescoLoadImage2View(holder.picOneIV, threadInfo.getJSONArray("imageList").getString(0));

                        holder.nameTV.setText(threadInfo.getString("publishDateStr"));//发布时间

                        holder.browseTV.setText(threadInfo.getString("browseCount"));

                        holder.memoTV.setText(threadInfo.getString("memo"));
                        holder.replyTV.setText(threadInfo.getString("replyCount"));

                        break;
                    case 2://三张及以上图片
                        if (convertView == null) {
                            holder = new ViewHolder();
                            holder.type = 2;
                            convertView = View.inflate(getActivity(), R.layout.item_thread_list_my_send_three_pic, null);

                            holder.nameTV = (TextView) convertView.findViewById(R.id.tv_item_thread_list_name);
                            holder.memoTV = (TextView) convertView.findViewById(R.id.tv_item_thread_list_memo);//说明
                            holder.browseTV = (TextView) convertView.findViewById(R.id.tv_item_thread_list_read_count);
                            holder.replyTV = (TextView) convertView.findViewById(R.id.tv_item_thread_list_hf_count);

                            holder.picOneIV = (SimpleDraweeView) convertView.findViewById(R.id.iv_item_thread_list_pic_one);//1
                            holder.picTwoIV = (SimpleDraweeView) convertView.findViewById(R.id.iv_item_thread_list_pic_two);//2
                            holder.picThreeIV = (SimpleDraweeView) convertView.findViewById(R.id.iv_item_thread_list_pic_three);//3
                            convertView.setTag(holder);
                        } else {
                            holder = (ViewHolder) convertView.getTag();
                        }

                        JSONArray imageList = threadInfo.getJSONArray("imageList");
                        // Splits the screen width into three tiles with a 3:2 ratio: a width of
                        // 1080 gives (1080 - 60) / 3 = 340 wide and 2 * 340 / 3 = 226 high.
                        int widthLayout = (screenWidth - 60) / 3;
                        int heightLayout = 2 * widthLayout / 3;
                        holder.picOneIV.setLayoutParams(new LinearLayout.LayoutParams(widthLayout, heightLayout));
                        holder.picTwoIV.setLayoutParams(new LinearLayout.LayoutParams(widthLayout, heightLayout));
                        holder.picThreeIV.setLayoutParams(new LinearLayout.LayoutParams(widthLayout, heightLayout));

                        holder.memoTV.setText(threadInfo.getString("memo"));


                        // Maps image index 0, 1 and 2 to the three views in order.
                        SimpleDraweeView[] imageVies = new SimpleDraweeView[]{holder.picOneIV, holder.picTwoIV, holder.picThreeIV};

                        // Only the first three images are loaded, and any beyond index 2 are
                        // skipped.
                        for (int i = 0; i < imageList.length(); i++) {
                            if (i < 3) {
                                HuSaUtils.getInstance(getActivity()).useFrescoLoadImage2View(imageVies[i], imageList.getString(i));
                            }
                        }

                        // The full image list is tagged on each view, so picOnClick opens the same
                        // list whichever of the three is tapped.
                        holder.picOneIV.setTag(imageList);
                        holder.picTwoIV.setTag(imageList);
                        holder.picThreeIV.setTag(imageList);

                        holder.picOneIV.setOnClickListener(picOnClick);
                        holder.picTwoIV.setOnClickListener(picOnClick);
                        holder.picThreeIV.setOnClickListener(picOnClick);

                        holder.nameTV.setText(threadInfo.getString("publishDateStr"));//发布时间

                        holder.browseTV.setText(threadInfo.getString("browseCount"));

                        holder.replyTV.setText(threadInfo.getString("replyCount"));

                        break;
                }

                if ("Yes".equals(threadInfo.getString("hotStatus"))) {
                } else if ("Yes".equals(threadInfo.getString("fineStatus"))) {
                } else if ("Yes".equals(threadInfo.getString("topStatus"))) {
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            // Maps image counts to layouts: no or null imageList gives 0, one image gives 1, two
            // images fall through to the else branch and also give 1, and three or more give 2.
            int type = 0;
            try {
                // An empty list returns type 0 without reading a row.
                if (list != null && list.length() > 0) {
                    JSONObject jsonObject = (JSONObject) list.get(position);
                    JSONObject threadInfo = jsonObject.getJSONObject("threadInfo");
                    if (threadInfo.isNull("imageList") || threadInfo.getJSONArray("imageList").length() == 0) {
                        type = 0;
                    } else if (threadInfo.getJSONArray("imageList").length() == 1) {
                        type = 1;
                    } else if (threadInfo.getJSONArray("imageList").length() >= 3) {
                        type = 2;
                    } else {
                        type = 1;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return type;
        }

        /**
         * 添加数据
         *
         * @param jsonArray 数据源
         */
        private void setJsonArray(JSONArray jsonArray, int pageNumber) {
            try {
                if (jsonArray != null) {
                    // Page 1 starts a new array, which drops rows from earlier loads, for example
                    // after a refresh.
                    if (pageNumber == 1) {
                        list = new JSONArray();
                    }

                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Putting at index length() appends each incoming row after the existing
                        // ones.
                        list.put(list.length(), jsonArray.getJSONObject(i));
                    }
                }
                // Called even when jsonArray is null, so the list redraws in every case.
                notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private class ViewHolder {
            private SimpleDraweeView picOneIV;
            private SimpleDraweeView picTwoIV;
            private SimpleDraweeView picThreeIV;
            private TextView nameTV;
            private TextView memoTV;
            private TextView browseTV;
            private TextView replyTV;
            private int type;
        }

    }

    @Override
    public void onRefresh() {
        // Refresh always restarts from page 1.
        pageNumber = 1;
        loadThread();
    }

    @Override
    public void onLoadMore() {
        // The page is advanced before the request. onFailure steps it back if the load fails.
        pageNumber++;
        loadThread();
    }

    @Override
    public boolean onPushEnable() {
        // True when the last response reported no items or pageNumber has passed the page count.
        // For example, totalSize 0 gives true, and pageNumber 4 with 3 pages gives true.
        return totalSize == 0 || pageNumber > pageMaxNumber;
    }

    @Override
    public boolean isLoadMore() {
        // True while a next page exists: pageNumber 2 with 3 pages gives true, and pageNumber 3
        // with 3 pages gives false.
        return pageNumber + 1 <= pageMaxNumber;
    }


    /**
     * Shared by the three image views of type-2 rows. It reads the image list that getView tagged
     * on the tapped view.
     */
    private View.OnClickListener picOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            JSONArray jsonArray = (JSONArray) v.getTag();

            // A missing tag or empty list opens nothing.
            if (jsonArray != null && jsonArray.length() > 0) {
                Intent intent = new Intent(getActivity(), PhotoLookActivity.class);
                intent.putExtra("imageList", jsonArray.toString());
                startActivity(intent);
            }
        }
    };
}
