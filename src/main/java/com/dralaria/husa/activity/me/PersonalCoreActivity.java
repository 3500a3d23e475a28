/*
 * Shows another member's profile header and their thread list, both filled from one request keyed
 * by the member id taken from the intent's id extra. initData reads that id, and initWidget builds
 * the progress dialog, adapter and header before starting loadPersonalCoreData. Its callback fills
 * the header views and hands the thread array to the adapter. The header's back and chat images
 * are handled in widgetClick. Tapping a thread row opens its detail screen, and the first row
 * carries a link to the member's full thread list. The swipe paging callbacks adjust pageNumber
 * and run the same request again.
 */
package com.dralaria.husa.activity.me;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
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

public class PersonalCoreActivity extends BaseActivity implements AdapterView.OnItemClickListener, BaseActivity.OnRefreshListener {

    private ImageView sexIV;
    private SimpleDraweeView photoIV;
    private TextView nameTV, phoneTV;

    @BindView(id = R.id.iv_personal_core_nothing)
    private ImageView nothingIV;
    @BindView(id = R.id.lv_presonal_core_content)
    private ListView threadLV;

    private MyAdapter myAdapter;
    private AlertDialog mProgressDialog;

    /**
     * Read and changed only by the paging callbacks below; the profile request sends no page.
     */
    private int pageNumber = 0, pageMaxNumber = 0;
    private String memberId;

    private String TAG = "com.dralaria.husa.activity.me.PersonalCoreActivity";
    /**
     * threadReplyTotalSize holds the server's thread total shown in the first row's heading.
     */
    private int totalSize = 0, threadReplyTotalSize = 0;

    @Override
    public void setRootView() {
        setContentView(R.layout.activity_presonal_core);
    }

    @Override
    public void showLoadingPW() {
        mLoadingPW.showAtLocation(threadLV, Gravity.CENTER, 0, 0);
    }

    @Override
    public void dismissLoadingPW() {
        mLoadingPW.dismiss();
    }

    @Override
    public void initData() {
        super.initData();
        // Must be read before initWidget starts the load, since the request sends memberId.
        memberId = getIntent().getStringExtra("id");
    }

    @Override
    public void initWidget() {
        super.initWidget();

        // The dialog must exist before the load shows it, and the header views must exist before
        // the callback writes to them.
        initProgressDialog();
        myAdapter = new MyAdapter();
        initHeadView();
        threadLV.setAdapter(myAdapter);
        loadPersonalCoreData();
    }

    /**
     * 读取个人信息
     */
    private void loadPersonalCoreData() {
        // Dismissed in both the success and the failure callbacks.
        mProgressDialog.show();
        HuSaHttpParams params = new HuSaHttpParams(this);
        params.put("id", memberId);
        http.post("http://app.mobile-service.example/app/member/showmember", params, false, new HusaHttpCallBack(this) {
            @Override
            public void onSuccesHusa(JSONObject response) throws JSONException {
                super.onSuccesHusa(response);
                mProgressDialog.dismiss();
                KJLoger.log(TAG, "=================" + response);
                JSONObject data = response.getJSONObject("data");
                nameTV.setText(data.getString("nickName"));
                phoneTV.setText(data.getString("loginName"));

                // getString turns a JSON null into the text null, so both an empty value and that
                // text fall back to the default picture.
                if (!TextUtils.isEmpty(data.getString("icon")) && !"null".equals(data.getString("icon"))) {
                    HuSaUtils.getInstance(PersonalCoreActivity.this).useFrescoLoadImage2View(photoIV, data.getString("icon"));
                } else {
                    photoIV.setBackground(ContextCompat.getDrawable(PersonalCoreActivity.this, R.mipmap.ic_user_def_photo));
                }

                // With no thread list in the response, the adapter keeps its previous rows.
                if (!data.isNull("threadList")) {
                    JSONObject threadList = data.getJSONObject("threadList");
                    JSONArray list = threadList.getJSONArray("list");
                    // Stored before setListData so the redraw it triggers shows the new total in
                    // the first row.
                    threadReplyTotalSize = threadList.getInt("totalSize");
                    myAdapter.setListData(list);
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                mProgressDialog.dismiss();
                KJLoger.log(TAG, "=================" + strMsg);
            }
        });
    }

    private void initHeadView() {
        View view = View.inflate(this, R.layout.head_personal_core, null);
        ImageView backIV = (ImageView) view.findViewById(R.id.iv_personal_core_back);
        ImageView chatIV = (ImageView) view.findViewById(R.id.iv_personal_core_chat);
        sexIV = (ImageView) view.findViewById(R.id.iv_personal_core_sex);
        photoIV = (SimpleDraweeView) view.findViewById(R.id.iv_personal_core_photo);
        nameTV = (TextView) view.findViewById(R.id.tv_person_core_name);
        phoneTV = (TextView) view.findViewById(R.id.tv_personal_core_phone);

        backIV.setClickable(true);
        chatIV.setClickable(true);

        // Both clicks go to this activity, and widgetClick then dispatches them by view id.
        backIV.setOnClickListener(this);
        chatIV.setOnClickListener(this);

        // The header is added before setAdapter in initWidget, an order that older Android
        // versions require. It also takes list position 0, which shifts every thread row down by
        // one in onItemClick.
        threadLV.addHeaderView(view);
        threadLV.setOnItemClickListener(this);
    }

    private void initProgressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("正在加载数据,请稍等...");
        mProgressDialog = builder.create();
    }

