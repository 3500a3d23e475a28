/*
 * Shows a paged list of asset messages (type M_15) fetched from the message newlist endpoint and
 * drawn by the inner adapter. initData loads the first page. Pulling down resets pageNumber to 1,
 * and pulling up advances it while it is below the server's page count; each change calls
 * loadMsgList. Its success callback stores the page count and passes the list to setData, which
 * replaces rows on page 1 and appends them otherwise. pageNumber is therefore shared state, read
 * both when the request is built and when the adapter takes the response.
 */
package com.dralaria.husa.activity.message;

import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.net.HusaHttpCallBack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

/**
 * 资产消息
 */
public class AssetMessageListActivity extends BaseActivity {

    @Override
    public void setRootView() {
        setContentView(R.layout.activity_asset_msg_list);
    }

    /**
     * Empty-state label, toggled only by setData: visible for a null list or an empty first page,
     * hidden when the page brings rows or earlier rows remain.
     */
    @BindView(id = R.id.tv_nothing)
    private TextView nothingTV;

    private static final String TAG = "com.dralaria.husa.activity.message.AssetMessageListActivity";
    /**
     * 消息列表
     */
    @BindView(id = R.id.lv_sys_msg_list)
    private PullToRefreshListView msgListLV;
    /**
     * Created in initWidget; the success callback of loadMsgList writes each page into it through
     * setData.
     */
    private MyAdapter mAdapter;
    /**
     * 页码
     */
    private int pageNumber = 1;
    /**
     * Page count taken from data.pages of the last successful response. Because it starts at 1, a
     * pull-up before any response, or when there is only one page, shows the no-more-data toast
     * instead of sending a request.
     */
    private int pageMaxNumber = 1;

    /**
     * pageNumber is still 1 here, so setData will replace rather than append when this response
     * arrives.
     */
    @Override
    public void initData() {
        super.initData();
        loadMsgList();
    }

    @Override
    public void initWidget() {
        super.initWidget();
        titleTV.setText(getString(R.string.str_asste_msg_list));
        rightTV.setVisibility(View.GONE);
        mAdapter = new MyAdapter();
        msgListLV.setAdapter(mAdapter);
        initPullToRefresh();
    }

