/*
 * Displays a paged conversation between the stored user and the partner whose id arrives in the
 * intent, and sends new messages to that partner. loadChatData posts sendId, receiveId and start
 * (pageNumber). On success it sets the title to the partner's nickname, records the page count in
 * pageMaxNumber and hands the list to MyAdapter. Pulling the SuperSwipeRefreshLayout header
 * advances pageNumber and loads again, while a successful send resets pageNumber to 1 and reloads.
 * MyAdapter replaces or appends rows depending on pageNumber and draws them in reverse order, with
 * the user's own messages on the right and others on the left.
 */
package com.dralaria.husa.activity.me;

import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.net.HusaHttpCallBack;
import com.dralaria.husa.ui.SuperSwipeRefreshLayout;
import com.dralaria.husa.utils.HuSaUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.PreferenceHelper;

public class ChatActivity extends BaseActivity{

    /**
     * Read from the "name" extra in initData. The visible title is instead set from the server's
     * nickName on each successful load.
     */
    private String title;//聊天名字

    @BindView(id = R.id.rl_chat)
    private SuperSwipeRefreshLayout superSwipeRefreshLayoutRL;

    /**
     * Header widgets created by createFooterView and updated by the pull listener; they must exist
     * before any pull callback runs.
     */
    private ImageView footerImageView;
    private TextView footerTextView;
    private ProgressBar footerProgressBar;

    //listview 聊天内容
    @BindView(id = R.id.lv_chat)
    private ListView chatLV;

    //输入框
    @BindView(id = R.id.et_chat_input)
    private EditText inputET;

    //发送
    @BindView(id = R.id.btn_chat_send,click = true)
    private Button sendBTN;

    /**
     * uid comes from preferences and decides which side each message is drawn on; it is the empty
     * string if nothing is stored.
     */
    private String uid;
    private String receiveId;

    private MyAdapter myAdapter;

    /**
     * pageNumber is the start value sent with each load, and setDataList uses it to choose between
     * replacing (1) and appending (anything else). pageMaxNumber stays 0 until the first
     * successful load, so a pull before then only shows the no-more-data toast.
     */
    private int pageNumber = 0;
    private int pageMaxNumber = 0;

    private String TAG = "com.dralaria.husa.activity.me.ChatActivity";

    @Override
    public void setRootView() {
        setContentView(R.layout.activity_chat);

    }

    @Override
    public void showLoadingPW() {
        mLoadingPW.showAtLocation(sendBTN, Gravity.CENTER,0,0);
    }

    @Override
    public void dismissLoadingPW() {
        mLoadingPW.dismiss();
    }

    @Override
    public void initData() {
        super.initData();
        uid = PreferenceHelper.readString(this,"husa_config","user_uid","");
        Intent intent = getIntent();
        receiveId = intent.getStringExtra("id");
        title = intent.getStringExtra("name");
        // The first load runs with pageNumber 0, so its rows are appended to the adapter's empty
        // list. Its response handler uses myAdapter, which initWidget creates.
        loadChatData();
    }

    @Override
    public void initWidget() {
        super.initWidget();
        // The right title view is hidden on this screen.
        rightTV.setVisibility(View.GONE);
        initSwipe();
        myAdapter = new MyAdapter();
        chatLV.setAdapter(myAdapter);

    }

    @Override
    public void widgetClick(View v) {
        super.widgetClick(v);
        switch (v.getId()){
            case R.id.btn_chat_send:
                sendMessage();
                break;
        }
    }

