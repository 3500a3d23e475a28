/*
 * Shows a paged list of community reply messages (type M_1110) and opens the replied thread when a
 * row is tapped. Pulling down resets pageNumber to 1, and pulling up advances it while it is below
 * the server's page count. Each change calls loadMsgList, whose success callback hands the list to
 * setData to replace rows (page 1) or append them. Each row is a JSONObject holding messageInfo,
 * replyInfo, threadInfo, memberInfo and topicInfoDTO. getView renders these, and onItemClick reads
 * the id in threadInfo to start TzDetailActivity.
 */
package com.dralaria.husa.activity.message;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.activity.hsk.TzDetailActivity;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.net.HusaHttpCallBack;
import com.dralaria.husa.utils.HuSaUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

/**
 * 社区消息
 */
public class BBSMessageListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    @Override
    public void setRootView() {
        setContentView(R.layout.activity_sys_msg_list);
    }

    /**
     * Empty-state label, toggled only by setData: visible for a null list or an empty first page,
     * hidden when the page brings rows or earlier rows remain.
     */
    @BindView(id = R.id.tv_nothing)
    private TextView nothingTV;

    private static final String TAG = "com.dralaria.husa.activity.message.BBSMessageListActivity";
    /**
     * 消息列表
     */
    @BindView(id = R.id.lv_sys_msg_list)
    private PullToRefreshListView msgListLV;
    /**
     * Created in initWidget; every successful response reaches it through setData.
     */
    private MyAdapter mAdapter;
    /**
     * 页码
     */
    private int pageNumber = 1;
    /**
     * Page count from data.pages of the last successful response. Starting at 1 means a pull-up
     * before any response gets the no-more-data toast.
     */
    private int pageMaxNumber = 1;

    @Override
    public void initData() {
        super.initData();
        // pageNumber is 1 here, so this first response replaces the empty row list.
        loadMsgList();
    }

    @Override
    public void initWidget() {
        super.initWidget();
        titleTV.setText(getString(R.string.str_bbs_msg_list));
        rightTV.setVisibility(View.GONE);
        mAdapter = new MyAdapter();
        msgListLV.setAdapter(mAdapter);
        initPullToRefresh();
        // A tapped row opens its thread through onItemClick below.
        msgListLV.setOnItemClickListener(this);
    }

    private void initPullToRefresh() {
        msgListLV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                //刷新数据
                String label = DateUtils.formatDateTime(BBSMessageListActivity.this,
                        System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                // The pull-down header shows when this refresh ran, with the date and time
                // abbreviated.
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Page 1 tells setData to drop the current rows when the response arrives.
                pageNumber = 1;
                loadMsgList();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Example: with pageMaxNumber 2, the first pull-up requests page 2 and the next
                // one falls to the else branch.
                if (pageNumber < pageMaxNumber) {
                    pageNumber++;
                    loadMsgList();
                } else {
                    // No request runs here to end the refresh, so onRefreshComplete is posted
                    // after 200 ms together with the toast.
                    refreshView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            msgListLV.onRefreshComplete();
                            Toast.makeText(BBSMessageListActivity.this, "没有新的数据了。", Toast.LENGTH_SHORT).show();
                        }
                    }, 200);
                }
            }
        });
    }

    private void loadMsgList() {
        HuSaHttpParams params = new HuSaHttpParams(this);
        params.put("messageType", "M_1110");
        params.put("start", pageNumber);

        http.post("https://app.example/app/message/newlist", params, false, new HusaHttpCallBack() {
            @Override
            public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
                super.onSuccesHusa(jsonObject);
                // Stops the refresh indicator before parsing, so it ends even when data, pages or
                // list is missing and a getter throws.
                msgListLV.onRefreshComplete();
                JSONObject data = jsonObject.getJSONObject("data");
                // Stored before setData runs, so the next pull-up compares against this response's
                // page count.
                pageMaxNumber = data.getInt("pages");
                JSONArray list = data.getJSONArray("list");
                mAdapter.setData(list);
                KJLoger.log(TAG, "============" + jsonObject);
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                // Any failure while past page 1 steps back one page. For example, a failed page 3
                // leaves pageNumber at 2, so the next pull-up retries 3. A failure arriving after
                // a pull-down reset leaves pageNumber at 1.
                if (pageNumber > 1) {
                    pageNumber--;
                }
                msgListLV.onRefreshComplete();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            JSONObject messageInfo;
            // Looks the row up through the AdapterView instead of mAdapter, so position is
            // resolved the same way the list resolved the click; the result is the JSONObject from
            // MyAdapter.getItem.
            JSONObject object = (JSONObject) parent.getItemAtPosition(position);
            //判断帖子是否已经被删除
            if (!object.isNull("threadInfo")) {
                // A null threadInfo is how a row marks a deleted thread; getView shows the same
                // text in that case.
                messageInfo = object.getJSONObject("threadInfo");
                Intent intent = new Intent(this, TzDetailActivity.class);
                // TzDetailActivity receives the thread id as a string extra named id.
                intent.putExtra("id", messageInfo.getString("id"));
                startActivity(intent);
            } else {
                showToast("帖子已被删除！");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private class MyAdapter extends BaseAdapter {
        /**
         * Every loaded page, concatenated in arrival order; setData replaces it for page 1 and
         * appends to it otherwise.
         */
        private JSONArray dataList = new JSONArray();

        @Override
        public int getCount() {
            return dataList.length();
        }

        @Override
        public Object getItem(int position) {
            // Stays null for an out-of-range position, because the JSONException is caught.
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
                convertView = View.inflate(BBSMessageListActivity.this, R.layout.item_bbs_msg_list, null);
                holder.userPhotoIV = (SimpleDraweeView) convertView.findViewById(R.id.iv_bbs_msg_photo);
                holder.nicknameTV = (TextView) convertView.findViewById(R.id.tv_bbs_msg_nickname);
                holder.timeTV = (TextView) convertView.findViewById(R.id.tv_bbs_msg_time);
                holder.replyContentTV = (TextView) convertView.findViewById(R.id.tv_bbs_msg_reply_content);
                holder.threadContentTV = (TextView) convertView.findViewById(R.id.tv_bbs_msg_thread_content);
                holder.topicNameTV = (TextView) convertView.findViewById(R.id.tv_bbs_msg_topic_name);
                holder.replyTV = (TextView) convertView.findViewById(R.id.tv_bbs_msg_reply);
                // 把创建出来的View控件的引用保存在其标签中以便下次使用不必重新创建
                convertView.setTag(holder);
            } else {
                // 将上次保存的View控件的引用取出来，避免重新创建
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                // threadInfo may be null for a deleted thread. The other four nested objects are
                // required; getJSONObject throws when one is absent or null, and then none of the
                // fields below is set.
                JSONObject object = dataList.getJSONObject(position);
                JSONObject messageInfo = object.getJSONObject("messageInfo");
                JSONObject replyInfo = object.getJSONObject("replyInfo");
                JSONObject threadInfo = object.optJSONObject("threadInfo");
                JSONObject memberInfo = object.getJSONObject("memberInfo");//评论人信息
                JSONObject topicInfoDTO = object.getJSONObject("topicInfoDTO");//话题

                // A recycled row may still carry the previous user's image request, so the
                // controller is cleared before the placeholder background is set.
                if (memberInfo.isNull("icon")) {
                    holder.userPhotoIV.setController(null);
                    holder.userPhotoIV.setBackground(ContextCompat.getDrawable(BBSMessageListActivity.this, R.mipmap.ic_home_login_photo));
                } else {
                    // A non-null icon value is handed to the Fresco helper in HuSaUtils to load
                    // into the same view.
                    HuSaUtils.getInstance(BBSMessageListActivity.this).useFrescoLoadImage2View(holder.userPhotoIV, memberInfo.getString("icon"));
                }
                holder.nicknameTV.setText(memberInfo.getString("nickName"));
                holder.timeTV.setText(messageInfo.getString("sendDate"));
                holder.replyContentTV.setText(replyInfo.getString("content"));
                // Example: a deleted thread shows 原帖内容：帖子已被删除！; otherwise the thread's name
                // follows the prefix.
                holder.threadContentTV.setText(String.format("原帖内容：%s", threadInfo == null ? "帖子已被删除！" : threadInfo.getString("name")));
                // getString throws when topicInfoDTO has no name, and the texts set above stay
                // while this one keeps its recycled value.
                holder.topicNameTV.setText(String.format("话题：%s", topicInfoDTO.getString("name")));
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
         * Kept in the row's tag by getView so a recycled row reuses its seven views without new
         * lookups.
         */
        private class ViewHolder {
            private SimpleDraweeView userPhotoIV;
            private TextView nicknameTV, timeTV, replyContentTV, threadContentTV, topicNameTV, replyTV;
        }
    }
}
