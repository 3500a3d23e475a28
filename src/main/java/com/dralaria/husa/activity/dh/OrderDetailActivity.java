/*
 * Loads one order from the server and shows its goods, buyer, timestamps, total and delivery
 * method. initData takes the order id from the "id" extra and posts it; on success fillOrder
 * parses data.orderInfo and data.goodsInfo. fillOrder fills the views, sets the action button by
 * order status and sets up the logistics button by delivery type. The logistics button carries an
 * '&'-joined string of five fields in its tag; goHusaWL or goThirdWL split it back into extras for
 * HusaWLinfoActivity or WLinfoActivity. Confirming receipt reloads the order, while deleting it
 * leaves the screen.
 */
package com.dralaria.husa.activity.dh;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.net.HusaHttpCallBack;
import com.dralaria.husa.utils.GoodsType;
import com.dralaria.husa.utils.HuSaUtils;
import com.dralaria.husa.utils.KeywordUtil;
import com.dralaria.husa.utils.OrderStatus;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

/**
 * 订单详情
 */

public class OrderDetailActivity extends BaseActivity {
    private static final String TAG = OrderDetailActivity.class.getName();
    /**
     * This one id is sent as the "id" parameter in the detail, confirm and delete requests.
     */
    private String orderId;//订单id
    /**
     * Set only in fillOrder. Tapping the shop name before the order has loaded sends a null
     * goodsId.
     */
    private String goodsId;//商品id

    @BindView(id = R.id.tv_order_detail_order_number)
    private TextView orderNumberTV;//订单号
    @BindView(id = R.id.tv_order_detail_goods_state)
    private TextView orderStatusTV;//订单状态
    /**
     * click = true routes taps to widgetClick. For the two buttons bound the same way, fillOrder
     * later calls setOnClickListener, and Android keeps only the newest listener.
     */
    @BindView(id = R.id.tv_order_detail_shop_name, click = true)
    private TextView shopNameTV;//商品类型
    @BindView(id = R.id.iv_order_detail_goods_icon)
    private SimpleDraweeView goodsIconIV;//商品图標
    @BindView(id = R.id.tv_order_detail_goods_name)
    private TextView goodsNameTV;//商品名称
    @BindView(id = R.id.tv_order_detail_goods_count)
    private TextView goodsCountTV;//商品數量
    @BindView(id = R.id.tv_order_detail_goods_money)
    private TextView goodsPriceTV;//商品價格
    @BindView(id = R.id.tv_order_detail_goods_total_count)
    private TextView totalCountTV;//總共商品數量
    @BindView(id = R.id.tv_order_detail_goods_total_money)
    private TextView totalMoneyTV;//商品總金額
    @BindView(id = R.id.tv_order_detail_username)
    private TextView userNameTV;//用戶名字
    @BindView(id = R.id.tv_order_detail_phone)
    private TextView phoneTV;//用戶電話
    @BindView(id = R.id.tv_order_detail_location)
    private TextView locationTV;//用戶地址
    @BindView(id = R.id.tv_order_detail_fk_time)
    private TextView fkTimeTV;//付款時間
    @BindView(id = R.id.tv_order_detail_fh_time)
    private TextView fhTimeTV;//發貨時間
    @BindView(id = R.id.tv_order_detail_wc_time)
    private TextView wcTimeTV;//完成時間
    @BindView(id = R.id.tv_order_detail_psfs)
    private TextView psfsTV;//配送方式
    @BindView(id = R.id.btn_order_detail_ok, click = true)
    private Button okOrDelBTN;//確認收貨或刪除訂單
    @BindView(id = R.id.btn_order_detail_wl, click = true)
    private Button wlBTN;//物流詳情
    @BindView(id = R.id.tv_order_detail_goods_wl)
    private TextView wlTV;//物流詳情的TV
    @BindView(id = R.id.iv_order_detail_wl)
    private ImageView wlIV;//物流詳情的IV
    @BindView(id = R.id.btn_order_detail_server, click = true)
    private Button serverBTN;//联系客服

    @Override
    public void setRootView() {
        setContentView(R.layout.activity_order_detail);
    }

