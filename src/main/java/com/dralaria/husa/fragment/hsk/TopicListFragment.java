/*
 * Shows a paged list of topics in a ListView with swipe-to-refresh and load-more, filled by
 * TopicListBaseAdapter. Each request posts the current 1-based page as "start" and hands the
 * "list" array and the page number to the adapter. It also records the "pages" and "totalSize"
 * counts, which onPushEnable and isLoadMore read. Tapping a row opens the topic detail with its id
 * and name.
 */
package com.dralaria.husa.fragment.hsk;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.activity.hsk.TopicDetailActivity;
import com.dralaria.husa.adapter.TopicListBaseAdapter;
import com.dralaria.husa.fragment.BaseHusaFragment;
import com.dralaria.husa.net.HuSaHttp;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.net.HusaHttpCallBack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.utils.KJLoger;

/**
 * Description
 *话题列表
 */
public class TopicListFragment extends BaseHusaFragment implements AdapterView.OnItemClickListener,BaseActivity.OnRefreshListener {
    private ListView topicLV;
    private TopicListBaseAdapter mTopicListBaseAdapter;
    private String TAG = "com.dralaria.husa.fragment.hsk.TopicListFragment";
    /**
     * Page that is requested next or was last requested; onRefresh resets it to 1 and onLoadMore
     * increments it.
     */
    private int pageNumber = 1;
    private int pageMaxNumber = 1;//最大页码
    private Handler handler = new Handler();
    private int totalSize=0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hsk_topic_list, container, false);
        topicLV = (ListView) view.findViewById(R.id.lv_hsk_topic_list);
        // Registers this fragment as the swipe layout's refresh and load-more listener.
        initSwipe(view,this);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData();
    }

    protected void initData() {
        pageNumber = 1;
        loadTopicData();
        initWidget();
    }

    protected void initWidget() {
        mTopicListBaseAdapter = new TopicListBaseAdapter(getActivity());
        topicLV.setAdapter(mTopicListBaseAdapter);
        topicLV.setOnItemClickListener(this);
    }

    private void loadTopicData() {
        HuSaHttpParams prarms = new HuSaHttpParams(getActivity());
        prarms.put("name", "");
        prarms.put("start", pageNumber);
        KJLoger.log(TAG, "=============" + prarms.getUrlParams().toString());
        // The request sends an empty "name" and the current pageNumber as "start".
        HuSaHttp.getInstance().post("http://app.forum.example/app/topic/list", prarms, false, new HusaHttpCallBack(getActivity()) {
            @Override
            public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
                super.onSuccesHusa(jsonObject);
                superSwipeRefreshLayoutRL.setLoadMore(false);
                superSwipeRefreshLayoutRL.setRefreshing(false);
                KJLoger.log(TAG, "=============" + jsonObject);
                try {
                    JSONObject dataJo = jsonObject.getJSONObject("data");
                    JSONArray  topicListJsonArray=dataJo.getJSONArray("list");
                    pageMaxNumber=dataJo.getInt("pages");
                    totalSize=dataJo.getInt("totalSize");
                    mTopicListBaseAdapter.setJsonArray(topicListJsonArray,pageNumber);
                } catch (JSONException e) {
                    // A malformed response also lowers the page counter (except on page 1), so the
                    // next load-more asks for the same page again.
                    if (pageNumber > 1) {
                        pageNumber--;
                    }
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                superSwipeRefreshLayoutRL.setLoadMore(false);
                superSwipeRefreshLayoutRL.setRefreshing(false);
                KJLoger.log(TAG, "========" + strMsg);
                // A failed load-more goes back one page; for example, a failed page 2 resets to 1,
                // and the next onLoadMore requests 2 again.
                if (pageNumber > 1) {
                    pageNumber--;
                }
                showToast(getString(R.string.str_net_erro));
            }
        });
    }

    private void showToast(String str) {
        Toast.makeText(getActivity(), str, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // The row object holds a "topicInfo" object whose id and name are passed to the detail
            // screen as "id" and "title".
            JSONObject topicJO=(JSONObject)parent.getItemAtPosition(position);
            KJLoger.log(TAG,"================"+topicJO.toString());
            String topicId=topicJO.getJSONObject("topicInfo").getString("id");
            Intent in=new Intent(getActivity(), TopicDetailActivity.class);
            in.putExtra("id", topicId);
            in.putExtra("title",topicJO.getJSONObject("topicInfo").getString("name"));
            startActivity(in);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        pageNumber=1;
        loadTopicData();
    }

    @Override
    public void onLoadMore() {
        pageNumber++;
        loadTopicData();
    }

    @Override
    public boolean onPushEnable() {
        // Returns true when there are no topics or the page counter has passed the last reported
        // page.
        return totalSize==0||pageNumber>pageMaxNumber;
    }

    @Override
    public boolean isLoadMore() {
        // Returns true while pageNumber is below pageMaxNumber; for example, page 1 of 1 gives
        // false.
        return pageNumber+1<=pageMaxNumber;
    }
}
