/*
 * Lists the Shiwu coupons page by page in a CardCoreListAdapter. Each load posts type Shiwu, sType
 * M_Null and the page number as start, then hands the returned list and the page number to the
 * adapter. Refresh and adapter change notices reload from page 1, load-more asks for the next
 * page, and a failed load steps pageNumber back. The pages and totalSize values from the last
 * response drive onPushEnable and isLoadMore. Tapping a row opens its detail page by id in a web
 * activity.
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

public class ShiwuCardFragment extends BaseHusaFragment implements CardCoreListAdapter.OnChangeItem, AdapterView.OnItemClickListener
        , BaseActivity.OnRefreshListener {

    private static final String TAG = ShiwuCardFragment.class.getName();

    @BindView(id = R.id.lv_card) private ListView cardLV;
    @BindView(id = R.id.ll_card) private LinearLayout nothingLL;

    private CardCoreListAdapter mCardListAdapter;

    private int pageNumber = 1;//加载页面的page
    private int pageMaxNumber = 1;
    private int totalSize = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The views are looked up explicitly, so they are set before onActivityCreated runs.
        View view = inflater.inflate(R.layout.fragment_card_core, container, false);
        cardLV = (ListView) view.findViewById(R.id.lv_card);
        nothingLL = (LinearLayout) view.findViewById(R.id.ll_card);
        // Registers this fragment with the base class's swipe setup as its refresh listener.
        initSwipe(view, this);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData();
    }

    private void initData() {
        // The adapter gets this fragment as its OnChangeItem listener, so a change inside a row
        // triggers onChangeItem and a reload from page 1.
        mCardListAdapter = new CardCoreListAdapter(getActivity(), this);
        loadCardList();
        // The adapter exists before this call, so setAdapter never receives null even though the
        // load started one line earlier.
        initWidget();
    }

    private void loadCardList() {
        HuSaHttpParams params = new HuSaHttpParams(getActivity());
        params.put("type", "Shiwu");
        params.put("start", pageNumber);
        params.put("sType", "M_Null");
        HuSaHttp.getInstance().post("http://app.coupons.example/app/coupon/list"
                , params, false, new HusaHttpCallBack(getActivity()) {
            @Override
            public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
                super.onSuccesHusa(jsonObject);
                // Both indicators are stopped before parsing, so a malformed response cannot leave
                // them spinning.
                superSwipeRefreshLayoutRL.setLoadMore(false);
                superSwipeRefreshLayoutRL.setRefreshing(false);
                KJLoger.log(TAG, "==========" + jsonObject);
                try {
                    JSONObject jb = jsonObject.getJSONObject("data");
                    // A missing "pages" or "totalSize" throws here, and the list for this response
                    // is then skipped.
                    pageMaxNumber = jb.getInt("pages");
                    totalSize = jb.getInt("totalSize");
                    // A missing or null "list" leaves both the adapter and the empty view as they
                    // were.
                    if (!jb.isNull("list")) {

                        JSONArray ja = jb.getJSONArray("list");
                        mCardListAdapter.setListData(ja, pageNumber);

                        // The empty view follows this page alone; a later page with no items also
                        // shows it.
                        if (ja.length() > 0) {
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
                super.onFailure(errorNo, strMsg);
                // Undoes the increment from onLoadMore. A failed page 3 returns the count to 2, so
                // the next push retries page 3; page 1 never goes below 1.
                if (pageNumber > 1) {
                    pageNumber--;
                }
                superSwipeRefreshLayoutRL.setLoadMore(false);
                superSwipeRefreshLayoutRL.setRefreshing(false);
                KJLoger.log(TAG, "==========" + strMsg);
            }
        });
    }

    private void initWidget() {
        cardLV.setAdapter(mCardListAdapter);
        cardLV.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            JSONObject jb = (JSONObject) parent.getItemAtPosition(position);
            String url = "http://app.coupons.example/app/coupon/pagedetail?id=%s";
            KJLoger.log(TAG, "================" + jb.toString());
            Intent it = new Intent(getActivity(), RecommendWebActivity.class);
            // The row's "id" fills the %s in the detail URL; a row without "id" throws, the catch
            // prints the trace, and nothing opens.
            it.putExtra("url", String.format(url, jb.getString("id")));
            startActivity(it);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onChangeItem() {
        // Reloads from page 1 after the adapter reports a change.
        pageNumber = 1;
        loadCardList();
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
        // Allows the push gesture before any data has arrived or once pageNumber has passed the
        // last page, e.g. page 4 with 3 pages.
        return totalSize == 0 || pageNumber > pageMaxNumber;
    }

    @Override
    public boolean isLoadMore() {
        // Example: page 1 of 2 gives true; page 2 of 2 gives false.
        return pageNumber + 1 <= pageMaxNumber ? true : false;
    }

}
