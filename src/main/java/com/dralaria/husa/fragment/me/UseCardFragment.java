/*
 * Shows the user's coupons in a paged ListView with pull-to-refresh and push-to-load-more, and
 * lets the user open or delete a coupon. loadCardList posts the current pageNumber to the coupon
 * list endpoint; its callback records the page count and total, hands the returned list to the
 * adapter and toggles the empty view. The swipe listeners, the BaseActivity refresh callbacks and
 * a successful delete all trigger loading by setting pageNumber first and then calling
 * loadCardList. A tap opens CardCoreActivity or a web detail page built from the item's number,
 * and a long press confirms and then posts a delete.
 */
package com.dralaria.husa.fragment.me;

import android.app.AlertDialog;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.activity.RecommendWebActivity;
import com.dralaria.husa.activity.me.CardCoreActivity;
import com.dralaria.husa.adapter.CardListAdapter;
import com.dralaria.husa.fragment.BaseHusaFragment;
import com.dralaria.husa.net.HuSaHttp;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.net.HusaHttpCallBack;
import com.dralaria.husa.ui.SuperSwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

/**
 * 卡券内容 Fragment
 */

public class UseCardFragment extends BaseHusaFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, BaseActivity.OnRefreshListener {

    private static final String TAG = "com.dralaria.husa.fragment.me.UseCardFragment";

    @BindView(id = R.id.ll_card)
    private LinearLayout nothingLL;
    @BindView(id = R.id.lv_my_card_content)
    private ListView cardLV;

    /**
     * One-based page index sent as "start"; it is reset to 1 on refresh or after a delete, raised
     * on load-more and stepped back when a load fails.
     */
    private int pageNumber = 1;
    /**
     * Page count from the last successful response's "pages"; starting at 1 means a load-more
     * before any response reaches 2 > 1 and is refused.
     */
    private int pageMaxNumber = 1;
    /**
     * Item total from the last response; while it is zero, onPushEnable returns true.
     */
    private int totalSize = 0;

