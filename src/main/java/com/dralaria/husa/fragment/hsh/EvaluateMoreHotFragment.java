/*
 * Shows a paged list of one enterprise's replies, requested with hasDiscuss set to Yes. Each call
 * to loadData posts enterpriseId, the start page and that flag to the reply list endpoint, then
 * passes the returned rows and page number to an EvaluateMoreAdapter. Gestures wired by initSwipe
 * call onRefresh and onLoadMore, which change pageNumber before reloading. Each successful
 * response sets pageMaxNumber and totalSize, which isLoadMore and onPushEnable read. Tapping a row
 * opens ShopReplyListPageActivity with the reply id and the whole reply as JSON text.
 */
package com.dralaria.husa.fragment.hsh;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.activity.life.ShopReplyListPageActivity;
import com.dralaria.husa.adapter.EvaluateMoreAdapter;
import com.dralaria.husa.fragment.BaseHusaFragment;
import com.dralaria.husa.net.HuSaHttp;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.net.HusaHttpCallBack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.utils.KJLoger;

/**
 * 热点评论
 */
public class EvaluateMoreHotFragment extends BaseHusaFragment implements AdapterView.OnItemClickListener, BaseActivity.OnRefreshListener {

    /**
     * Read from the "id" argument, so getArguments() must be non-null when the view is created.
     */
    private String enterpriseId;  //子页对应的企业id
    private ListView listLV; //页面的ListView对象
    private EvaluateMoreAdapter myAdapter; //ListView的adapter对象
    private TextView nothingTV;//没有数据
    /**
     * Sent as the start parameter. It is 0 on the first load, set to 1 by a refresh and raised by
     * one on each load-more.
     */
    private int pageNumber = 0;// 页码
    /**
     * Page count from the last successful response; it stays 0 until a response arrives.
     */
    private int pageMaxNumber = 0; // 最大的页码
    private String TAG = "com.dralaria.husa.fragment.hsh.EvaluateMoreHotFragment";
    private int totalSize = 0; // 总的数据数

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.fragment_eva_more_total,container,false);
        listLV = (ListView) view.findViewById(R.id.lv_eva_more_list);
        nothingTV = (TextView) view.findViewById(R.id.tv_mission_nothing);
        // initSwipe runs first because the loadData callbacks use superSwipeRefreshLayoutRL.
        initSwipe(view, this);
        initData();
        initWidget();
        return view;
    }

    protected void initData()
    {
        this.enterpriseId = getArguments().getString("id");//得到对应父activity传递过来的对应该页的id
        this.loadData();
        this.myAdapter = new EvaluateMoreAdapter(this.getActivity());
    }

    protected void initWidget()
    {
        listLV.setAdapter(this.myAdapter);
        listLV.setOnItemClickListener(this);
    }



    /**
     * 加载服务器数据
     */
    private void loadData()
    {
        HuSaHttpParams params = new HuSaHttpParams(getActivity());
        params.put("enterpriseId",this.enterpriseId);
        params.put("start",this.pageNumber);
        params.put("hasDiscuss","Yes");
        HuSaHttp.getInstance().post("http://app.shop.example/app/shangjia/shangjia_reply/list", params, false, new HusaHttpCallBack(this.getActivity()) {
            @Override
            public void onSuccesHusa(JSONObject jsonObject) throws JSONException
            {
                super.onSuccesHusa(jsonObject);
                JSONObject data =jsonObject.getJSONObject("data");
                // Both spinners are stopped on success, whichever gesture started the request.
                superSwipeRefreshLayoutRL.setLoadMore(false);
                superSwipeRefreshLayoutRL.setRefreshing(false);
                KJLoger.log(TAG,"========"+jsonObject);
                // Example: a refresh that returns pages=3 leaves pageNumber at 1. isLoadMore then
                // stays true until two load-mores bring pageNumber to 3.
                pageMaxNumber = data.getInt("pages");
                // isNull is true for a missing list or a JSON null list; either way the adapter
                // keeps its current rows.
                if(!data.isNull("list"))
                {
                    JSONArray list = data.getJSONArray("list");
                    myAdapter.setData(list,pageNumber);
                }
                totalSize = data.getInt("totalSize");
                // Whether the list or the empty text is shown depends on the overall totalSize,
                // not on how many rows this page holds.
                if(totalSize > 0)
                {
                   nothingTV.setVisibility(View.GONE);
                    listLV.setVisibility(View.VISIBLE);
                }
                else
                {
                    nothingTV.setVisibility(View.VISIBLE);
                    listLV.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg)
            {
                super.onFailure(errorNo, strMsg);
                // Undoes the increment from onLoadMore, so a failed request for page 3 returns
                // pageNumber to 2. It never goes below 1, and the initial page 0 is left alone.
                if (pageNumber > 1) {
                    pageNumber--;
                }
                superSwipeRefreshLayoutRL.setLoadMore(false);
                superSwipeRefreshLayoutRL.setRefreshing(false);
                Toast.makeText(EvaluateMoreHotFragment.this.getActivity(),strMsg,Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // parent 为 ListView 对象
        try {
            // Each adapter item must be a JSONObject that holds a replyInfo object with an id. A
            // missing key throws JSONException, which is only printed, so the tap does nothing.
            JSONObject reply = (JSONObject)parent.getItemAtPosition(position);
            String replyId = reply.getJSONObject("replyInfo").getString("id");
            // 跳转到 评价列表中
            this.goReplytListPage(replyId,reply);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    /**
     * 跳转到评论列表界面
     */
    private void goReplytListPage(String replyId,JSONObject replyInfo)
    {
        Intent intent = new Intent(this.getActivity(),ShopReplyListPageActivity.class);
        intent.putExtra("replyId",replyId);//封装上参数
        // The reply travels as a JSON string because Intent extras cannot hold a JSONObject
        // directly.
        intent.putExtra("replyInfo",replyInfo.toString());//封装上参数
        startActivity(intent);
    }

    /**
     * 下拉刷新
     */
    @Override
    public void onRefresh() {
        // A refresh restarts at page 1, while the first load from initData uses page 0.
        pageNumber = 1;
        loadData();

    }

    /**
     * 上拉加载
     */
    @Override
    public void onLoadMore() {
        pageNumber++;
        loadData();
    }

    @Override
    public boolean onPushEnable() {
        // True when nothing was found or pageNumber has passed the last page. For example,
        // totalSize 10, pages 2 and pageNumber 3 give true.
        return totalSize == 0 || (pageNumber > pageMaxNumber);
    }

    @Override
    public boolean isLoadMore() {
        // A further page exists when the next number is within pageMaxNumber. With pages 2,
        // pageNumber 1 gives true and 2 gives false. After the first load at page 0 with pages 1,
        // this is true, so a load-more asks for page 1.
        return pageNumber + 1 <= pageMaxNumber;
    }
}