    private void initPullToRefresh() {
        msgListLV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                //刷新数据
                String label = DateUtils.formatDateTime(AssetMessageListActivity.this,
                        System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                // The pull-down header shows when this refresh ran, with the date and time
                // abbreviated.
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Resetting to page 1 makes setData discard the current rows when the response
                // comes back.
                pageNumber = 1;
                loadMsgList();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Example: with pageMaxNumber 3, pulls from page 1 request pages 2 and then 3, and
                // a third pull lands in the else branch.
                if (pageNumber < pageMaxNumber) {
                    pageNumber++;
                    loadMsgList();
                } else {
                    // No request runs in this branch to end the refresh, so onRefreshComplete is
                    // posted here after 200 ms along with the toast.
                    refreshView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            msgListLV.onRefreshComplete();
                            Toast.makeText(AssetMessageListActivity.this, "没有新的数据了。", Toast.LENGTH_SHORT).show();
                        }
                    }, 200);
                }
            }
        });
    }

    private void loadMsgList() {
        HuSaHttpParams params = new HuSaHttpParams(this);
        params.put("messageType", "M_15");
        params.put("start", pageNumber);
        // Captured so the failure handler can tell whether pageNumber still refers to this
        // request; a pull-down that reset it to 1 in the meantime is left alone.
        final int requestedPage = pageNumber;

        http.post("https://app.example/app/message/newlist", params, false, new HusaHttpCallBack() {
            @Override
            public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
                super.onSuccesHusa(jsonObject);
                // Ends the refresh indicator before parsing, so it stops even if the getters below
                // throw.
                msgListLV.onRefreshComplete();
                JSONObject data = jsonObject.getJSONObject("data");
                // getInt and getJSONArray throw JSONException when data lacks pages or list; the
                // rest of this method is then skipped and the adapter keeps its rows.
                pageMaxNumber = data.getInt("pages");
                JSONArray list = data.getJSONArray("list");
                // setData chooses between replace and append from the pageNumber field as it
                // stands now.
                mAdapter.setData(list);
                KJLoger.log(TAG, "============" + jsonObject);
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                // Rolls back the page this request advanced to. For example, a failed page 3 sets
                // pageNumber to 2, so the next pull-up asks for 3 again. Page 1 is never lowered.
                if (pageNumber == requestedPage && requestedPage > 1) {
                    pageNumber = requestedPage - 1;
                }
                msgListLV.onRefreshComplete();
            }
        });
    }

    /**
     * Keeps every loaded message in one JSONArray that grows page by page; getView reads rows back
     * by position.
     */
    private class MyAdapter extends BaseAdapter {
        private JSONArray dataList = new JSONArray();
        @Override
        public int getCount() {
            return dataList.length();
        }

        @Override
        public Object getItem(int position) {
            // Stays null when position is out of range, because the JSONException from get is
            // caught.
            Object jsonObject = null;
            try {
                jsonObject = dataList.get(position);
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
            /*
              * NO1：减少findViewById(id)的调用次数
              * 实现思路：它的核心就是减少findViewById的次数，实际上可以把已经找
             * 过的view控件作为一个对象存起来，然后为当前的view设置一个标签，第一
             * 次调用就找到所有的view控件并存起来，第二次不用再调用，直接使用上次
             * 的引用就可以了，节省了不必要的多次调用findViewById带来的资源消耗
             */
            // 声明一个View控件的引用
            ViewHolder holder = null;
            // 当convertView为空时，将Adapter的布局文件转换为一个View控件
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(AssetMessageListActivity.this, R.layout.item_asset_msg_list, null);
                holder.iconIV = (ImageView) convertView.findViewById(R.id.iv_asset_msg_icon);
                holder.timeTV = (TextView) convertView.findViewById(R.id.tv_asset_msg_time);
                holder.moneyTV = (TextView) convertView.findViewById(R.id.tv_asset_msg_money);
                holder.opreationTV = (TextView) convertView.findViewById(R.id.tv_asset_msg_operation);
                // 把创建出来的View控件的引用保存在其标签中以便下次使用不必重新创建
                convertView.setTag(holder);
            } else {
                // 将上次保存的View控件的引用取出来，避免重新创建
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                JSONObject object = dataList.getJSONObject(position);
                // The value 1 marks that no asset icon was chosen and becomes a null drawable
                // below. If a message has neither record object, every text stays empty.
                int iconId = 1;
                String recordDate = "";
                String type = "";
                String operation = "";
                String money = "";
                String moneyT = "";
                // A non-null RMB record is used before an HSB record. Both branches read the same
                // keys, apart from the type and amount names.
                if (!object.isNull("memberRmbRecordInfo")){
                     iconId = R.mipmap.ic_asset_msg_rmb;
                    JSONObject memberRmbRecordInfo = object.getJSONObject("memberRmbRecordInfo");
                     recordDate = memberRmbRecordInfo.getString("recordDate");
                     type = memberRmbRecordInfo.getString("rmbType");
                     operation = memberRmbRecordInfo.getString("operation");
                     money = memberRmbRecordInfo.getString("rmb");
                    moneyT = "人民币";
                }else if (!object.isNull("memberHsbRecordInfo")){
                    iconId = R.mipmap.ic_asset_msg_hsb;
                    JSONObject memberRmbRecordInfo = object.getJSONObject("memberHsbRecordInfo");
                    recordDate = memberRmbRecordInfo.getString("recordDate");
                    type = memberRmbRecordInfo.getString("hsbType");
                    operation = memberRmbRecordInfo.getString("operation");
                    money = memberRmbRecordInfo.getString("hsb");
                    moneyT = "呼撒币";
                }
                holder.timeTV.setText(recordDate);
                // Only the exact type 支出 yields 消费; any other type, for example 收入, gives 获取, as
                // in (通过X获取).
                holder.opreationTV.setText(String.format("(通过%s%s)", operation,type.equals("支出")?"消费":"获取"));
                // Example: type 支出, amount 10 and an RMB record give 支出10人民币.
                holder.moneyTV.setText(String.format("%s%s%s", type,money,moneyT));
                //设置资产类型图标
                holder.iconIV.setImageDrawable(iconId == 1 ? null : ContextCompat.getDrawable(AssetMessageListActivity.this, iconId));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // 返回当前已经设置好了的Layout局部布界面
            return convertView;
        }

        /**
         * 设置数据，第一页时清空原有数据
         *
         * @param list
         */
        public void setData(JSONArray list) {
            try {
                // A null list clears nothing and only shows the empty label; notifyDataSetChanged
                // still runs.
                if (list != null) {
                    // The empty view shows when page 1 is empty; an empty later page keeps the
                    // rows already shown.
                    if (list.length() > 0 || (pageNumber > 1 && dataList.length() > 0)) {
                        nothingTV.setVisibility(View.GONE);
                    } else {
                        nothingTV.setVisibility(View.VISIBLE);
                    }
                    if (pageNumber == 1)
                        dataList = new JSONArray();
                    for (int i = 0; i < list.length(); i++) {
                        // Putting at index length() appends. If an element is not an object,
                        // getJSONObject throws: rows added before it stay, and
                        // notifyDataSetChanged is skipped.
                        dataList.put(dataList.length(), list.getJSONObject(i));
                    }
                } else {
                    nothingTV.setVisibility(View.VISIBLE);
                }
                notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Stored in each row's tag by getView so recycled rows reuse these four views.
         */
        private class ViewHolder {
            private ImageView iconIV;
            private TextView timeTV, opreationTV,moneyTV;
        }
    }
}
