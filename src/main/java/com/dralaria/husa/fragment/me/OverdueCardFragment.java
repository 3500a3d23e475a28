/*
 * Shows the user's overdue coupons as a paged list, fetching one page at a time and feeding each
 * page to a CardListAdapter. The fields pageNumber, pageMaxNumber and totalSize are shared by the
 * pull-to-refresh and load-more listeners, the network callbacks and the OnRefreshListener
 * methods. Refresh resets pageNumber to 1, load-more increments it, and a failed load steps it
 * back. Tapping a row opens its detail page in a web activity. A long press asks for confirmation,
 * then posts a delete and reloads from page 1.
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

public class OverdueCardFragment extends BaseHusaFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, BaseActivity.OnRefreshListener {
    private static final String TAG = OverdueCardFragment.class.getName();

    /**
     * Hidden when the latest loaded page has entries and shown when it is empty; left as it was
     * when the response carries no list.
     */
    @BindView(id = R.id.ll_card) private LinearLayout nothingLL;
    @BindView(id = R.id.lv_my_card_content) private ListView cardLV;

    /**
     * Created in initData before loadCardList runs and before initWidget attaches it to cardLV, so
     * the success callback never sees it null.
     */
    private CardListAdapter mCardListAdapter;

    /**
     * One-based page last requested; sent to the server as "start".
     */
    private int pageNumber = 1;//加载页面的page
    /**
     * Page count reported by the server as "pages"; starting at 1 makes isLoadMore return false (1
     * + 1 <= 1 fails) before any response arrives.
     */
    private int pageMaxNumber = 1;
    /**
     * Taken from the server's "totalSize"; while it is still 0, onPushEnable returns true.
     */
    private int totalSize = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_no_use_card, container, false);
        // The views are looked up explicitly here, so they are set before onActivityCreated uses
        // them.
        nothingLL = (LinearLayout) view.findViewById(R.id.ll_card);
        cardLV = (ListView) view.findViewById(R.id.lv_my_card_content);
        // Hands the root view to the base class with this fragment as its refresh listener; the
        // no-argument initSwipe below is a separate overload.
        initSwipe(view, this);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initData must run first, because initWidget passes mCardListAdapter to setAdapter.
        initData();
        initWidget();
    }

    /**
     * 初始化数据
     */
    private void initData() {
        mCardListAdapter = new CardListAdapter(getActivity(), 2);
        loadCardList();
    }

    /**
     * Installs the header and footer views and the pull and push listeners on the inherited
     * refresh layout; it is called from initWidget, after onCreateView has run.
     */
    private void initSwipe() {
        superSwipeRefreshLayoutRL.setHeaderView(createHeaderView());
        superSwipeRefreshLayoutRL.setFooterView(createFooterView());
        superSwipeRefreshLayoutRL.setTargetScrollWithLayout(true);
        superSwipeRefreshLayoutRL.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {
            @Override
            public void onRefresh() {
                textView.setText("正在刷新");
                imageView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                // Refresh always restarts from page 1, so the adapter next receives page 1.
                pageNumber = 1;
                loadCardList();
            }

            @Override
            public void onPullDistance(int distance) {
                // 滑动距离回调
            }

            @Override
            public void onPullEnable(boolean enable) {
                textView.setText(enable ? "松开刷新" : "下拉刷新");
                imageView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                // The arrow is flipped 180 degrees while releasing would trigger a refresh, and
                // upright otherwise.
                imageView.setRotation(enable ? 180 : 0);
            }
        });

        superSwipeRefreshLayoutRL.setOnPushLoadMoreListener(new SuperSwipeRefreshLayout.OnPushLoadMoreListener() {
            @Override
            public void onLoadMore() {
                footerTextView.setText("正在加载...");
                footerImageView.setVisibility(View.GONE);
                footerProgressBar.setVisibility(View.VISIBLE);
                // The page is bumped before the check. With pageMaxNumber 3 and pageNumber 3, it
                // becomes 4, so no request is made and the toast shows. pageNumber stays at 4,
                // which keeps onPushEnable true until a refresh resets it.
                pageNumber++;
                if (pageNumber <= pageMaxNumber) {
                    loadCardList();
                } else {
                    superSwipeRefreshLayoutRL.setLoadMore(false);
                    Toast.makeText(getActivity(), "没有新的数据了。", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onPushEnable(boolean enable) {
                footerTextView.setText(enable ? "松开加载" : "上拉加载");
                footerImageView.setVisibility(View.VISIBLE);
                footerProgressBar.setVisibility(View.GONE);
                // The footer arrow turns the opposite way from the header: 0 when releasing would
                // load, 180 otherwise.
                footerImageView.setRotation(enable ? 0 : 180);
            }

            @Override
            public void onPushDistance(int distance) {

            }
        });
    }

    /**
     * 创建FooterView
     *
     * @return
     */
    private View createFooterView() {
        // Inflated without a parent; the refresh layout places the view when setFooterView
        // receives it.
        View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_refresh,
                null);
        // Stores the footer views in inherited fields, so the load-more listener can switch
        // between the arrow and the progress bar.
        footerProgressBar = (ProgressBar) footerView.findViewById(R.id.footer_pb_view);
        footerImageView = (ImageView) footerView.findViewById(R.id.footer_image_view);
        footerTextView = (TextView) footerView.findViewById(R.id.footer_text_view);
        footerProgressBar.setVisibility(View.GONE);
        footerImageView.setVisibility(View.VISIBLE);
        footerImageView.setImageResource(R.drawable.default_ptr_flip);
        footerTextView.setText("上拉加载更多...");
        return footerView;
    }

    /**
     * 创建HeaderView
     *
     * @return
     */
    private View createHeaderView() {
        View headView = LayoutInflater.from(getActivity()).inflate(R.layout.head_refresh, null);
        // Stores the header views in inherited fields that the pull listener updates on every
        // state change.
        progressBar = (ProgressBar) headView.findViewById(R.id.pb_view);
        textView = (TextView) headView.findViewById(R.id.text_view);
        textView.setText("下拉刷新");
        imageView = (ImageView) headView.findViewById(R.id.image_view);
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageResource(R.drawable.default_ptr_flip);
        progressBar.setVisibility(View.GONE);
        return headView;
    }

    /**
     * 加载已过期的卡券列表
     */
    private void loadCardList() {
        HuSaHttpParams params = new HuSaHttpParams(getActivity());
        // Asks only for overdue coupons; "start" carries the one-based page number.
        params.put("dateStatus", "Overdue");
        params.put("start", pageNumber);
        HuSaHttp.getInstance().post("http://app.coupons.example/app/coupon/mylist"
                , params, false, new HusaHttpCallBack(getActivity()) {
            @Override
            public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
                super.onSuccesHusa(jsonObject);
                // The refresh and load-more indicators are stopped before parsing, so they stop
                // even when the JSON below throws.
                superSwipeRefreshLayoutRL.setLoadMore(false);
                superSwipeRefreshLayoutRL.setRefreshing(false);
                KJLoger.log(TAG, "============" + jsonObject);
                try {
                    JSONObject jb = jsonObject.getJSONObject("data");
                    // If "pages" or "totalSize" is missing, getInt throws and the catch skips the
                    // list update for this response.
                    pageMaxNumber = jb.getInt("pages");
                    totalSize = jb.getInt("totalSize");
                    // isNull is true for a missing key as well as a JSON null; in both cases the
                    // adapter and the empty view keep their previous state.
                    if (!jb.isNull("list")) {
                        JSONArray ja = jb.getJSONArray("list");
                        // The page number travels with the data, so the adapter can tell a first
                        // page from a later one.
                        mCardListAdapter.setListData(ja, pageNumber);
                        // Only this page's size decides the empty view. For example, a page 2 that
                        // returns 0 items makes nothingLL visible.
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
                // Rolls back the page a load-more advanced. If page 3 fails, pageNumber returns to
                // 2 and the next load-more asks for page 3 again. A failed page 1 leaves it at 1.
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
        // Runs after setAdapter and after onCreateView, so the inherited refresh layout and header
        // and footer fields are ready for the listeners.
        initSwipe();
        cardLV.setOnItemLongClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions equal to getCount() + 1 or getCount() open CardCoreActivity for a result. Any
        // other position is treated as a JSONObject row and opens its detail page.
        if (parent.getCount() + 1 == position) {
            Intent intActivity = new Intent(getActivity(), CardCoreActivity.class);
            startActivityForResult(intActivity, 102);
        } else {
            try {
                KJLoger.log(TAG, "==============" + parent.getCount() + "====" + position);
                if (parent.getCount() == position) {
                    Intent intActivity = new Intent(getActivity(), CardCoreActivity.class);
                    startActivityForResult(intActivity, 102);
                } else {
                    JSONObject jb = (JSONObject) parent.getItemAtPosition(position);
                    String url = "http://app.coupons.example/app/coupon/mcpagedetail?number=%s";
                    KJLoger.log(TAG, "================" + jb.toString());
                    Intent it = new Intent(getActivity(), RecommendWebActivity.class);
                    // The row's "number" replaces %s in the detail URL.
                    it.putExtra("url", String.format(url, jb.getString("number")));
                    startActivity(it);
                }
            } catch (JSONException e) {
                // A row without "number" ends here; the stack trace is printed and no screen
                // opens.
                e.printStackTrace();
            }
        }
    }

    // 长按删除
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            JSONObject jb = (JSONObject) parent.getItemAtPosition(position);
            String number = jb.getString("number");
            // The coupon number is captured for the dialog's confirm button, which passes it on to
            // deletCard.
            showDelDialog("您确定要删除吗？", number);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returning true consumes the long press, so onItemClick does not also fire for the same
        // touch.
        return true;
    }

    /**
     * 删除卡片弹出框
     */
    protected void showDelDialog(String message, final String number) {
        // A custom layout supplies the message and both buttons; the dialog's own buttons are not
        // used.
        final View v = View.inflate(getActivity(), R.layout.dialog_note_message, null);
        final TextView messageTV = (TextView) v.findViewById(R.id.tv_note_message);
        final TextView canclTV = (TextView) v.findViewById(R.id.tv_note_message_cancl);
        final TextView submitTV = (TextView) v.findViewById(R.id.tv_note_message_submit);
        messageTV.setText(message);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(v);
        // The final reference lets both click listeners dismiss the same dialog.
        final AlertDialog delDialog = builder.create();
        delDialog.show();
        canclTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delDialog.dismiss();
            }
        });
        submitTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The delete request is only started here; its result arrives later in deletCard's
                // callback, after the dialog is gone.
                deletCard(number);
                delDialog.dismiss();
            }
        });
    }

    /**
     * 删除卡片
     *
     * @param number
     */
    private void deletCard(String number) {

        HuSaHttpParams params = new HuSaHttpParams(getActivity());
        params.put("number", number);

        // Uses a plain HttpCallBack that receives the raw response string, which is parsed by hand
        // below.
        HuSaHttp.getInstance().post("http://app.coupons.example/app/coupon/delete"
                , params, new HttpCallBack() {
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                KJLoger.log(TAG, "===========" + t);
                try {
                    JSONObject jsonObject = new JSONObject(t);
                    String code = jsonObject.getString("code");
                    // Only code "000000" reloads the list from page 1; any other code, or JSON
                    // that fails to parse, is just logged and the row stays on screen.
                    if ("000000".equals(code)) {
                        pageNumber = 1;
                        loadCardList();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                // pageNumber is not touched on failure, since a delete requests no page.
                super.onFailure(errorNo, strMsg);
                KJLoger.log(TAG, "===========" + strMsg);
            }
        });
    }


    @Override
    public void onRefresh() {
        // Same reset-to-first-page path as the pull listener, used when the base class drives the
        // refresh.
        pageNumber = 1;
        loadCardList();
    }

    @Override
    public void onLoadMore() {
        // No bounds check here, unlike the push listener; the page is sent as requested, and a
        // failure steps it back.
        pageNumber++;
        loadCardList();
    }

    @Override
    public boolean onPushEnable() {
        // True when nothing has loaded yet or the page is past the last one. For example,
        // pageMaxNumber 3 and pageNumber 4 gives true, while pageNumber 2 with totalSize 25 gives
        // false.
        return totalSize == 0 || pageNumber > pageMaxNumber;
    }

    @Override
    public boolean isLoadMore() {
        // True only while a following page exists. For example, pageNumber 2 of 3 gives true, and
        // pageNumber 3 of 3 gives false.
        return pageNumber + 1 <= pageMaxNumber ? true : false;
    }

}
