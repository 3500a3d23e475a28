/*
 * Shows a paged, pull-to-refresh list of coupons of type "Lijian" fetched from the coupon list
 * endpoint, and opens a coupon's detail page in RecommendWebActivity when a row is tapped.
 * initData builds the adapter and requests page 1, and initWidget then attaches that same adapter,
 * so initData has to run before initWidget. pageNumber and pageMaxNumber are shared between the
 * refresh listeners and the HTTP callbacks: pull-down resets to page 1, pull-up moves forward only
 * while pages remain, and each successful response refreshes pageMaxNumber. The adapter calls back
 * through onChangeItem to reload from page 1.
 */
package com.dralaria.husa.fragment.me;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dralaria.husa.R;
import com.dralaria.husa.activity.RecommendWebActivity;
import com.dralaria.husa.adapter.CardCoreListAdapter;
import com.dralaria.husa.fragment.BaseFragment;
import com.dralaria.husa.utils.HuSaHttpParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

public class LijianCardFragment extends BaseFragment implements CardCoreListAdapter.OnChangeItem,
        AdapterView.OnItemClickListener {
    private static final String TAG = "com.dralaria.husa.fragment.me.LijianCardFragment";

    @BindView(id = R.id.lv_card)
    private PullToRefreshListView cardLV;
    @BindView(id = R.id.ll_card)
    private LinearLayout nothingLL;

    private CardCoreListAdapter mCardListAdapter;

    /**
     * 1-based page most recently requested; it is sent to the server as "start".
     */
    private int pageNumber = 1;
    /**
     * Starts at 1 so that pull-up only shows the no-more-data toast until the first response
     * reports the real page count.
     */
    private int pageMaxNumber = 1;

    @Override
    protected View inflaterView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_card_core, container, false);
        return view;
    }

    @Override
    protected void initData() {
        super.initData();
        mCardListAdapter = new CardCoreListAdapter(getActivity(), this);

        loadCardList();
    }

    private void initPullToRefresh() {
        cardLV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                pageNumber = 1;
                loadCardList();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // With pageNumber 2 and pages 3, this requests page 3. At 3 of 3 it goes to the
                // else branch and sends no request.
                if (pageNumber < pageMaxNumber) {
                    pageNumber++;
                    loadCardList();
                } else {
                    // No request runs on this path, so this Runnable stops the refresh spinner
                    // itself after 200 ms and shows the no-more-data toast.
                    refreshView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            cardLV.onRefreshComplete();
                            Toast.makeText(getActivity(), "没有新的数据了", Toast.LENGTH_SHORT).show();
                        }
                    }, 200L);
                }
            }
        });
    }

    private void loadCardList() {
        HuSaHttpParams params = new HuSaHttpParams(getActivity());
        params.put("type", "Lijian");
        params.put("start", pageNumber);
        // Remembers which page this request asked for, so the failure callback can tell whether
        // pageNumber has changed since then.
        final int requestedPage = pageNumber;
        http.post("https://app.shop.example/app/coupon/list", params, false, new HttpCallBack() {
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                // The spinner is stopped before parsing, so it also ends when the body is not
                // valid JSON or the server returns a non-success code.
                cardLV.onRefreshComplete();
                KJLoger.log(LijianCardFragment.TAG, "==========" + t);


                try {
                    JSONObject jsonObject = new JSONObject(t);
                    // Only code "000000" counts as success. Any other code leaves the rows, the
                    // page count and the empty view as they were.
                    if ("000000".equals(jsonObject.getString("code"))) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        // 页码
                        pageMaxNumber = data.getInt("pages");
                        // 列表数据
                        if (!data.isNull("list")) {
                            JSONArray list = data.getJSONArray("list");
                            // The rows are passed together with the current pageNumber. The empty
                            // view below reflects only this page's rows, not the list as a whole.
                            mCardListAdapter.setListData(list, pageNumber);

                            if (list.length() > 0) {
                                nothingLL.setVisibility(View.GONE);
                            } else {
                                nothingLL.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                cardLV.onRefreshComplete();
                // Steps back one page only when a later page fails and no refresh has moved
                // pageNumber since the request. For example, a failed page 3 returns pageNumber to
                // 2 so the next pull-up asks for 3 again, but a page-1 failure, or one after a
                // pull-down reset, is left alone.
                if (requestedPage > 1 && pageNumber == requestedPage) {
                    pageNumber = requestedPage - 1;
                }

                KJLoger.log(LijianCardFragment.TAG, "==========" + strMsg);
            }
        });
    }

    @Override
    protected void initWidget(View parentView) {
        super.initWidget(parentView);
        cardLV.setAdapter(mCardListAdapter);
        initPullToRefresh();
        cardLV.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // Takes the row from the list view, not from the adapter, and puts its "id" into the
            // %s of the detail URL passed as the "url" extra.
            JSONObject jsonObject = (JSONObject) parent.getItemAtPosition(position);
            String urlBase = "http://app.shop.example/app/coupon/pagedetail?id=%s";

            KJLoger.log(LijianCardFragment.TAG, "================" + jsonObject.toString());

            Intent mIntent = new Intent(getActivity(), RecommendWebActivity.class);
            mIntent.putExtra("url", String.format(urlBase, jsonObject.getString("id")));
            startActivity(mIntent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onChangeItem() {
        // Called by the adapter when a coupon changes; the whole list is reloaded from page 1.
        pageNumber = 1;
        loadCardList();
    }
}
