/*
 * Shows the user's personal messages as a paged list and opens a chat or a thread when a row is
 * tapped. loadPersonalMsg posts the current pageNumber. Its reply updates the host's unread count,
 * pageMaxNumber and totalSize, and hands the rows to MyAdapter, which replaces its array on page 1
 * and appends on later pages. Swipe refresh, a posted MessageCountDataUpBean and every return from
 * an opened screen reset pageNumber to 1 and reload. Load-more raises pageNumber first, and the
 * failure path steps it back. onPushEnable and isLoadMore read the same counters to tell the swipe
 * layout whether more pages remain.
 */
package com.dralaria.husa.fragment.message;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.activity.hsk.TzDetailActivity;
import com.dralaria.husa.activity.me.ChatActivity;
import com.dralaria.husa.activity.message.MessageCoreListActivity;
import com.dralaria.husa.bean.MessageCountDataUpBean;
import com.dralaria.husa.fragment.BaseHusaFragment;
import com.dralaria.husa.net.HuSaHttp;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.net.HusaHttpCallBack;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.utils.KJLoger;

public class PersonalMessageFragment extends BaseHusaFragment implements AdapterView.OnItemClickListener, BaseActivity.OnRefreshListener {

    /**
     * Page the next request asks for, starting at 1. onLoadMore raises it before loading, and a
     * failed load-more lowers it again.
     */
    private int pageNumber = 1;
    /**
     * Page count from the last reply's "pages". It stays 1 until a reply arrives, so isLoadMore is
     * false before the first load.
     */
    private int pageMaxNumber = 1;
    private ListView personalLV;
    private MyAdapter myAdapter;