    @Override
    public void initData() {
        super.initData();

        Intent intent = getIntent();
        orderId = intent.getStringExtra("id");

        loadOrderData();//加載訂單信息
    }

    @Override
    public void initWidget() {
        super.initWidget();

        titleTV.setText("订单详情");
        rightTV.setVisibility(View.GONE);
    }

    @Override
    public void widgetClick(View v) {
        super.widgetClick(v);

        Intent intent;
        // Only the shop-name view is handled here; the other buttons get listeners in fillOrder.
        switch (v.getId()) {
            case R.id.tv_order_detail_shop_name:
                intent = new Intent(this, GoodsDetaiActivity.class);
                intent.putExtra("goodsId", goodsId);
                intent.putExtra("goodsName", goodsNameTV.getText().toString());
                startActivity(intent);
                break;
        }
    }

    private void loadOrderData() {
        HuSaHttpParams params = new HuSaHttpParams(this);
        params.put("id", orderId);

        // On success the "data" object is passed to fillOrder. A JSONException from parsing is
        // caught here, which can leave the views partly filled.
        http.post("http://app.shop.example/app/order/detail", params, false, new HusaHttpCallBack(this) {
            @Override
            public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
                super.onSuccesHusa(jsonObject);
                KJLoger.log(TAG, "==========" + jsonObject);
                try {
                    JSONObject data = jsonObject.getJSONObject("data");
                    fillOrder(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                showToast(strMsg);
                // On failure the error message is shown and the screen is closed, since there is
                // nothing to display.
                onBackPressed();
            }
        });
    }

    private void deleteOrder(String orderId) {
        HuSaHttpParams params = new HuSaHttpParams(this);
        params.put("id", orderId);

        http.post("http://app.shop.example/app/order/delete", params, false, new HttpCallBack() {
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                KJLoger.log(TAG, "==========" + t);
                try {
                    JSONObject jsonObject = new JSONObject(t);
                    // Only the code "000000" counts as success. Any other code is ignored without
                    // feedback, and the screen stays open.
                    if ("000000".equals(jsonObject.getString("code"))) {
                        showToast(jsonObject.getString("msg"));
                        onBackPressed();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                KJLoger.log(TAG, "==========" + strMsg);
            }
        });
    }

    /**
     * getString and getJSONArray throw JSONException for a missing key. The exception reaches the
     * catch in loadOrderData's callback, and views set before that point keep their new values.
     */
    private void fillOrder(JSONObject data) throws JSONException {
        JSONObject orderInfo = data.getJSONObject("orderInfo");
        JSONObject goodsInfo = data.getJSONObject("goodsInfo");

        String status = orderInfo.getString("status");
        String count = orderInfo.getString("count");
        String priceType = orderInfo.getString("priceType");
        String price = orderInfo.getString("price");
        String sendType = orderInfo.getString("sendType");
        String sendDate = orderInfo.getString("sendDate");
        String finishDate = orderInfo.getString("finishDate");
        goodsId = orderInfo.getString("goodsId");
        final String express;//第三方物流公司编码
        final String expressName;//第三方物流公司
        final String waybill;//第三方物流單號
        final String contacts;//配送人员
        final String contactWay;
        express = orderInfo.getString("express");
        expressName = orderInfo.getString("expressName");
        waybill = orderInfo.getString("waybill");
        contacts = orderInfo.getString("contacts");
        contactWay = orderInfo.getString("contactWay");
        JSONArray imageList = goodsInfo.getJSONArray("imageList");


        // A JSON null read with getString comes back as the text "null". These three fields are
        // changed to "" so the labels show nothing instead of "null".
        if (sendType == null || "null".equals(sendType)) sendType = "";
        if (sendDate == null || "null".equals(sendDate)) sendDate = "";
        if (finishDate == null || "null".equals(finishDate)) finishDate = "";
        // count must be an integer string and price a decimal string; parseInt and parseDouble
        // throw otherwise.
        int countInt = Integer.parseInt(count);
        double priceDouble = Double.parseDouble(price);

        // The total is rounded half-up to two decimals to remove floating-point noise. For
        // example, count 3 and price 0.1 give 0.30000000000000004, which becomes 0.3 and is shown
        // as "0.3".
        double p = BigDecimal.valueOf(countInt * priceDouble).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

        orderNumberTV.setText(String.format("订单号：%s", orderInfo.getString("id")));
        orderStatusTV.setText(OrderStatus.valueOf(status).getDesc());
        shopNameTV.setText(GoodsType.valueOf(goodsInfo.getString("goodsType")).getDesc());
        goodsNameTV.setText(orderInfo.getString("goodsName"));
        goodsCountTV.setText(String.format("X%s", count));
        // A priceType of "Hsb" is prefixed with "H"; any other value is prefixed with "￥". The
        // same rule is used for the total on the next lines.
        goodsPriceTV.setText(String.format("%s%s", priceType.equals("Hsb") ? "H" : "￥", price));
        totalCountTV.setText(String.format("共%s件商品", count));
        String money = String.format("付款：%s%s", priceType.equals("Hsb") ? "H" : "￥", String.valueOf(p));
        // The colour, the full "付款：…" text and the amount text are passed to
        // KeywordUtil.matcherSearchTitle. The result is set as the total's spannable text.
        SpannableString moneySS = KeywordUtil.matcherSearchTitle(Color.parseColor("#333333"), money, String.valueOf(p));
        totalMoneyTV.setText(moneySS);
        userNameTV.setText(orderInfo.getString("name"));
        phoneTV.setText(orderInfo.getString("mobile"));
        locationTV.setText(orderInfo.getString("address"));
        fkTimeTV.setText(String.format("付款时间：%s", orderInfo.getString("payDate")));
        fhTimeTV.setText(String.format("发货时间：%s", sendDate));
        wcTimeTV.setText(String.format("完成时间：%s", finishDate));

        // OrderStatus.valueOf throws IllegalArgumentException if the status is not an enum
        // constant name. Each branch compares descriptions, so constants that share a description
        // are treated the same.
        if (OrderStatus.Finished.getDesc().equals(OrderStatus.valueOf(status).getDesc())) {
            okOrDelBTN.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_round_rectangle_r_r));
            okOrDelBTN.setText("删除订单");
            okOrDelBTN.setTextColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_w_bg));
            okOrDelBTN.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteOrder(orderId);
                }
            });

            wlTV.setVisibility(View.GONE);
            wlIV.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.ic_order_detail_yishouhuo));
        } else if (OrderStatus.Send.getDesc().equals(OrderStatus.valueOf(status).getDesc())) {
            okOrDelBTN.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_round_rectangle_r_r));
            okOrDelBTN.setText("确认收货");
            okOrDelBTN.setTextColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_w_bg));
            okOrDelBTN.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmOrder(orderId);
                }
            });

            wlTV.setVisibility(View.VISIBLE);
            wlIV.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.ic_order_detail_yunshuzhong));
        } else if (OrderStatus.Payd.getDesc().equals(OrderStatus.valueOf(status).getDesc())) {
            okOrDelBTN.setVisibility(View.GONE);
        }
        String wlTaginfo;
        // Only the exact value "Third" takes the third-party branch. Every other value, including
        // "" after the null cleanup, takes the own-delivery branch.
        if ("Third".equals(sendType)) {//第三方配送
            // The field order is code, waybill, status text, first image, company name, and
            // goThirdWL reads the same indexes. A value containing '&' would shift the fields that
            // follow it. imageList.getString(0) throws if the list is empty.
            wlTaginfo = express +
                    "&" + waybill +
                    "&" + OrderStatus.valueOf(status).getDesc() +
                    "&" + imageList.getString(0) +
                    "&" + expressName;
            psfsTV.setText(String.format("配送方式：%s %s", expressName, waybill));
            // The listener is attached only when both company code and waybill are present.
            // Otherwise only the toast appears, and the button does nothing from this code.
            if (TextUtils.isEmpty(express) || "null".equals(express) || TextUtils.isEmpty(waybill) || "null".equals(waybill)) {
                showToast("不好意思，该商品目前暂无物流数据。");
            } else {
                wlBTN.setTag(wlTaginfo);
                wlBTN.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String wlinfo = (String) view.getTag();
                        goThirdWL(wlinfo);
                    }
                });
            }
        } else {//自有配送
            // The field order is contacts, contactWay, status text, first image, sendDate, which
            // goHusaWL reads by the same indexes. sendDate is last and can be "" after cleanup.
            wlTaginfo = contacts +
                    "&" + contactWay +
                    "&" + OrderStatus.valueOf(status).getDesc() +
                    "&" + imageList.getString(0) +
                    "&" + sendDate;
            psfsTV.setText(String.format("配送方式：示例配送 %s %s", contacts, contactWay));

            // No listener is attached when the courier name or contact is missing or "null".
            if (TextUtils.isEmpty(contacts) || "null".equals(contacts) || TextUtils.isEmpty(contactWay) || "null".equals(contactWay)) {
            } else {
                wlBTN.setTag(wlTaginfo);
                wlBTN.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String wlinfo = (String) view.getTag();
                        goHusaWL(wlinfo);
                    }
                });
            }

        }
        serverBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goKf();
            }
        });
        HuSaUtils.getInstance(this).useFrescoLoadImage2View(goodsIconIV, imageList.getString(0));
    }

    private void goHusaWL(String wlinfo) {
        if (!TextUtils.isEmpty(wlinfo)) {
            // keep trailing empty fields, e.g. an empty sendDate
            String contacts = wlinfo.split("&", -1)[0];
            String contactWay = wlinfo.split("&", -1)[1];
            String expState = wlinfo.split("&", -1)[2];
            String goodsIcon = wlinfo.split("&", -1)[3];
            // For example, "A&B&C&D&" yields five elements with the -1 limit. Without it the
            // trailing empty field is dropped, and index 4 would throw.
            String sendDate = wlinfo.split("&", -1)[4];
            Intent intent = new Intent(this, HusaWLinfoActivity.class);
            intent.putExtra("contacts", contacts);
            intent.putExtra("contactWay", contactWay);
            intent.putExtra("expState", expState);
            intent.putExtra("goodsIcon", goodsIcon);
            intent.putExtra("sendDate", sendDate);
            startActivity(intent);
        }
    }

    private void goThirdWL(String wlinfo) {
        if (!TextUtils.isEmpty(wlinfo)) {
            // The same five-field split as goHusaWL, but following the third-party layout built in
            // fillOrder.
            String expCode = wlinfo.split("&", -1)[0];
            String expNo = wlinfo.split("&", -1)[1];
            String expState = wlinfo.split("&", -1)[2];
            String goodsIcon = wlinfo.split("&", -1)[3];
            String expName = wlinfo.split("&", -1)[4];
            Intent intent = new Intent(this, WLinfoActivity.class);
            intent.putExtra("expCode", expCode);
            intent.putExtra("expNo", expNo);
            intent.putExtra("expState", expState);
            intent.putExtra("goodsIcon", goodsIcon);
            intent.putExtra("expName", expName);
            startActivity(intent);
        }
    }

    private void goKf() {
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:4000123456"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void confirmOrder(String orderId) {
        HuSaHttpParams params = new HuSaHttpParams(this);
        params.put("id", orderId);

        http.post("http://app.shop.example/app/order/confirm", params, false, new HttpCallBack() {
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                KJLoger.log(TAG, "==========" + t);
                try {
                    JSONObject jsonObject = new JSONObject(t);
                    // After a successful confirm, the order is loaded again so the status, button
                    // and logistics section are rebuilt from the server's answer.
                    if ("000000".equals(jsonObject.getString("code"))) {
                        showToast(jsonObject.getString("msg"));
                        loadOrderData();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                KJLoger.log(TAG, "==========" + strMsg);
            }
        });
    }

    @Override
    public void showLoadingPW() {
        // The loading popup is anchored to orderNumberTV, a view from this activity's layout.
        mLoadingPW.showAtLocation(orderNumberTV, Gravity.CENTER, 0, 0);
    }

    @Override
    public void dismissLoadingPW() {
        mLoadingPW.dismiss();
    }
}
