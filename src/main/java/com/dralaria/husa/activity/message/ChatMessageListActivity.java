/*
 * Shows a paged list of private-message conversations and opens a chat when a row is tapped.
 * loadChatData posts the current pageNumber; on success it stores the page count and total, then
 * passes the list to the adapter. The adapter replaces its rows on page 1 and appends on later
 * pages. Pull-to-refresh resets pageNumber to 1, and load-more increments it before the request;
 * on failure a later page is rolled back so the next attempt asks for the same page again. Both
 * callbacks stop the swipe layout's refresh and load-more indicators.
 */
package com.dralaria.husa.activity.message;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.activity.me.ChatActivity;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.net.HusaHttpCallBack;
import com.dralaria.husa.utils.HuSaUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

/**
 * 私信列表界面
 */
public class ChatMessageListActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        BaseActivity.OnRefreshListener {
    private String TAG = ChatMessageListActivity.class.getName();
    @BindView(id = R.id.lv_chat_message_list)
    private ListView chatMessageLV;
    private MyAdapter myAdapter;
    @BindView(id = R.id.tv_nothing)
    private TextView nothingTV;
    /**
     * Starts at 1; the adapter's setData reads it to decide whether to replace or append rows.
     */
    private int pageNumber = 1;//当前页
    /**
     * Set from the server's "pages" value on each successful load.
     */
    private int pageMaxNumber = 1;//最大页
    private int totalSize = 0;//总数

    @Override
    public void setRootView() {
        setContentView(R.layout.activity_chat_message_list);
    }

    @Override
    public void showLoadingPW() {
        mLoadingPW.showAtLocation(chatMessageLV, Gravity.CENTER, 0, 0);
    }

    @Override
    public void dismissLoadingPW() {
        mLoadingPW.dismiss();
    }

    @Override
    public void initData() {
        super.initData();
        loadChatData();
    }

    /**
     * 获取数据
     */
    private void loadChatData() {
        HuSaHttpParams params = new HuSaHttpParams(this);
        params.put("messageType", "M_17");
        params.put("start", pageNumber);
        http.post("http://app.shop.example/app/message/v2/m17list", params, false, new HusaHttpCallBack(this) {
            @Override
            public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
                super.onSuccesHusa(jsonObject);
                superSwipeRefreshLayoutRL.setLoadMore(false);
                superSwipeRefreshLayoutRL.setRefreshing(false);
                JSONObject data = jsonObject.getJSONObject("data");

                pageMaxNumber = data.getInt("pages");
                totalSize = data.getInt("totalSize");
                JSONArray list = data.getJSONArray("list");
                // Runs after pageNumber has been updated by onRefresh or onLoadMore, so the
                // adapter sees the page that this response belongs to.
                myAdapter.setData(list);
                KJLoger.log(TAG, "============" + jsonObject);
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                // Undoes the increment from onLoadMore; page 1 stays at 1.
                if (pageNumber > 1) pageNumber--;
                superSwipeRefreshLayoutRL.setLoadMore(false);
                superSwipeRefreshLayoutRL.setRefreshing(false);
                KJLoger.log(TAG, "=========" + strMsg);
            }
        });
    }

    @Override
    public void initWidget() {
        super.initWidget();
        myAdapter = new MyAdapter();
        chatMessageLV.setAdapter(myAdapter);
        titleTV.setText("私信列表");
        rightTV.setVisibility(View.GONE);
        initSwipe(this);
        chatMessageLV.setOnItemClickListener(this);
    }

    /**
     * Reads the tapped row's memberInfo and passes its "id" and "nickName" to ChatActivity; if
     * either is missing, the error is printed and no screen opens.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        JSONObject myMessageItem;
        try {
            myMessageItem = (JSONObject) parent.getItemAtPosition(position);
            JSONObject memberInfo = myMessageItem.getJSONObject("memberInfo");
            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtra("id", memberInfo.getString("id"));
            intent.putExtra("name", memberInfo.getString("nickName"));
            startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        pageNumber = 1;
        loadChatData();
    }

    @Override
    public void onLoadMore() {
        pageNumber++;
        loadChatData();
    }

    @Override
    public boolean onPushEnable() {
        // True when there are no items at all or the page number has passed the last page. For
        // example, with 25 items over 3 pages and page 2 loaded, it returns false.
        return !(totalSize != 0 && pageNumber <= pageMaxNumber);
    }

    @Override
    public boolean isLoadMore() {
        // True while a next page exists: with 3 pages it is true on page 2 and false on page 3.
        return pageNumber + 1 <= pageMaxNumber;
    }

    /**
     * 适配器
     */
    private class MyAdapter extends BaseAdapter {
        /**
         * Holds every loaded row in page order; it is replaced, not cleared, on page 1.
         */
        private JSONArray dataList = new JSONArray();

        @Override
        public int getCount() {
            return dataList.length();
        }

        @Override
        public Object getItem(int position) {
            // Returns null if the position is not a JSON object in the list.
            JSONObject jsonObject = null;
            try {
                jsonObject = dataList.getJSONObject(position);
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
            ViewHolder holder;
            // Views are reused through the holder kept in the tag, so every field is set again on
            // each call.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(ChatMessageListActivity.this,
                        R.layout.item_chat_message_list, null);
                holder.messageTV = (TextView) convertView.findViewById(R.id.tv_chat_message_list_message);
                holder.photoIV = (SimpleDraweeView) convertView.findViewById(R.id.iv_chat_message_list_user_photo);
                holder.timeTV = (TextView) convertView.findViewById(R.id.tv_chat_message_list_time);
                holder.titleTV = (TextView) convertView.findViewById(R.id.tv_chat_message_list_title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            JSONObject data;
            JSONObject memberInfo;
            JSONObject messageInfo;
            try {
                data = dataList.getJSONObject(position);
                memberInfo = data.getJSONObject("memberInfo");
                messageInfo = data.getJSONObject("messageInfo");
                holder.titleTV.setText(memberInfo.getString("nickName"));
                holder.timeTV.setText(messageInfo.getString("sendDate"));
                HuSaUtils.getInstance(ChatMessageListActivity.this).useFrescoLoadImage2View(holder.photoIV,
                        memberInfo.getString("icon"));
                holder.messageTV.setText(messageInfo.getString("memo"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }

        public void setData(JSONArray list) {
            try {
                if (list != null) {
                    // The empty-list label stays hidden when a later page comes back empty but
                    // rows are already shown. For example, page 2 returns 0 items on top of 10
                    // rows, so the label stays hidden. It shows only when page 1 is empty or the
                    // list is null.
                    if (list.length() > 0 || (pageNumber > 1 && dataList.length() > 0)) {
                        nothingTV.setVisibility(View.GONE);
                    } else {
                        nothingTV.setVisibility(View.VISIBLE);
                    }
                    if (pageNumber == 1) dataList = new JSONArray();
                    for (int i = 0; i < list.length(); i++) {
                        // Appends at the current end, keeping rows from earlier pages ahead of the
                        // new ones.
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

        private class ViewHolder {
            private TextView titleTV;
            private SimpleDraweeView photoIV;
            private TextView timeTV, messageTV;
        }
    }
}