    private void sendMessage(){
        String message = inputET.getText().toString();
        // An empty input only shows a toast and sends nothing.
        if(TextUtils.isEmpty(message)){
            showToast("请输入信息。");
        }else{
            HuSaHttpParams params = new HuSaHttpParams(this);
            params.put("receiveId",receiveId);
            params.put("memo",message);
            http.post("http://app.shop.example/app/message/v2/add",params,false,new HusaHttpCallBack(this){
                @Override
                public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
                    super.onSuccesHusa(jsonObject);
                    superSwipeRefreshLayoutRL.setLoadMore(false);
                    superSwipeRefreshLayoutRL.setRefreshing(false);
                    // Setting pageNumber to 1 before reloading makes setDataList replace the whole
                    // list with the fresh first page, so the sent message appears without
                    // duplicating older rows.
                    pageNumber = 1;
                    loadChatData();
                    KJLoger.log(TAG,"============"+jsonObject);
                    // The input is cleared only after the server accepts the message, so a failed
                    // send keeps the typed text.
                    inputET.setText("");
                }

                @Override
                public void onFailure(int errorNo, String strMsg) {
                    super.onFailure(errorNo, strMsg);
                    superSwipeRefreshLayoutRL.setLoadMore(false);
                    superSwipeRefreshLayoutRL.setRefreshing(false);
                }
            });
        }
    }

    private void initSwipe(){
        // The view built by createFooterView is installed as the pull header, not as a footer.
        superSwipeRefreshLayoutRL.setHeaderView(createFooterView());
        superSwipeRefreshLayoutRL.setTargetScrollWithLayout(true);

        superSwipeRefreshLayoutRL.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {
            @Override
            public void onRefresh() {
                footerTextView.setText("正在加载...");
                footerImageView.setVisibility(View.GONE);
                footerProgressBar.setVisibility(View.VISIBLE);
                // Incremented only while below pageMaxNumber. With pageMaxNumber 3, successive pulls from 0
                // request pages 1, 2 and 3, and the fourth pull only shows the no-more-data toast.
                if(pageNumber<pageMaxNumber){
                    pageNumber++;
                    loadChatData();
                }else{
                    superSwipeRefreshLayoutRL.setRefreshing(false);
                    Toast.makeText(ChatActivity.this, "没有新的数据了。", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onPullDistance(int distance) {

            }

            @Override
            public void onPullEnable(boolean enable) {
                // enable means the pull has gone far enough to release; the arrow is turned 180
                // degrees then and back to 0 otherwise.
                footerTextView.setText(enable?"松开刷新":"下拉刷新");
                footerImageView.setVisibility(View.VISIBLE);
                footerProgressBar.setVisibility(View.GONE);
                footerImageView.setRotation(enable?180:0);
            }
        });
    }

    private void loadChatData(){
        HuSaHttpParams params = new HuSaHttpParams(this);
        params.put("sendId",uid);
        params.put("receiveId",receiveId);
        // start carries pageNumber: 0 when the screen opens, 1, 2 and so on from pulls, or 1 after
        // a send.
        params.put("start",pageNumber);
        http.post("http://app.shop.example/app/message/v2/m17detail",params,false,new HusaHttpCallBack(this){
            @Override
            public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
                super.onSuccesHusa(jsonObject);
                // The indicators are stopped before parsing, so a response that makes
                // getJSONObject throw still leaves the spinner stopped.
                superSwipeRefreshLayoutRL.setLoadMore(false);
                superSwipeRefreshLayoutRL.setRefreshing(false);
                KJLoger.log(TAG,"============"+jsonObject);
                JSONObject data = jsonObject.getJSONObject("data");
                JSONObject memberInfo = data.getJSONObject("memberInfo");//获取聊天标题
                titleTV.setText(memberInfo.getString("nickName"));
                // The page count bounds later pulls through the check in onRefresh.
                pageMaxNumber = data.getInt("pages");
                // A null list leaves the rows unchanged, although the title and page count are
                // still updated.
                if(!data.isNull("list")){
                    JSONArray dataList = data.getJSONArray("list");
                    myAdapter.setDataList(dataList);
                    // Scrolls to position n-1, where n is the size of the page just received;
                    // after a replacing load that is the last row.
                    chatLV.smoothScrollToPosition(dataList.length()-1);
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                superSwipeRefreshLayoutRL.setLoadMore(false);
                superSwipeRefreshLayoutRL.setRefreshing(false);
                // Undoing the pull's increment lets the same page be requested again. A pull from
                // 1 to 2 that fails puts pageNumber back to 1, and the next pull asks for 2 again.
                if(pageNumber>0){
                    pageNumber--;
                }
                KJLoger.log(TAG,"============"+strMsg);
            }
        });
    }

    private View createFooterView() {
        // Inflated without a parent. The three child views are kept in the footer fields so the
        // pull listener can update them.
        View footerView = LayoutInflater.from(this).inflate(R.layout.footer_refresh, null);
        footerProgressBar = (ProgressBar) footerView.findViewById(R.id.footer_pb_view);
        footerImageView = (ImageView) footerView.findViewById(R.id.footer_image_view);
        footerTextView = (TextView) footerView.findViewById(R.id.footer_text_view);
        footerProgressBar.setVisibility(View.GONE);
        footerImageView.setVisibility(View.VISIBLE);
        footerImageView.setImageResource(R.drawable.default_ptr_flip);
        footerTextView.setText("上拉加载更多...");
        return footerView;
    }

    private class MyAdapter extends BaseAdapter{

        /**
         * Starts empty, so getCount is 0 before the first response. setDataList may replace this
         * reference with the server's array.
         */
        private JSONArray dataList = new JSONArray();

        @Override
        public int getCount() {
            return dataList.length();
        }

        @Override
        public Object getItem(int position) {
            // Returns null for an index outside the array, because getJSONObject throws and the
            // exception is only printed.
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
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if(convertView == null){
                holder = new ViewHolder();
                convertView = View.inflate(ChatActivity.this,R.layout.item_chat,null);
                holder.photoRightIV = (SimpleDraweeView) convertView.findViewById(R.id.iv_chat_right_photo);
                holder.photoLeftIV = (SimpleDraweeView) convertView.findViewById(R.id.iv_chat_left_photo);
                holder.contentRightTV = (TextView) convertView.findViewById(R.id.tv_chat_right_msg);
                holder.contentLeftTV = (TextView) convertView.findViewById(R.id.tv_chat_left_msg);
                holder.rightRL = (RelativeLayout) convertView.findViewById(R.id.rl_chat_right);
                holder.leftRL = (RelativeLayout) convertView.findViewById(R.id.rl_chat_left);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                // Rows are drawn in reverse: with 4 entries, position 0 reads index 3 and position
                // 3 reads index 0.
                JSONObject data = dataList.getJSONObject(dataList.length()-position-1);
                JSONObject memberInfo = data.getJSONObject("memberInfo");
                JSONObject messageInfo = data.getJSONObject("messageInfo");
                // A sender id that differs from uid goes on the left, and the user's own messages
                // go on the right. Both containers are set on every call because a recycled row
                // may still show the other side.
                if(!memberInfo.getString("id").equals(uid)){
                    holder.leftRL.setVisibility(View.VISIBLE);
                    holder.rightRL.setVisibility(View.GONE);
                    HuSaUtils.getInstance(ChatActivity.this).useFrescoLoadImage2View(holder.photoLeftIV,memberInfo.getString("icon"));
                    holder.contentLeftTV.setText(messageInfo.getString("memo"));
                }else{
                    holder.leftRL.setVisibility(View.GONE);
                    holder.rightRL.setVisibility(View.VISIBLE);
                    HuSaUtils.getInstance(ChatActivity.this).useFrescoLoadImage2View(holder.photoRightIV,memberInfo.getString("icon"));
                    holder.contentRightTV.setText(messageInfo.getString("memo"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
             return convertView;
        }

        /**
         * With pageNumber 1 the new page replaces everything. Otherwise the new entries are
         * appended after the ones already held.
         * Example: held [a, b] and new page [c, d] give [a, b, c, d], which getView draws top to
         * bottom as d, c, b, a. A null list only triggers a redraw.
         */
        public void setDataList(JSONArray list){
            try {
                if(list!=null){
                    if(pageNumber==1){
                        dataList = list;
                    }else{
                        for(int i=0;i<list.length();i++){
                            dataList.put(dataList.length(),list.getJSONObject(i));
                        }
                    }
                }
                notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Holds a row's six child views in the row's tag, so getView does not look them up again when
     * the row is recycled.
     */
    private class ViewHolder{
        //左侧加载图片
        private SimpleDraweeView photoLeftIV;
        //右侧加载图片
        private SimpleDraweeView photoRightIV;
        //左侧内容
        private TextView contentLeftTV;
        //右侧内容
        private TextView contentRightTV;
        //左侧内容框
        private RelativeLayout leftRL;
        //右侧内容框
        private RelativeLayout rightRL;
    }
}
