/*
 * Shows the tracking history of one shipment. initData reads the courier code, courier name,
 * tracking number, state and goods image from the launching Intent, then posts the code and number
 * to the tracking endpoint. initWidget attaches the adapter and adds a header view filled from the
 * same extras. When the reply carries a non-empty Traces array, the adapter swaps it in whole, and
 * each row draws one trace as a point on a vertical timeline.
 */
package com.dralaria.husa.activity.dh;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.net.HusaHttpCallBack;
import com.dralaria.husa.utils.HuSaUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;

/**
 * 描述：物流信息界面
 */
public class WLinfoActivity extends BaseActivity {

    @BindView(id = R.id.lv_wlinfo_list)
    private ListView wlListLV;

    private MyAdapter myAdapter;
    private String TAG = "com.dralaria.husa.activity.dh.WLinfoActivity";
    /**
     * All five values come from Intent extras and are null if the caller omits one; expCode and
     * expNo go into the tracking request, while expName, expState, expNo and goodsIcon fill the
     * header.
     */
    private String expCode, expName, expNo, expState, goodsIcon;

    @Override
    public void setRootView() {
        setContentView(R.layout.activity_wlinfo);
    }

    @Override
    public void initData() {
        super.initData();
        //获取intent
        Intent intent = getIntent();
        expCode = intent.getStringExtra("expCode");
        expName = intent.getStringExtra("expName");
        expNo = intent.getStringExtra("expNo");
        expState = intent.getStringExtra("expState");
        goodsIcon = intent.getStringExtra("goodsIcon");
        // The request starts as soon as the extras are read; the list only changes later, when the
        // callback runs.
        loadWLinfo();
    }

    //加载物流消息
    private void loadWLinfo() {
        HuSaHttpParams params = new HuSaHttpParams(this);
        params.put("expCode", expCode);
        params.put("expNo", expNo);
        // Only onSuccess is overridden, so failed requests are handled by whatever
        // HusaHttpCallBack does by default.
        http.post("http://app.husa.example/app/express/track", params, false, new HusaHttpCallBack(this) {
            @Override
            public void onSuccess(String t) {
                    try {
                        JSONObject jsonObject = new JSONObject(t);
                        // A missing or null Traces field, or an empty array, leaves the adapter
                        // untouched, so the list keeps showing only the header.
                        if (!jsonObject.isNull("Traces")) {
                            JSONArray tracesArray = jsonObject.getJSONArray("Traces");
                            if (tracesArray.length() > 0) {
                                myAdapter.setDataList(tracesArray);
                            }
                        }
                    } catch (JSONException e) {
                        // Malformed JSON is only logged; the screen keeps whatever rows it already
                        // had.
                        e.printStackTrace();
                    }
            }
        });
    }

    @Override
    public void initWidget() {
        super.initWidget();
        titleTV.setText("查看物流");
        myAdapter = new MyAdapter();
        wlListLV.setAdapter(myAdapter);
        // The header is built synchronously from the Intent extras, so the shipment summary is
        // visible before, or without, any trace data.
        fillHead();
    }

    //填充物流头部消息
    private void fillHead() {
        View head = View.inflate(this, R.layout.head_wlinfo, null);
        SimpleDraweeView goodsIV = (SimpleDraweeView) head.findViewById(R.id.iv_head_wlinfo_photo);
        TextView stateTV = (TextView) head.findViewById(R.id.tv_head_wlinfo_state);
        TextView companyTV = (TextView) head.findViewById(R.id.tv_head_wlinfo_company);
        TextView numberTV = (TextView) head.findViewById(R.id.tv_head_wlinfo_number);
        // Fresco loads goodsIcon into the SimpleDraweeView through the app's helper.
        HuSaUtils.getInstance(this).useFrescoLoadImage2View(goodsIV, goodsIcon);
        stateTV.setText(expState);
        companyTV.setText(expName);
        numberTV.setText(expNo);
        // As a header, this view sits above the trace rows and is not counted in MyAdapter
        // positions, so position 0 in getView is still the first trace.
        wlListLV.addHeaderView(head);
    }

    @Override
    public void showLoadingPW() {
        mLoadingPW.showAtLocation(wlListLV, Gravity.CENTER, 0, 0);
    }

    @Override
    public void dismissLoadingPW() {
        mLoadingPW.dismiss();
    }

    //物流消息适配器
    private class MyAdapter extends BaseAdapter {
        /**
         * Starts as an empty array so getCount returns 0 before any reply; setDataList replaces it
         * rather than appending.
         */
        private JSONArray tracesArray;

        {
            tracesArray = new JSONArray();
        }

        @Override
        public int getCount() {
            return tracesArray.length();
        }

        @Override
        public Object getItem(int position) {
            // Returns null when position is outside the array, because the JSONException is
            // swallowed.
            JSONObject jsonObject = null;
            try {
                jsonObject = tracesArray.getJSONObject(position);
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
            // Rows are recycled: a new view is inflated and its children cached in a ViewHolder
            // only when the ListView has none to reuse.
            if (convertView == null) {
                convertView = View.inflate(WLinfoActivity.this, R.layout.item_wlinfo_list, null);
                holder = new ViewHolder();
                holder.contentTV = (TextView) convertView.findViewById(R.id.tv_item_wlinfo_content);
                holder.timeTV = (TextView) convertView.findViewById(R.id.tv_item_wlinfo_time);
                holder.firstV = convertView.findViewById(R.id.v_item_wlinfo_first_line);
                holder.secondV = convertView.findViewById(R.id.v_item_wlinfo_second_line);
                holder.pointIV = (ImageView) convertView.findViewById(R.id.iv_item_wlinfo_point);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                // The connector above the point is hidden for the first trace and the one below
                // for the last; with three traces, row 0 hides firstV and uses the first-point
                // icon, row 1 shows both lines, and row 2 hides secondV, while a single trace
                // hides both. Both branches set state because recycled views keep earlier values.
                if (position == 0) {
                    holder.firstV.setVisibility(View.INVISIBLE);
                    holder.pointIV.setImageDrawable(ContextCompat.getDrawable(WLinfoActivity.this, R.mipmap.ic_wlinfo_frist));
                } else {
                    holder.firstV.setVisibility(View.VISIBLE);
                    holder.pointIV.setImageDrawable(ContextCompat.getDrawable(WLinfoActivity.this, R.mipmap.ic_wlinfo_content));
                }
                if (position == tracesArray.length() - 1) {
                    holder.secondV.setVisibility(View.INVISIBLE);
                } else {
                    holder.secondV.setVisibility(View.VISIBLE);
                }
                // Each trace needs string fields AcceptStation and AcceptTime; if either is
                // missing the exception is logged and the row keeps its previous text.
                JSONObject item = tracesArray.getJSONObject(position);
                String AcceptStation = item.getString("AcceptStation");
                String AcceptTime = item.getString("AcceptTime");
                holder.contentTV.setText(AcceptStation);
                holder.timeTV.setText(AcceptTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }

        public void setDataList(JSONArray tracesArray) {
            // Replaces the backing array by reference and tells the list to redraw.
            this.tracesArray = tracesArray;
            notifyDataSetChanged();
        }

        private class ViewHolder {
            private TextView contentTV, timeTV;
            private View firstV, secondV;
            private ImageView pointIV;

        }
    }
}
