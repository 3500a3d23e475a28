/*
 * Lets the user pick a topic from a paged grid and returns it to the calling screen. initData
 * creates the adapter and requests page 1; initWidget attaches the adapter and registers this
 * activity as click and scroll listener. Reaching the bottom of the grid requests the next page,
 * with pageNumber, pageMaxNumber and isLoading shared between onScroll and the request callbacks
 * to keep a single request in flight and stop at the last page. Tapping a cell puts the topic's id
 * and name in a result Intent and closes the screen.
 */
package com.dralaria.husa.activity.hsk;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.net.HuSaHttp;
import com.dralaria.husa.utils.HuSaHttpParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

/**
 * 描述：选择话题界面
 */
public class TopicSelectActivity extends BaseActivity implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    @BindView(id = R.id.gv_topic_select_list)
    private GridView topicSelectGV;

    private MyAdapter myAdapter;
    /**
     * pageNumber is the page last requested, starting at 1; pageMaxNumber is replaced by the
     * server's page count after each successful reply, and its initial 1 means no further page is
     * requested before the first reply arrives.
     */
    private int pageNumber = 1;
    private String TAG = "com.dralaria.husa.activity.hsk.TopicSelectActivity";
    private int pageMaxNumber = 1;
    private boolean isLoading = false;
    /**
     * Set once the end-of-list toast has shown and never cleared, so that toast appears at most
     * once per activity instance.
     */
    private boolean noMoreToastShown = false;
    @Override
    public void setRootView() {
        setContentView(R.layout.activity_topic_select);
    }

    @Override
    public void initData() {
        super.initData();
        myAdapter = new MyAdapter();
        loadTopic();
    }

    @Override
    public void initWidget() {
        super.initWidget();
        titleTV.setText("选择话题");
        rightTV.setVisibility(View.GONE);
        topicSelectGV.setAdapter(myAdapter);
        topicSelectGV.setOnItemClickListener(this);
        topicSelectGV.setOnScrollListener(this);
    }

    //加载话题
    private void loadTopic() {
        HuSaHttpParams prarms = new HuSaHttpParams(this);
        prarms.put("name", "");
        prarms.put("start", pageNumber);
        // Raised before the post and cleared in both callbacks, so onScroll cannot start a second
        // request while this one is pending.
        isLoading = true;
        KJLoger.log(TAG, "=============" + prarms.getUrlParams().toString());
        HuSaHttp.getInstance().post("http://app.husa.example/app/topic/list", prarms, false, new HttpCallBack() {
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                isLoading = false;
                KJLoger.log(TAG, "=============" + t);
                try {
                    JSONObject jsonObject = new JSONObject(t);
                    String code = jsonObject.getString("code");
                    // Only when the response code equals this string is the page parsed; any other
                    // code shows the network error toast and leaves pageNumber as it is.
                    if ("000000".equals(code)) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        //获取话题列表
                        JSONArray topicListJsonArray = data.getJSONArray("list");
                        // pages is the total page count reported by the server, which onScroll
                        // compares with pageNumber to stop paging.
                        pageMaxNumber = data.getInt("pages");
                        //填充话题
                        myAdapter.setJsonArray(topicListJsonArray, pageNumber);
                    }else {
                        showToast(getString(R.string.str_net_erro));
                    }
                } catch (JSONException e) {
                    // On a parse error or failed request the counter steps back, so the next
                    // scroll to the bottom asks for the same page again; it never drops below 1.
                    if (pageNumber > 1) {
                        pageNumber--;
                    }
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                isLoading = false;
                KJLoger.log(TAG, "========" + strMsg);
                if (pageNumber > 1) {
                    pageNumber--;
                }
                showToast(getString(R.string.str_net_erro));
            }
        });
    }

    //GridView条目点击监听
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // Each grid item is a JSON object whose topicInfo object holds id and name;
            // getItemAtPosition returns what MyAdapter.getItem returns.
            JSONObject topicInfo = ((JSONObject) parent.getItemAtPosition(position)).getJSONObject("topicInfo");
            Intent intent = new Intent();
            intent.putExtra("topicId", topicInfo.getString("id"));
            intent.putExtra("topicName", topicInfo.getString("name"));
            // The caller reads topicId and topicName from this Intent under result code 109, then
            // onBackPressed closes the screen.
            setResult(109, intent);
            onBackPressed();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }
    //滑动到最底部加载更多话题
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Paging is only considered once the grid holds more than four items and the last item is
        // visible: with firstVisibleItem 8, visibleItemCount 4 and totalItemCount 12 the sum
        // equals the total, so the next page is requested unless pageNumber has already reached
        // pageMaxNumber.
        if (totalItemCount > 4) {
            if (firstVisibleItem + visibleItemCount == totalItemCount) {
                if(pageNumber>=pageMaxNumber){
                    if (!noMoreToastShown) {
                        noMoreToastShown = true;
                        Toast.makeText(TopicSelectActivity.this, "没有更多的数据了。", Toast.LENGTH_SHORT).show();
                    }
                }else if(!isLoading){
                    // The counter is advanced before loadTopic so the request asks for the new
                    // page; the callbacks roll it back if the request fails.
                    pageNumber++;
                    loadTopic();
                }
            }
        }
    }
    @Override
    public void showLoadingPW() {
        mLoadingPW.showAtLocation(topicSelectGV, Gravity.CENTER, 0, 0);
    }
    @Override
    public void dismissLoadingPW() {
        mLoadingPW.dismiss();
    }

    //GridView适配器
    private class MyAdapter extends BaseAdapter {
        /**
         * Accumulates items across pages; starts empty so the grid shows nothing until the first
         * reply.
         */
        private JSONArray list;

        {
            list = new JSONArray();
        }

        @Override
        public int getCount() {
            return list.length();
        }

        @Override
        public Object getItem(int position) {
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
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(TopicSelectActivity.this, R.layout.item_topic_select, null);
                holder.titleTV = (TextView) convertView.findViewById(R.id.tv_item_topic_select_title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                // A cell whose item lacks topicInfo or name keeps its previous text, since the
                // exception is only logged.
                JSONObject topicInfo = list.getJSONObject(position).getJSONObject("topicInfo");
                holder.titleTV.setText(topicInfo.getString("name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }

        /**
         * Page 1 resets the list and later pages append: page 1 with 10 items leaves 10, then page
         * 2 with 10 leaves 20. A null array changes nothing but still triggers a redraw, and a bad
         * element stops copying partway, keeping the ones already added.
         */
        public void setJsonArray(JSONArray topicListJsonArray, int pageNumber) {
            try {
                if (topicListJsonArray != null) {
                    if (pageNumber == 1) {
                        list = new JSONArray();
                    }
                    for (int i = 0; i < topicListJsonArray.length(); i++) {
                        list.put(list.length(), topicListJsonArray.getJSONObject(i));
                    }
                }
                notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
                notifyDataSetChanged();
            }
        }

        private class ViewHolder {
            private TextView titleTV;
        }
    }

}
