/*
 * Shows a delivery-tracking screen for an order shipped by the shop's own couriers. The data comes
 * entirely from the launching Intent, with no network call. initData copies five string extras
 * into fields and builds a header (goods image, state, courier and contact). initWidget reads the
 * same fields to give MyAdapter a one-entry JSONArray, so initData must have filled them first.
 * MyAdapter draws each JSON trace as a timeline row, choosing which connector lines and which dot
 * to show by the row's position.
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
import com.dralaria.husa.utils.HuSaUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;

/**
 * 自有配送物流详情页
 */

public class HusaWLinfoActivity extends BaseActivity {

    @BindView(id = R.id.lv_wlinfo_list)
    private ListView wlListLV;
    /**
     * These five values are read straight from the Intent extras, so any that is missing stays
     * null. String.format then prints it as the text "null".
     */
    private String contacts;//配送人员
    private String contactWay;
    private String expState;
    private String goodsIcon;
    private String sendDate;

    private MyAdapter myAdapter;

    @Override
    public void setRootView() {
        setContentView(R.layout.activity_husa_wlinfo);
    }

    @Override
    public void initData() {
        super.initData();

        Intent intent = getIntent();
        contacts = intent.getStringExtra("contacts");
        contactWay = intent.getStringExtra("contactWay");
        expState = intent.getStringExtra("expState");
        goodsIcon = intent.getStringExtra("goodsIcon");
        sendDate = intent.getStringExtra("sendDate");

        fillHead();
    }

    private void fillHead() {
        // The header is inflated without a parent and added to the ListView. It is not part of the
        // adapter's data.
        View head = View.inflate(this, R.layout.head_wlinfo, null);
        SimpleDraweeView goodsIV = (SimpleDraweeView) head.findViewById(R.id.iv_head_wlinfo_photo);
        TextView stateTV = (TextView) head.findViewById(R.id.tv_head_wlinfo_state);
        TextView companyTV = (TextView) head.findViewById(R.id.tv_head_wlinfo_company);
        TextView numberTV = (TextView) head.findViewById(R.id.tv_head_wlinfo_number);
        TextView numberTagTV = (TextView) head.findViewById(R.id.tv_head_wlinfo_number_tag);
        numberTagTV.setText(String.format("配送人员："));

        HuSaUtils.getInstance(this).useFrescoLoadImage2View(goodsIV, goodsIcon);
        stateTV.setText(expState);
        companyTV.setText("示例配送");
        // Courier name and contact are joined with no separator. For example, "Li" and "555" show
        // as "Li555".
        numberTV.setText(String.format("%s%s", contacts, contactWay));

        // The header takes list row 0, but ListView passes adapter-relative positions to getView.
        // The first trace therefore still arrives as position 0, and the first/last checks in
        // getView stay correct.
        wlListLV.addHeaderView(head);
    }

    @Override
    public void initWidget() {
        super.initWidget();

        myAdapter = new MyAdapter();
        wlListLV.setAdapter(myAdapter);

        try {
            // Builds the single trace entry. Its keys "AcceptTime" and "AcceptStation" must match
            // the keys getView reads, or that row's text is left unset.
            JSONArray array = new JSONArray();
            JSONObject data = new JSONObject();
            data.put("AcceptTime", sendDate);
            String content = String.format("您的订单正在配送途中，请您准备签收（配送员：%s，联系电话%s）感谢您的耐心等待", contacts, contactWay);
            data.put("AcceptStation", content);
            array.put(data);
            myAdapter.setDataList(array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showLoadingPW() {
        mLoadingPW.showAtLocation(wlListLV, Gravity.CENTER, 0, 0);
    }

    @Override
    public void dismissLoadingPW() {
        mLoadingPW.dismiss();
    }

    private class MyAdapter extends BaseAdapter {

        /**
         * Starts as an empty array, so getCount returns 0 and no rows are drawn until setDataList
         * runs.
         */
        private JSONArray tracesArray = new JSONArray();

        @Override
        public int getCount() {
            return tracesArray.length();
        }

        @Override
        public Object getItem(int position) {
            // If the position is out of range, the JSONException is caught and null is returned.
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
            // Inflates a row only when there is no recycled view. The ViewHolder is stored in the
            // tag, so findViewById runs once per row view.
            if (convertView == null) {
                convertView = View.inflate(HusaWLinfoActivity.this, R.layout.item_wlinfo_list, null);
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
                // The first row hides the upper connector and uses its own dot; every other row
                // shows it. With the one-entry array built here, position 0 is both first and
                // last, so both connectors are hidden.
                if (position == 0) {
                    holder.firstV.setVisibility(View.INVISIBLE);
                    holder.pointIV.setImageDrawable(ContextCompat.getDrawable(HusaWLinfoActivity.this, R.mipmap.ic_wlinfo_frist));
                } else {
                    holder.firstV.setVisibility(View.VISIBLE);
                    holder.pointIV.setImageDrawable(ContextCompat.getDrawable(HusaWLinfoActivity.this, R.mipmap.ic_wlinfo_content));
                }

                if (position == tracesArray.length() - 1) {
                    holder.secondV.setVisibility(View.INVISIBLE);
                } else {
                    holder.secondV.setVisibility(View.VISIBLE);
                }
                // If a key is missing, getString throws before setText. A recycled view then keeps
                // the text of the row it last showed.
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

        /**
         * Replaces the whole array rather than appending to it, then asks the ListView to redraw.
         */
        public void setDataList(JSONArray tracesArray) {
            this.tracesArray = tracesArray;
            notifyDataSetChanged();
        }

        private class ViewHolder {
            private TextView contentTV;
            private TextView timeTV;
            private View firstV, secondV;
            private ImageView pointIV;
        }
    }
}
