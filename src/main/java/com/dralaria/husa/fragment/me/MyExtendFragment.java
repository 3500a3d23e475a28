/*
 * Shows a paged list of cards filtered by the "sType" argument, with pull-to-refresh, load-more,
 * long-press delete, and a host ViewPager whose height is fitted to the list. Each request posts
 * currentStype and pageNumber. On success the adapter gets the page, the empty view is toggled,
 * the pager height is recomputed and a stop-refresh event is posted. Paging can be driven by the
 * fragment's own swipe layout or by MessageEventMyExtendUpdata events, which arrive only between
 * onStart and onStop. Deleting a card reloads from page 1 once the response code matches.
 */
package com.dralaria.husa.fragment.me;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.activity.RecommendWebActivity;
import com.dralaria.husa.adapter.CardCoreListAdapter;
import com.dralaria.husa.bean.MessageEventMyExtendUpdata;
import com.dralaria.husa.bean.MessageEventStopRefresh;
import com.dralaria.husa.bean.MessageEventViewPagerHeight;
import com.dralaria.husa.fragment.BaseHusaFragment;
import com.dralaria.husa.net.HuSaHttp;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.net.HusaHttpCallBack;
import com.dralaria.husa.utils.ScreenTools;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

public class MyExtendFragment extends BaseHusaFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, BaseActivity.OnRefreshListener, CardCoreListAdapter.OnChangeItem {
    private static final String TAG = "com.dralaria.husa.fragment.me.OverdueCardFragment";
    @BindView(id = R.id.lv_my_card_content)
    private ListView cardLV;
    @BindView(id = R.id.ll_card)
    private LinearLayout nothingLL;