    private CardListAdapter mCardListAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_no_use_card, container, false);
        nothingLL = (LinearLayout) view.findViewById(R.id.ll_card);
        cardLV = (ListView) view.findViewById(R.id.lv_my_card_content);
        initSwipe(view,this);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initData must run before initWidget because initWidget attaches mCardListAdapter to the
        // list, and that field is only created in initData.
        initData();
        initWidget();
    }

    private void initData() {
        mCardListAdapter = new CardListAdapter(getActivity(), 3);
        loadCardList();
    }

    /**
     * Builds the header and footer first, so the indicator fields used by the listeners below are
     * assigned before any pull or push event can arrive.
     */
    private void initSwipe() {
        superSwipeRefreshLayoutRL
                .setHeaderView(createHeaderView());// add headerView
        superSwipeRefreshLayoutRL.setFooterView(createFooterView());
        superSwipeRefreshLayoutRL.setTargetScrollWithLayout(true);
        superSwipeRefreshLayoutRL.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {

            @Override
            public void onRefresh() {
                textView.setText("正在刷新");
                imageView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                // A refresh always restarts from the first page, whatever page was loaded last.
                pageNumber = 1;
                loadCardList();
            }

            @Override
            public void onPullDistance(int distance) {
            }

            @Override
            public void onPullEnable(boolean enable) {
                textView.setText(enable ? "松开刷新" : "下拉刷新");
                imageView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                // The arrow flips to 180 degrees once the pull is far enough to release, and back
                // to 0 otherwise.
                imageView.setRotation(enable ? 180 : 0);
            }
        });

        superSwipeRefreshLayoutRL
                .setOnPushLoadMoreListener(new SuperSwipeRefreshLayout.OnPushLoadMoreListener() {
                    @Override
                    public void onLoadMore() {
                        footerTextView.setText("正在加载...");
                        footerImageView.setVisibility(View.GONE);
                        footerProgressBar.setVisibility(View.VISIBLE);
                        // The page is raised before the check: with pageMaxNumber 2 and pageNumber
                        // 2 it becomes 3, fails 3 <= 2, and stays at 3.
                        pageNumber++;
                        if (pageNumber <= pageMaxNumber) {
                            loadCardList();
                        } else {
                            // No request is sent on this branch, so the footer spinner is stopped
                            // here because no callback will stop it.
                            superSwipeRefreshLayoutRL.setLoadMore(false);
                            Toast.makeText(getActivity(), "没有新的数据了。", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onPushEnable(boolean enable) {
                        footerTextView.setText(enable ? "松开加载" : "上拉加载");
                        footerImageView.setVisibility(View.VISIBLE);
                        footerProgressBar.setVisibility(View.GONE);
                        // The footer arrow uses the opposite rotation to the header: 0 when
                        // release will load, 180 otherwise.
                        footerImageView.setRotation(enable ? 0 : 180);
                    }

                    @Override
                    public void onPushDistance(int distance) {
                    }

                });
    }

    /**
     * Assigns the footer indicator fields that onLoadMore and onPushEnable update; it must run
     * before those listeners fire.
     */
    private View createFooterView() {
        View view = LayoutInflater.from(getActivity()).inflate(
                R.layout.footer_refresh, null);
        footerProgressBar = (ProgressBar) view.findViewById(R.id.footer_pb_view);
        footerImageView = (ImageView) view
                .findViewById(R.id.footer_image_view);
        footerTextView = (TextView) view.findViewById(R.id.footer_text_view);
        footerProgressBar.setVisibility(View.GONE);
        footerImageView.setVisibility(View.VISIBLE);
        footerImageView.setImageResource(R.drawable.default_ptr_flip);
        footerTextView.setText("上拉加载更多...");
        return view;
    }

    /**
     * Assigns progressBar, textView and imageView, which the pull listener changes as the drag
     * state moves.
     */
    private View createHeaderView() {
        View view = LayoutInflater.from(getActivity()).inflate(
                R.layout.head_refresh, null);
        progressBar = (ProgressBar) view.findViewById(R.id.pb_view);
        textView = (TextView) view.findViewById(R.id.text_view);
        textView.setText("下拉刷新");
        imageView = (ImageView) view.findViewById(R.id.image_view);
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageResource(R.drawable.default_ptr_flip);
        progressBar.setVisibility(View.GONE);
        return view;
    }

    /**
     * Requests one page of coupons, with "dateStatus" fixed to "Yes" and "start" set to the
     * current pageNumber; the callbacks run after the request completes, so pageNumber must
     * already be set by the caller.
     */
    private void loadCardList() {

        HuSaHttpParams httpParams = new HuSaHttpParams(getActivity());
        httpParams.put("dateStatus", "Yes");
        httpParams.put("start", pageNumber);
        HuSaHttp.getInstance().post("http://app.coupon-shop.example/app/coupon/mylist", httpParams, false, new HusaHttpCallBack(getActivity()) {
            @Override
            public void onSuccesHusa(JSONObject t) throws JSONException {
                super.onSuccesHusa(t);
                // Both indicators are cleared on any success, since this method serves refresh and
                // load-more alike.
                superSwipeRefreshLayoutRL.setLoadMore(false);
                superSwipeRefreshLayoutRL.setRefreshing(false);
                KJLoger.log(TAG, "============" + t);
                try {
                    JSONObject jsonObject = t.getJSONObject("data");
                    pageMaxNumber = jsonObject.getInt("pages");
                    totalSize = jsonObject.getInt("totalSize");
                    // When "list" is null the adapter and empty view keep their previous state,
                    // though the page count and total are still updated.
                    if(!jsonObject.isNull("list")) {
                        JSONArray datas = jsonObject.getJSONArray("list");
                        // pageNumber is passed along with the data so the adapter receives the
                        // page this list belongs to.
                        mCardListAdapter.setListData(datas, pageNumber);
                        // The empty view is driven by the adapter's total count after the update,
                        // not by the size of this page.
                        if(mCardListAdapter.getCount() > 0){
                            nothingLL.setVisibility(View.GONE);
                        }else{
                            nothingLL.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e) {
                    // Malformed JSON is only printed; the indicators were already stopped above,
                    // so the UI does not stay stuck.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                // Undoes the load-more increment so the same page is requested again: a failed
                // load of page 3 sets pageNumber back to 2, and the next push asks for 3 again;
                // page 1 is never lowered to 0.
                if (pageNumber > 1) {
                    pageNumber--;
                }
                superSwipeRefreshLayoutRL.setLoadMore(false);
                superSwipeRefreshLayoutRL.setRefreshing(false);
                KJLoger.log(TAG, "============" + strMsg);
            }
        });
    }

    /**
     * Attaches the adapter and click handlers, then sets up the swipe listeners.
     */
    private void initWidget() {
        cardLV.setAdapter(mCardListAdapter);
        cardLV.setOnItemClickListener(this);
        initSwipe();
        cardLV.setOnItemLongClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions equal to the adapter count or count + 1 open CardCoreActivity with request
        // code 102; every other position is treated as a coupon row.
        if (parent.getCount() + 1 == position) {
            Intent intent = new Intent(getActivity(), CardCoreActivity.class);
            startActivityForResult(intent, 102);

        } else {
            try {
                KJLoger.log(TAG, "==============" + parent.getCount() + "====" + position);
                if (parent.getCount() == position) {
                    Intent intent = new Intent(getActivity(), CardCoreActivity.class);
                    startActivityForResult(intent, 102);
                } else {
                    // Each coupon row's item is a JSONObject whose "number" field selects the
                    // detail page.
                    JSONObject entity = (JSONObject) parent.getItemAtPosition(position);
                    String url = "http://app.coupon-shop.example/app/coupon/mcpagedetail?number=%s";
                    KJLoger.log(TAG, "================" + entity.toString());
                    Intent intent = new Intent(getActivity(), RecommendWebActivity.class);
                    // The coupon number fills the %s in the detail URL, which RecommendWebActivity
                    // receives as the "url" extra.
                    intent.putExtra("url", String.format(url, entity.getString("number")));
                    startActivity(intent);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            JSONObject entity = (JSONObject) parent.getItemAtPosition(position);
            final String number = entity.getString("number");
            showDelDialog("您确定要删除吗？", number);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returning true consumes the long press, so the list does not also deliver a click for
        // the same touch.
        return true;
    }

    /**
     * The custom layout supplies its own cancel and confirm views, so the dialog's handle is kept
     * final so both listeners can dismiss it.
     */
    protected void showDelDialog(final String message, final String number) {
        View inflate = View.inflate(getActivity(), R.layout.dialog_note_message, null);
        TextView messageTV = (TextView) inflate.findViewById(R.id.tv_note_message);
        TextView canclTV = (TextView) inflate.findViewById(R.id.tv_note_message_cancl);
        TextView submitTV = (TextView) inflate.findViewById(R.id.tv_note_message_submit);
        messageTV.setText(message);
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setView(inflate);
        final AlertDialog delDialog = dialog.create();
        delDialog.show();

        canclTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delDialog.dismiss();
            }
        });
        submitTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete request is started before the dialog closes; its result arrives later
                // through deletCard's callback.
                deletCard(number);
                delDialog.dismiss();
            }
        });
    }

    /**
     * Posts the coupon number to the delete endpoint; only a response whose "code" equals "000000"
     * triggers a reload, while other codes and failures are only logged.
     */
    private void deletCard(String number) {
        HuSaHttpParams httpParams = new HuSaHttpParams(getActivity());
        httpParams.put("number", number);
        HuSaHttp.getInstance().post("http://app.coupon-shop.example/app/coupon/delete", httpParams, new HttpCallBack() {
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                KJLoger.log(TAG, "===========" + t);
                try {
                    JSONObject jsonObject = new JSONObject(t);
                    String code = jsonObject.getString("code");
                    if ("000000".equals(code)) {
                        // After a delete the list is reloaded from page 1 rather than patched in
                        // place.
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

    /**
     * Same reset-and-reload as the pull-to-refresh listener, for refreshes driven through
     * BaseActivity.
     */
    @Override
    public void onRefresh() {
        pageNumber = 1;
        loadCardList();
    }

    @Override
    public void onLoadMore() {
        // Unlike the push listener, this path does not check the page count before loading.
        pageNumber++;
        loadCardList();
    }

    @Override
    public boolean onPushEnable() {
        // True when there is nothing at all or pageNumber has already passed the last page, e.g.
        // pageNumber 3 with pageMaxNumber 2.
        return totalSize == 0 || pageNumber > pageMaxNumber ? true : false;
    }

    @Override
    public boolean isLoadMore() {
        // True while a further page exists: with pageNumber 2 and pageMaxNumber 3, 3 <= 3 gives
        // true; with pageNumber 3 it gives false.
        return pageNumber + 1 <= pageMaxNumber ? true : false;
    }
}