    private class MyAdapter extends BaseAdapter {

        /**
         * Replaced as a whole by setListData; rows are never appended.
         */
        private JSONArray dataList = new JSONArray();

        @Override
        public int getCount() {
            return dataList.length();
        }

        @Override
        public Object getItem(int position) {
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
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(PersonalCoreActivity.this, R.layout.item_presonal_core_thread, null);
                holder.replyLL = (LinearLayout) convertView.findViewById(R.id.ll_presonal_core_reply);
                holder.threadTV = (TextView) convertView.findViewById(R.id.tv_presonal_core_thread_count);
                holder.browseTV = (TextView) convertView.findViewById(R.id.tv_presonal_core_thread_browse_count);
                holder.timeTV = (TextView) convertView.findViewById(R.id.tv_presonal_core_thread_time);
                holder.replyTV = (TextView) convertView.findViewById(R.id.tv_presonal_core_thread_reply_count);
                holder.titleTV = (TextView) convertView.findViewById(R.id.tv_presonal_core_thread_title);
                holder.moreTV = (TextView) convertView.findViewById(R.id.tv_presonal_core_thread_more);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                JSONObject data = dataList.getJSONObject(position);
                // Positions here exclude the header, so 0 is the first thread. The reply section
                // is hidden explicitly for other rows because a recycled view may still have it
                // visible.
                if (position == 0) {
                    holder.replyLL.setVisibility(View.VISIBLE);
                    holder.threadTV.setText(String.format("他的发帖（%s条）", threadReplyTotalSize));
                    // The listener is set again each time row 0 is bound, so a recycled view opens
                    // the current member's threads.
                    holder.moreTV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(PersonalCoreActivity.this, PersonalThreadActivity.class);
                            intent.putExtra("id", memberId);
                            startActivity(intent);
                        }
                    });
                } else {
                    holder.replyLL.setVisibility(View.GONE);
                }

                JSONObject threadInfo = data.getJSONObject("threadInfo");
                holder.titleTV.setText(threadInfo.getString("name"));
                holder.timeTV.setText(threadInfo.getString("publishDateStr"));
                holder.browseTV.setText(threadInfo.getString("browseCount"));
                holder.replyTV.setText(threadInfo.getString("replyCount"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }

        public void setListData(JSONArray jsonArray) {
            if (jsonArray != null) {
                // Replaces the rows with the given array, while a null array leaves the current
                // rows in place.
                dataList = jsonArray;
                notifyDataSetChanged();
            }
        }

        private class ViewHolder {
            private TextView threadTV, titleTV, timeTV, browseTV, replyTV, moreTV;
            private LinearLayout replyLL;
        }
    }

    @Override
    public void widgetClick(View v) {
        super.widgetClick(v);
        switch (v.getId()) {
            case R.id.iv_personal_core_back:
                onBackPressed();
                break;
            case R.id.iv_personal_core_chat:
                goChat();
                break;
        }
    }

    /**
     * 跳转到聊天
     */
    private void goChat() {
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("id", memberId);
        // The name comes from the header text, so it is whatever loadPersonalCoreData last set, or
        // empty before the profile arrives.
        intent.putExtra("name", nameTV.getText().toString());
        startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the header. getItemAtPosition goes through the list's header-aware
        // adapter, so list position 3 returns dataList index 2.
        if (position > 0) {
            try {
                JSONObject jsonObject = (JSONObject) parent.getItemAtPosition(position);
                JSONObject threadInfo = jsonObject.getJSONObject("threadInfo");
                String tzId = threadInfo.getString("id");
                Intent intent = new Intent(this, TzDetailActivity.class);
                intent.putExtra("id", tzId);
                // The whole thread row is passed on as JSON text along with its id and name.
                intent.putExtra("content", jsonObject.toString());
                intent.putExtra("name", threadInfo.getString("name"));
                startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRefresh() {
        pageNumber = 1;
        loadPersonalCoreData();
    }

    @Override
    public void onLoadMore() {
        pageNumber++;
        loadPersonalCoreData();
    }

    @Override
    public boolean onPushEnable() {
        return totalSize == 0 || pageNumber > pageMaxNumber;
    }

    @Override
    public boolean isLoadMore() {
        return (pageNumber + 1) <= pageMaxNumber;
    }

}
