/*
 * Shows a paged list of coupons fetched with dateStatus "No", with a swipe layout for refresh and
 * load-more and an empty layout when no cards are held. onActivityCreated builds the adapter and
 * starts the first request before attaching the adapter and click handlers. Each successful page
 * is merged into cardList, which is replaced on page 1 and appended to later, and the merged array
 * is handed to the adapter. A tap on a card opens its detail page in a web screen. A tap one
 * position past the last card, or on the more icon, opens the card centre screen.
 */
package com.dralaria.husa.fragment.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.activity.RecommendWebActivity;
import com.dralaria.husa.activity.me.CardCoreActivity;
import com.dralaria.husa.adapter.CardListAdapter;
import com.dralaria.husa.fragment.BaseHusaFragment;
import com.dralaria.husa.net.HuSaHttp;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.net.HusaHttpCallBack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

public class NoUseCardFragment extends BaseHusaFragment implements AdapterView.OnItemClickListener, View.OnClickListener, BaseActivity.OnRefreshListener {

    @BindView(id = R.id.lv_my_card_content)
    private ListView cardLV;

    @BindView(id = R.id.ll_card)
    private LinearLayout nothingLL;

    /**
     * The binding is marked clickable, and initWidget also makes it visible and sets this fragment
     * as its click listener.
     */
    @BindView(id = R.id.iv_card_more, click = true)
    private ImageView cardCoreIV;

    private CardListAdapter mCardListAdapter;

    /**
     * pageNumber is the 1-based page being requested. pageMaxNumber is the page count from the
     * last successful response.
     */
    private int pageNumber = 1;
    private int pageMaxNumber = 1;
    private static final String TAG = NoUseCardFragment.class.getName();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_no_use_card, container, false);
        nothingLL = (LinearLayout) v.findViewById(R.id.ll_card);
        cardLV = (ListView) v.findViewById(R.id.lv_my_card_content);
        cardCoreIV = (ImageView) v.findViewById(R.id.iv_card_more);

        initSwipe(v, this);
        return v;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData();
        initWidget();
    }

    private void initData() {
        // The adapter is created here, before the request starts.
        this.mCardListAdapter = new CardListAdapter(getActivity(), 1);
        loadCardList();
    }

    @Override
    public boolean onPushEnable() {
        // True when the last response reported no items or pageNumber has passed the page count,
        // the same rule as the thread list.
        return totalSize == 0 || pageNumber > pageMaxNumber;
    }

    /**
     * Holds every card loaded across pages. onItemClick uses its length to tell card rows from the
     * position just past them.
     */
    private JSONArray cardList = new JSONArray();

    /**
     * Total count from the last response. It stays 0 until one arrives.
     */
    private int totalSize = 0;

    private void loadCardList() {
        HuSaHttpParams params = new HuSaHttpParams(getActivity());
        params.put("dateStatus", "No");
        params.put("start", pageNumber);

        HuSaHttp.getInstance().post("http://api.service.example/app/coupon/mylist", params, false, new HusaHttpCallBack(getActivity()) {
            @Override
            public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
                super.onSuccesHusa(jsonObject);
                superSwipeRefreshLayoutRL.setLoadMore(false);
                superSwipeRefreshLayoutRL.setRefreshing(false);
                KJLoger.log(TAG, "============" + jsonObject);
                try {
                    JSONObject jsonObject1 = jsonObject.getJSONObject("data");
                    pageMaxNumber = jsonObject1.getInt("pages");
                    totalSize = jsonObject1.getInt("totalSize");

                    if (!jsonObject1.isNull("list")) {
                        // Page 1 replaces cardList and the adapter data; later pages are appended.
                        JSONArray list = jsonObject1.getJSONArray("list");
                        if (pageNumber == 1) {
                            cardList = new JSONArray();
                        }
                        for (int i = 0; i < list.length(); i++) {
                            cardList.put(list.get(i));
                        }
                        mCardListAdapter.setListData(cardList);

                        // The empty view follows the cards shown. A null "list" leaves both the
                        // cards and the view as they were.
                        if (cardList.length() > 0) {
                            nothingLL.setVisibility(View.GONE);
                        } else {
                            nothingLL.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                // Undoes onLoadMore's increment, so a failed page 2 returns pageNumber to 1. Page
                // 1 is never lowered.
                super.onFailure(errorNo, strMsg);
                if (pageNumber > 1) {
                    pageNumber--;
                }
                superSwipeRefreshLayoutRL.setLoadMore(false);
                superSwipeRefreshLayoutRL.setRefreshing(false);
                KJLoger.log(TAG, "============" + strMsg);
            }
        });

    }

    private void initWidget() {
        cardLV.setAdapter(mCardListAdapter);
        cardLV.setOnItemClickListener(this);
        cardCoreIV.setVisibility(View.VISIBLE);
        cardCoreIV.setOnClickListener(this);
    }

    private void goCardCore() {
        Intent intent = new Intent(getActivity(), CardCoreActivity.class);
        startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A position equal to the card count, one past the last card, opens the card centre for a
        // result instead of a card's detail.
        if (cardList.length() == position) {

            Intent intent = new Intent(getActivity(), CardCoreActivity.class);
            startActivityForResult(intent, 0x66);
        } else {
            try {
                JSONObject jsonObject = (JSONObject) parent.getItemAtPosition(position);
                String cardInfo = "http://api.service.example/app/coupon/mcpagedetail?number=%s";
                KJLoger.log(TAG, "================" + jsonObject.toString());
                Intent intent = new Intent(getActivity(), RecommendWebActivity.class);
                // The card's "number" field is put into the detail URL. A row without it throws,
                // the exception is caught, and nothing opens.
                intent.putExtra("url", String.format(cardInfo, jsonObject.getString("number")));
                startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the more icon is handled, and any other view id does nothing.
        switch (v.getId()) {
            case R.id.iv_card_more:
                goCardCore();
                break;
        }
    }


    @Override
    public void onRefresh() {
        pageNumber = 1;
        loadCardList();

    }

    @Override
    public void onLoadMore() {
        // The page is advanced before the request. onFailure steps it back if the load fails.
        pageNumber++;
        loadCardList();
    }

    @Override
    public boolean isLoadMore() {
        // True while a next page exists: pageNumber 1 with 2 pages gives true, and pageNumber 2
        // with 2 pages gives false.
        return pageNumber + 1 <= pageMaxNumber;
    }
}