    private CardCoreListAdapter mCardListAdapter;
    /**
     * Host pager whose height follows the list's measured height. It must be supplied through
     * setHomeViewPager before a load succeeds or a height event arrives, because upViewPagerHeight
     * reads it without a check.
     */
    private ViewPager homeVP;
    private int pageNumber = 1;
    private int pageMaxNumber = 1;
    /**
     * Total count taken from the server's "totalSize" rather than the page length; 0 makes
     * onPushEnable true.
     */
    private int totalSize = 0;
    /**
     * Read once in initData; the fragment must have been given arguments, and the value is sent
     * unchanged with every request.
     */
    private String currentStype = "";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_no_use_card, container, false);
        nothingLL = (LinearLayout) mView.findViewById(R.id.ll_card);
        cardLV = (ListView) mView.findViewById(R.id.lv_my_card_content);
        initSwipe(mView, this);
        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initData creates the adapter and sends the first request before initWidget attaches the
        // adapter to the list.
        initData();
        initWidget();
    }

    private void initData() {
        mCardListAdapter = new CardCoreListAdapter(getActivity(), this);
        currentStype = getArguments().getString("sType");
        loadCardList();
    }

    private void loadCardList() {
        HuSaHttpParams params = new HuSaHttpParams(getActivity());
        // "type" is sent empty; only sType differs between instances.
        params.put("type", "");
        params.put("sType", currentStype);
        params.put("start", pageNumber);
        HuSaHttp.getInstance().post("http://app.shop.example/app/coupon/list", params, false, new HusaHttpCallBack(getActivity()) {
            @Override
            public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
                super.onSuccesHusa(jsonObject);
                superSwipeRefreshLayoutRL.setLoadMore(false);
                superSwipeRefreshLayoutRL.setRefreshing(false);
                KJLoger.log(TAG, "============" + jsonObject);
                try {
                    JSONObject mJo = jsonObject.getJSONObject("data");
                    pageMaxNumber = mJo.getInt("pages");
                    // A missing "pages" or "totalSize" throws into the catch, skipping the list
                    // update, the pager resize and the stop event.
                    totalSize=mJo.getInt("totalSize");
                    if (!mJo.isNull("list")) {
                        JSONArray mJa = mJo.getJSONArray("list");
                        mCardListAdapter.setListData(mJa, pageNumber);
                        if (mJa.length() > 0) {
                            nothingLL.setVisibility(View.GONE);
                        } else {
                            nothingLL.setVisibility(View.VISIBLE);
                        }
                    }
                    // Runs even when "list" is null, so the pager is refitted to whatever the list
                    // holds. The stop event is posted only on success, and a failed load posts
                    // none.
                    upViewPagerHeight();
                    EventBus.getDefault().post(new MessageEventStopRefresh());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                // Undoes the increment from onLoadMore or the event handler so the same page is
                // asked for again; page 1 is never lowered.
                if (pageNumber > 1) {
                    pageNumber--;
                }
                superSwipeRefreshLayoutRL.setLoadMore(false);
                superSwipeRefreshLayoutRL.setRefreshing(false);
                KJLoger.log(TAG, "============" + strMsg);
            }
        });
    }

    protected void initWidget() {
        cardLV.setOnItemClickListener(this);
        cardLV.setAdapter(mCardListAdapter);
        cardLV.setOnItemLongClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            JSONObject mJo = (JSONObject) parent.getItemAtPosition(position);
            String url = "http://app.shop.example/app/coupon/pagedetail?id=%s";
            KJLoger.log(TAG, "================" + mJo.toString());
            Intent mIt = new Intent(getActivity(), RecommendWebActivity.class);
            mIt.putExtra("url", String.format(url, mJo.getString("id")));
            startActivity(mIt);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            JSONObject mJo = (JSONObject) parent.getItemAtPosition(position);
            String number = mJo.getString("number");
            // The card's "number", not its "id", identifies it for deletion. A row without one
            // only logs the exception and shows no dialog.
            showDelDialog("您确定要删除吗？",number);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returning true consumes the long press, so onItemClick does not also fire.
        return true;
    }

    protected void showDelDialog(String text, final String number) {
        View view = View.inflate(getActivity(), R.layout.dialog_note_message, null);
        TextView noteMessageTV = (TextView) view.findViewById(R.id.tv_note_message);
        TextView cancelTV = (TextView) view.findViewById(R.id.tv_note_message_cancl);
        TextView submitTV = (TextView) view.findViewById(R.id.tv_note_message_submit);
        noteMessageTV.setText(text);
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
        mBuilder.setView(view);
        // Shown before the listeners are attached. Both buttons close the dialog, and submit
        // starts the delete request first.
        final AlertDialog delDialog = mBuilder.create();
        delDialog.show();
        cancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delDialog.dismiss();
            }
        });
        submitTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deletCard(number);
                delDialog.dismiss();
            }
        });
    }

    private void deletCard(String number) {
        HuSaHttpParams params = new HuSaHttpParams(getActivity());
        params.put("number", number);
        // Uses a plain HttpCallBack, so the raw response string is parsed here.
        HuSaHttp.getInstance().post("http://app.shop.example/app/coupon/delete", params, new HttpCallBack() {
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                KJLoger.log(TAG, "===========" + t);
                try {
                    JSONObject returnJO = new JSONObject(t);
                    // Only a code equal to "000000" reloads from page 1; any other code, or a body
                    // that fails to parse, leaves the list as it was.
                    if ("000000".equals(returnJO.getString("code"))) {
                        pageNumber = 1;
                        loadCardList();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                KJLoger.log(TAG, "===========" + strMsg);
            }
        });
    }

    @Override
    public void onRefresh() {
        pageNumber = 1;
        loadCardList();
    }

    @Override
    public void onLoadMore() {
        pageNumber++;
        loadCardList();
    }

    @Override
    public boolean onPushEnable() {
        // True when the server reported no cards or the counter has passed the last page, e.g.
        // page 4 of 3.
        return (totalSize == 0) || (pageNumber > pageMaxNumber);
    }

    @Override
    public boolean isLoadMore() {
        // With 3 pages, page 2 gives 3<=3 (true) and page 3 gives 4<=3 (false).
        return (pageNumber+1)<=pageMaxNumber;
    }

    public void setHomeViewPager(ViewPager extendVP) {
        homeVP = extendVP;
    }

    /**
     * Refreshes or loads the next page; stops refreshing when there is no more data.
     * @param updata
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEventMyExtendUpdata updata){
        if(updata.isRefresh()){
            pageNumber=1;
            loadCardList();
        }else{
            // Checked before incrementing, unlike onLoadMore. With 2 pages while on page 2, 3<=2
            // fails, so no request is sent and a stop event is posted at once.
            if(isLoadMore()){
                pageNumber++;
                loadCardList();
            }else{
                EventBus.getDefault().post(new MessageEventStopRefresh());
                showMsg("没有更多数据了。");
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEventViewPagerHeight height){
        // Lets other code ask for a refit of the pager height without reloading the list.
        upViewPagerHeight();
    }

    private void upViewPagerHeight() {
        // The int from setListViewHeight becomes the pager height, and a value of 0 or less falls
        // back to 400.
        int pagerHight = ScreenTools.instance(getActivity()).setListViewHeight(cardLV);
        ViewGroup.LayoutParams layoutParams = homeVP.getLayoutParams();
        layoutParams.height = pagerHight>0?pagerHight:400;
        homeVP.setLayoutParams(layoutParams);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so update and height events posted while stopped never
        // reach this fragment.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onChangeItem() {
        // Restarts from page 1 when the adapter reports a change, like a pull-to-refresh.
        pageNumber = 1;
        loadCardList();
    }
}
