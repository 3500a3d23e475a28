/*
 * Shows a paged list of "Daijin" cards with pull-to-refresh and load-more. Each request posts the
 * current pageNumber, and the callback hands the returned array to the adapter along with that
 * page number, clears both swipe indicators and shows or hides the empty view. Refresh and
 * adapter-change callbacks reset pageNumber to 1, load-more advances it, and a failed load steps
 * it back.
 */
package com.dralaria.husa.fragment.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.activity.RecommendWebActivity;
import com.dralaria.husa.adapter.CardCoreListAdapter;
import com.dralaria.husa.fragment.BaseHusaFragment;
import com.dralaria.husa.net.HuSaHttp;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.net.HusaHttpCallBack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

/**
 * 代金卡.
 */
public class DaijinCardFragment extends BaseHusaFragment implements CardCoreListAdapter.OnChangeItem, AdapterView.OnItemClickListener, BaseActivity.OnRefreshListener {
    private static final String TAG = "com.dralaria.husa.fragment.me.DaijinCardFragment";
    @BindView(id = R.id.lv_card)
    private ListView cardLV;//代金卡列表
    @BindView(id = R.id.ll_card)
    private LinearLayout nothingLL;
    private CardCoreListAdapter mCardListAdapter;
    private int pageNumber = 1;
    /**
     * Page count from the last successful response's "pages"; it bounds load-more.
     */
    private int pageMaxNumber = 1;
    /**
     * Row count of the last received page only, not of the whole list; it stays 0 until a non-null
     * list arrives.
     */
    private int totalSize = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_card_core, container, false);
        cardLV = (ListView) mView.findViewById(R.id.lv_card);
        nothingLL = (LinearLayout) mView.findViewById(R.id.ll_card);
        // Registers this fragment, through the base class, as the listener for refresh and
        // load-more.
        initSwipe(mView, this);
        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData();
    }

    private void initData() {
        mCardListAdapter = new CardCoreListAdapter(getActivity(),this);
        loadCardList();
        initWidget();
    }

    private void loadCardList() {
        HuSaHttpParams params = new HuSaHttpParams(getActivity());
        params.put("type", "Daijin");
        params.put("start", pageNumber);
        params.put("sType","M_Null");
        HuSaHttp.getInstance().post("http://app.shop.example/app/coupon/list", params, false, new HusaHttpCallBack(getActivity()){
            @Override
            public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
                super.onSuccesHusa(jsonObject);
                // Both indicators are cleared on success and on failure, so whichever gesture
                // started the request stops.
                superSwipeRefreshLayoutRL.setLoadMore(false);
                superSwipeRefreshLayoutRL.setRefreshing(false);
                KJLoger.log(TAG,"=========="+jsonObject);
                try {
                    JSONObject mJo=jsonObject.getJSONObject("data");
                    // Read before the list so the paging checks use the new count; a missing
                    // "pages" throws into the catch and skips the list update.
                    pageMaxNumber = mJo.getInt("pages");
                    // A null or absent list leaves the adapter, totalSize and the empty view as
                    // they were.
                    if(!mJo.isNull("list")){
                        JSONArray mJa=mJo.getJSONArray("list");
                        mCardListAdapter.setListData(mJa, pageNumber);
                        totalSize = mJa.length();
                        if(mJa.length()>0){
                            nothingLL.setVisibility(View.GONE);
                        }else{
                            nothingLL.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                // Undoes the increment from onLoadMore so the next load-more asks for the same
                // page again; page 1 is never lowered. Example: on page 2, load-more sets 3 and a
                // failure returns it to 2.
                if (pageNumber > 1) {
                    pageNumber--;
                }
                superSwipeRefreshLayoutRL.setLoadMore(false);
                superSwipeRefreshLayoutRL.setRefreshing(false);
                KJLoger.log(TAG,"=========="+strMsg);
            }
        });
    }

    protected void initWidget() {
        cardLV.setAdapter(mCardListAdapter);
        cardLV.setOnItemClickListener(this);
    }

    @Override
    public void onChangeItem() {
        // Restarts from page 1 whenever the adapter reports a change, the same as a
        // pull-to-refresh.
        pageNumber=1;
        loadCardList();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // Each row is the JSONObject the adapter returns, and its "id" fills the %s of the
            // detail address.
            JSONObject mJo=(JSONObject)parent.getItemAtPosition(position);
            String url = "http://app.shop.example/app/coupon/pagedetail?id=%s";
            KJLoger.log(TAG,"================"+mJo.toString());
            Intent mIt=new Intent(getActivity(),RecommendWebActivity.class);
            mIt.putExtra("url",String.format(url,mJo.getString("id")));
            startActivity(mIt);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        pageNumber=1;
        loadCardList();
    }

    @Override
    public void onLoadMore() {
        pageNumber++;
        loadCardList();
    }

    @Override
    public boolean onPushEnable() {
        // True when nothing has been received yet or the counter is past the last page, e.g.
        // pageNumber 4 with pageMaxNumber 3.
        return totalSize == 0 || pageNumber > pageMaxNumber;
    }

    @Override
    public boolean isLoadMore() {
        // Allows another page only if the next one exists. With 3 pages, page 2 gives 3<=3 (true)
        // and page 3 gives 4<=3 (false).
        return (pageNumber + 1) <= pageMaxNumber;
    }
}
