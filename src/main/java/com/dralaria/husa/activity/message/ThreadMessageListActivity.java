/*
 * Shows a paged list of thread notification messages from the server, with pull-to-refresh and
 * load-more. initData calls loadMsgList, which posts the current pageNumber; a successful response
 * updates pageMaxNumber and totalSize and passes the rows to MyAdapter.setData. setData replaces
 * the rows on page 1 and appends them on later pages. onRefresh resets pageNumber to 1, onLoadMore
 * increments it before requesting, and a failed request above page 1 steps it back. Tapping a row
 * opens TzDetailActivity with that message's entityId.
 */
package com.dralaria.husa.activity.message;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.activity.hsk.TzDetailActivity;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.net.HusaHttpCallBack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

public class ThreadMessageListActivity extends BaseActivity implements AdapterView.OnItemClickListener,
    BaseActivity.OnRefreshListener {

  private static final String TAG = ThreadMessageListActivity.class.getName();

  @BindView(id = R.id.lv_sys_msg_list)
  private ListView msgListLV;

  @BindView(id = R.id.tv_nothing)
  private TextView nothingTV;

  private MyAdapter mAdapter;

  /**
   * 1-based page sent as "start". onRefresh and onLoadMore change it before each request, and
   * onFailure decrements it, so setData reads it to decide between replacing and appending.
   */
  private int pageNumber = 1;
  /**
   * Page count from the last successful response's "pages"; isLoadMore and onPushEnable compare
   * pageNumber against it.
   */
  private int pageMaxNumber = 1;
  /**
   * Row total from the last successful response; zero makes onPushEnable return true.
   */
  private int totalSize = 0;

  @Override public void setRootView() {
    setContentView(R.layout.activity_thread_msg_list);
  }

  @Override public void showLoadingPW() {
    mLoadingPW.showAtLocation(msgListLV, Gravity.CENTER, 0, 0);
  }

  @Override public void dismissLoadingPW() {
    mLoadingPW.dismiss();
  }

  @Override public void initData() {
    super.initData();
    loadMsgList();
  }

  @Override public void initWidget() {
    super.initWidget();
    titleTV.setText(getString(R.string.str_thread_msg_list));
    rightTV.setVisibility(View.GONE);

    // setData is called from the HTTP callback, so mAdapter must exist before any response
    // arrives.
    mAdapter = new MyAdapter();
    msgListLV.setAdapter(mAdapter);

    // Passes this activity, which implements BaseActivity.OnRefreshListener, so its onRefresh,
    // onLoadMore, onPushEnable and isLoadMore drive the paging below.
    initSwipe(this);
    msgListLV.setOnItemClickListener(this);
  }

  private void loadMsgList() {
    HuSaHttpParams params = new HuSaHttpParams(this);
    params.put("messageType", "M_12");
    params.put("start", pageNumber);
    http.post("http://app.sample.example/app/message/newlist", params, false, new HusaHttpCallBack(ThreadMessageListActivity.this) {
      @Override public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
        super.onSuccesHusa(jsonObject);
        // Both indicators are stopped, whichever gesture started the request.
        superSwipeRefreshLayoutRL.setLoadMore(false);
        superSwipeRefreshLayoutRL.setRefreshing(false);
        JSONObject data = jsonObject.getJSONObject("data");
        // Both values are overwritten on every success, so the paging checks always reflect the
        // latest response; a missing key throws JSONException out of this callback.
        pageMaxNumber = data.getInt("pages");
        totalSize = data.getInt("totalSize");
        JSONArray list = data.getJSONArray("list");
        mAdapter.setData(list);
        KJLoger.log(TAG, "============" + jsonObject);
      }

      @Override public void onFailure(int errorNo, String strMsg) {
        super.onFailure(errorNo, strMsg);
        // Undoes onLoadMore's increment so a retry asks for the same page, for example a failed
        // load of page 3 leaves pageNumber at 2; page 1 is never lowered.
        if (pageNumber > 1) {
          pageNumber--;
        }
        superSwipeRefreshLayoutRL.setLoadMore(false);
        superSwipeRefreshLayoutRL.setRefreshing(false);
      }
    });
  }

  @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    //  帖子系统消息通知, messageType => M_1210:置顶 M_1211:精华 M_1212:热门帖
    try {
      // The item is the JSONObject that MyAdapter.getItem returns; if messageInfo or entityId is
      // missing, the JSONException is caught and the tap does nothing.
      JSONObject json = (JSONObject) parent.getItemAtPosition(position);
      JSONObject messageInfo = json.getJSONObject("messageInfo");
      Intent intent = new Intent(ThreadMessageListActivity.this, TzDetailActivity.class);
      intent.putExtra("id", messageInfo.getString("entityId"));
      startActivity(intent);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override public void onRefresh() {
    // Back to page 1 so setData clears the old rows instead of appending to them.
    pageNumber = 1;
    loadMsgList();
  }

  @Override public void onLoadMore() {
    // Incremented before the request; onFailure decrements it again if the page cannot be loaded.
    pageNumber++;
    loadMsgList();
  }

  @Override public boolean onPushEnable() {
    // True when the last response had no rows or pageNumber is past the page count, for example
    // pages 3 and pageNumber 4.
    return (totalSize == 0 || pageNumber > pageMaxNumber);
  }

  @Override public boolean isLoadMore() {
    // True only while another page exists: with pages 3, pageNumber 2 gives 3 <= 3 and is true,
    // and pageNumber 3 gives false.
    return pageNumber + 1 <= pageMaxNumber;
  }

  /*----------------------- 帖子消息的adapter -----------------------*/
  private class MyAdapter extends BaseAdapter {

    /**
     * Rows gathered across all loaded pages; setData replaces it on page 1.
     */
    private JSONArray dataList = new JSONArray();

    private class ViewHolder {
      private TextView contentTV;
      private TextView threadContentTV;
      private ImageView iconIV;
      private TextView timeTV;
    }

    @Override public int getCount() {
      return dataList.length();
    }

    @Override public Object getItem(int position) {
      Object obj = null;
      try {
        obj = dataList.get(position);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      return obj;
    }

    @Override public long getItemId(int position) {
      return position;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder viewHolder;
      if (convertView == null) {
        viewHolder = new ViewHolder();
        convertView = View.inflate(ThreadMessageListActivity.this, R.layout.item_thread_msg_list, null);
        viewHolder.contentTV = (TextView) convertView.findViewById(R.id.tv_bbs_msg_title);
        viewHolder.timeTV = (TextView) convertView.findViewById(R.id.tv_bbs_msg_time);
        viewHolder.threadContentTV = (TextView) convertView.findViewById(R.id.tv_bbs_msg_memo);
        viewHolder.iconIV = (ImageView) convertView.findViewById(R.id.iv_bbs_msg_icon);
        convertView.setTag(viewHolder);
      } else {
        viewHolder = (ViewHolder) convertView.getTag();
      }
      try {
        // A row whose JSON lacks a key is left with whatever the recycled holder showed before,
        // because the exception stops the remaining setText calls.
        JSONObject json = dataList.getJSONObject(position);
        JSONObject messageInfo = json.getJSONObject("messageInfo");
        String msgType = messageInfo.getString("messageType");
        String content = "";
        int iconID = 0;
        // Chooses icon and text by message type; any other type gets iconID 0 and empty text.
        if ("M_1211".equals(msgType)) {
          iconID = R.mipmap.ic_bbs_msg_jing;
          content = "恭喜您的帖子被系统评估为【精华帖】，额外奖励10经验。";
        } else if ("M_1210".equals(msgType)) {
          iconID = R.mipmap.ic_bbs_msg_top;
          content = "恭喜您的帖子被系统评估为【置顶帖】，额外奖励10经验。";
        } else if ("M_1212".equals(msgType)) {
          iconID = R.mipmap.ic_bbs_msg_hot;
          content = "恭喜您的帖子被系统评估为【热门帖】，额外奖励10经验。";
        }
        // The image is set even when there is no match, so a recycled row does not keep the
        // previous row's icon.
        viewHolder.iconIV.setImageDrawable(iconID == 0 ? null : ContextCompat.getDrawable(ThreadMessageListActivity.this, iconID));
        viewHolder.contentTV.setText(content);
        // threadInfo may be missing or JSON null. The original-post line is set when it is
        // present and cleared otherwise.
        if (!json.isNull("threadInfo")) {
          JSONObject threadInfo = json.getJSONObject("threadInfo");
          viewHolder.threadContentTV.setText(String.format("原帖内容：%s", threadInfo.getString("name")));
        } else {
          viewHolder.threadContentTV.setText("");
        }
        viewHolder.timeTV.setText(messageInfo.getString("sendDate"));
      } catch (JSONException e) {
        e.printStackTrace();
      }
      return convertView;
    }

    /**
     * A null list shows the empty view, keeps the existing rows, and still refreshes the list. An
     * empty later page keeps the earlier rows and hides the empty view.
     */
    public void setData(JSONArray list) {
      try {
        if (list != null) {
          // Hides the empty view when this page has rows, or when a later page arrives empty but
          // earlier rows exist. Page 1 returning an empty list shows it and clears all rows.
          if (list.length() > 0 || (pageNumber > 1 && dataList.length() > 0)) {
            nothingTV.setVisibility(View.GONE);
          } else {
            nothingTV.setVisibility(View.VISIBLE);
          }
          // Page 1 starts a fresh array, so a refresh drops rows from earlier pages.
          if (pageNumber == 1) {
            dataList = new JSONArray();
          }
          for (int i = 0; i < list.length(); i++) {
            // Writing at index length() appends, keeping server order.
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
  }
}