    private String TAG = "com.dralaria.husa.fragment.message.PersonalMessageFragment";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_personal_message_list, container, false);
        personalLV = (ListView) view.findViewById(R.id.lv_personal_message_list);
        // Passes this fragment to the base fragment's swipe setup as its refresh listener, which
        // is how onRefresh and onLoadMore below get called.
        initSwipe(view, this);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // EventBus.register throws when the subscriber is already registered, so this check lets
        // onActivityCreated run again without failing. onDestroy unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // initData must run first, because initWidget attaches myAdapter to the list and starts
        // the first load, whose reply writes into that adapter.
        initData();
        initWidget();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Any posted MessageCountDataUpBean drops the loaded pages and reloads from page 1, so the
     * rows and the unread count follow changes made elsewhere.
     */
    @Subscribe
    public void onEventMainThread(MessageCountDataUpBean event) {
        pageNumber = 1;
        loadPersonalMsg();
    }

    protected void initData() {
        myAdapter = new MyAdapter();
    }

    /**
     * Total row count from the last reply. While it is 0, onPushEnable returns true.
     */
    private int totalSize = 0;

    /**
     * pageNumber is captured when the request is built, so the reply is applied to the page it
     * asked for.
     */
    private void loadPersonalMsg() {
        final int requestPage = pageNumber;
        HuSaHttpParams huSaHttpParams = new HuSaHttpParams(getActivity());
        huSaHttpParams.put("start", pageNumber);
        HuSaHttp.getInstance().post("http://app.example/app/message/v2/personlist", huSaHttpParams, false, new HusaHttpCallBack(getActivity()) {
            @Override
            public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
                super.onSuccesHusa(jsonObject);
                // Both swipe indicators stop before any parsing that may throw, whatever the reply
                // holds.
                superSwipeRefreshLayoutRL.setLoadMore(false);
                superSwipeRefreshLayoutRL.setRefreshing(false);
                KJLoger.log(TAG, "=============" + jsonObject);
                JSONObject data = jsonObject.getJSONObject("data");
                String count = data.getString("unRead");
                // The fragment may be detached by the time the reply arrives. When it is attached,
                // the host must be a MessageCoreListActivity or the cast throws.
                if (getActivity() != null) {
                    ((MessageCoreListActivity) getActivity()).changPersonalMsgCount(count);
                }
                pageMaxNumber = data.getInt("pages");
                totalSize = data.getInt("totalSize");
                // A null or empty list leaves the adapter untouched on later pages; on page 1 it
                // clears the previous rows.
                if (!data.isNull("list")) {
                    JSONArray list = data.getJSONArray("list");
                    // Example: a page-3 reply with an empty list changes nothing, while a page-1
                    // reply with an empty list clears the rows still shown from before.
                    if (list.length() > 0 || requestPage == 1) {
                        myAdapter.setJsonArray(list, requestPage);
                    }
                } else if (requestPage == 1) {
                    myAdapter.setJsonArray(new JSONArray(), 1);
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                superSwipeRefreshLayoutRL.setLoadMore(false);
                superSwipeRefreshLayoutRL.setRefreshing(false);
                // Only a failed load-more is undone, and only if no later refresh or load-more has
                // moved pageNumber since. Example: onLoadMore sets 3, the request fails,
                // pageNumber returns to 2, and the next load-more asks for 3 again.
                if (requestPage > 1 && pageNumber == requestPage) {
                    pageNumber--;
                }
            }
        });
    }

    protected void initWidget() {
        personalLV.setAdapter(myAdapter);
        personalLV.setOnItemClickListener(this);
        loadPersonalMsg();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            JSONObject data = (JSONObject) parent.getItemAtPosition(position);
            JSONObject messageInfo = data.getJSONObject("messageInfo");
            String messageType = messageInfo.getString("messageType");
            JSONObject memberInfo = data.getJSONObject("memberInfo");
            // Marks the message read on the server before navigating, but ignores that reply. The
            // row's status refreshes when onActivityResult reloads page 1. A row missing
            // messageInfo or memberInfo throws before anything is sent. Types other than M_17,
            // M_1110 and M_1111 are only marked read.
            readMsg(messageInfo.getString("id"));
            if (TextUtils.equals("M_17", messageType)) {//用户私信
                goChat(memberInfo);
            } else if (TextUtils.equals("M_1110", messageType) || TextUtils.equals("M_1111", messageType)) {//回复跟帖、参与讨论
                goThreadDetail(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fire-and-forget request: both callbacks only defer to HusaHttpCallBack.
     */
    private void readMsg(String id) {
        HuSaHttpParams huSaHttpParams = new HuSaHttpParams(getActivity());
        huSaHttpParams.put("id", id);
        HuSaHttp.getInstance().post("http://app.example/app/message/v2/read", huSaHttpParams, false, new HusaHttpCallBack(getActivity()) {
            @Override
            public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
                super.onSuccesHusa(jsonObject);
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
            }
        });
    }

    /**
     * Receives the whole row, not its messageInfo, because threadInfo sits beside messageInfo in
     * the row, where getView also reads the thread name. Without threadInfo, a toast shows instead
     * of navigating.
     */
    private void goThreadDetail(JSONObject messageInfo) throws JSONException {
        Intent intent = new Intent(getActivity(), TzDetailActivity.class);
        if (!messageInfo.isNull("threadInfo")) {
            intent.putExtra("id", messageInfo.getJSONObject("threadInfo").getString("id"));
            startActivityForResult(intent, 100);
        } else {
            Toast.makeText(getActivity(), "帖子不存在。", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts ChatActivity with the sender's member id and nickname. A missing id or nickName
     * throws before the activity starts.
     */
    private void goChat(JSONObject memberInfo) throws JSONException {
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        intent.putExtra("id", memberInfo.getString("id"));
        intent.putExtra("name", memberInfo.getString("nickName"));
        startActivityForResult(intent, 100);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        pageNumber = 1;
        loadPersonalMsg();
    }

    @Override
    public void onRefresh() {
        pageNumber = 1;
        loadPersonalMsg();
    }

    @Override
    public void onLoadMore() {
        pageNumber++;
        loadPersonalMsg();
    }

    /**
     * True when the server reported no rows or pageNumber has gone past the last page, e.g.
     * pages=2 and pageNumber=3 after a load-more.
     */
    @Override
    public boolean onPushEnable() {
        return ((totalSize == 0) || (pageNumber > pageMaxNumber)) ? true : false;
    }

    @Override
    public boolean isLoadMore() {
        return ((pageNumber + 1) > pageMaxNumber) ? false : true;
    }

    /**
     * Holds every loaded row in one JSONArray in server order. Each row is an object carrying
     * messageInfo, memberInfo and, for thread notices, threadInfo.
     */
    private class MyAdapter extends BaseAdapter {

        private JSONArray list = new JSONArray();

        @Override
        public int getCount() {
            return list.length();
        }

        @Override
        public Object getItem(int position) {
            // Returns null when the position is out of range or holds no object, after printing
            // the stack trace.
            JSONObject jsonObject = null;
            try {
                jsonObject = list.getJSONObject(position);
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

            ViewHolder viewHolder;
            // Recycled rows keep their ViewHolder as the tag, so the six view lookups happen once
            // per inflated row.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = View.inflate(getActivity(), R.layout.item_personal_message, null);
                viewHolder.letterTV = (TextView) convertView.findViewById(R.id.tv_personal_message_letter);
                viewHolder.threadLL = (LinearLayout) convertView.findViewById(R.id.ll_personal_message_thread);
                viewHolder.letterLL = (LinearLayout) convertView.findViewById(R.id.ll_personal_message_letter);
                viewHolder.threadTV = (TextView) convertView.findViewById(R.id.tv_personal_message_thread);
                viewHolder.timeTV = (TextView) convertView.findViewById(R.id.tv_personal_message_time);
                viewHolder.newIV = (ImageView) convertView.findViewById(R.id.iv_msg_new);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            try {
                // data: 消息、会员
                // messageInfo: 消息内容
                // memberInfo: 会员
                JSONObject data = list.getJSONObject(position);
                JSONObject messageInfo = data.getJSONObject("messageInfo");
                String messageType = messageInfo.getString("messageType");
                JSONObject memberInfo = data.getJSONObject("memberInfo");
                String nickName = memberInfo.getString("nickName");
                String time = messageInfo.getString("sendDate");
                viewHolder.timeTV.setText(time);
                String status = messageInfo.getString("status");
                // The unread marker shows for any status value other than "Yes".
                if ("Yes".equals(status)){
                    viewHolder.newIV.setVisibility(View.GONE);
                }else {
                    viewHolder.newIV.setVisibility(View.VISIBLE);
                }

                // Three HTML font runs filled in by String.format: the nickname, the action text,
                // then the underlined thread name. Html.fromHtml turns the result into styled
                // text.
                String temp = "<font color=\"#939393\" size=\"39px\">%s &nbsp;</font><font color=\"#939393\" size=\"39px\">%s &nbsp;</font><font color=\"#333333\" size=\"39px\"><u>%s</u></font>";
                if (TextUtils.equals("M_17", messageType)) {//  M_17:私信
                    viewHolder.threadLL.setVisibility(View.GONE);
                    viewHolder.letterLL.setVisibility(View.VISIBLE);
                    viewHolder.letterTV.setText(String.format("%s 给您发来了新留言，点击查看详情", nickName));
                } else if (TextUtils.equals("M_1110", messageType)) { //  M_1110:回复跟帖通知
                    // optJSONObject gives null when threadInfo is absent or not an object, and the
                    // name then formats as an empty string.
                    JSONObject threadInfo = data.optJSONObject("threadInfo");
                    viewHolder.letterLL.setVisibility(View.GONE);
                    viewHolder.threadLL.setVisibility(View.VISIBLE);
                    Spanned thread = Html.fromHtml(String.format(temp, nickName, "回复了您的帖子", threadInfo == null ? "" : threadInfo.getString("name")));
                    viewHolder.threadTV.setText(thread);
                } else if (TextUtils.equals("M_1111", messageType)) { // M_1111:参与跟帖讨论通知
                    JSONObject threadInfo = data.optJSONObject("threadInfo");
                    viewHolder.letterLL.setVisibility(View.GONE);
                    viewHolder.threadLL.setVisibility(View.VISIBLE);
                    Spanned thread = Html.fromHtml(String.format(temp, nickName, "参与了您的帖子讨论", threadInfo == null ? "" : threadInfo.getString("name")));
                    viewHolder.threadTV.setText(thread);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        /**
         * The second argument is the page the rows belong to: 1 starts a fresh array and any other
         * value appends. A null array only triggers notifyDataSetChanged.
         */
        private void setJsonArray(JSONArray threadJsonArray, int pageSize) {
            try {
                if (threadJsonArray != null) {
                    if (pageSize == 1) {
                        list = new JSONArray();
                    }
                    for (int i = 0; i < threadJsonArray.length(); i++) {
                        // Putting at index length() appends, so rows keep server order across
                        // pages.
                        list.put(list.length(), threadJsonArray.getJSONObject(i));
                    }
                }
                notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private class ViewHolder {
        TextView letterTV;
        TextView threadTV;
        TextView timeTV;
        LinearLayout letterLL;
        LinearLayout threadLL;

        ImageView newIV;
    }
}
