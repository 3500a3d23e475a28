/*
 * Shows a confirmation screen for one goods item whose details arrive as intent extras, lets the
 * user set a quantity and a delivery address, and posts the order to the server. initData reads
 * the extras and the cached RMB and HSB balances from preferences. initWidget fills the goods
 * views, then either fetches the default address or takes one from extras. A text watcher on the
 * count field recomputes the totals on every edit, and the plus and minus icons clamp the count.
 * Submitting opens a confirmation dialog that checks the total against the cached balance before
 * submitOrder posts, stores the returned balances and opens the order list.
 */
package com.dralaria.husa.activity.dh;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.activity.me.AddressDetailActivity;
import com.dralaria.husa.activity.me.AddressListActivity;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.net.HusaHttpCallBack;
import com.dralaria.husa.utils.HuSaUtils;
import com.dralaria.husa.utils.KeywordUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.PreferenceHelper;

/**
 * 确认订单页面
 */
public class OrderInfoConfirmActivity extends BaseActivity {

    private static final String TAG = "com.dralaria.husa.activity.dh.OrderInfoConfirmActivity";
    /**
     * Holds the launch intent; goSelectAddress reuses this same object, so the goods extras travel
     * along to the address list.
     */
    private Intent intent;

    @BindView(id = R.id.iv_order_info_confirm_icon)
    private SimpleDraweeView mIconGoodsIV;

    @BindView(id = R.id.tv_order_info_confirm_name)
    private TextView userNameTV;

    @BindView(id = R.id.tv_order_info_confirm_phone)
    private TextView phoneTV;

    @BindView(id = R.id.tv_order_info_confirm_address)
    private TextView addressTV;

    @BindView(id = R.id.tv_order_list_shop_name)
    private TextView mShopNameTV;

    @BindView(id = R.id.tv_order_info_confirm_goods_name)
    private TextView goodsNameTV;

    @BindView(id = R.id.tv_order_info_confirm_goods_money)
    private TextView goodsPricesTV;

    @BindView(id = R.id.et_goods_count)
    private EditText goodsCountET;

    @BindView(id = R.id.et_order_info_confirm_memo)
    private EditText memoET;

    @BindView(id = R.id.tv_order_info_confirm_total)
    private TextView totalTV;

    @BindView(id = R.id.tv_order_info_confirm_count)
    private TextView countTV;

    @BindView(id = R.id.tv_order_info_confirm_pay)
    private TextView payTV;

    @BindView(id = R.id.btn_order_info_confirm_submit,click = true)
    private Button submitBTN;

    @BindView(id = R.id.iv_goods_count_subtract,click = true)
    private ImageView subtractIV;

    @BindView(id = R.id.iv_goods_count_add,click = true)
    private ImageView addIV;

    @BindView(id = R.id.rl_order_info_confirm_select_address,click = true)
    private RelativeLayout selectAddressRL;
    @BindView(id = R.id.rl_order_info_confirm_add_address,click = true)
    private RelativeLayout addAddressRL;
    /**
     * Rebuilt by initConfirmOrderDialog on every submit click; its own submit and cancel listeners
     * dismiss it.
     */
    private AlertDialog confirmOrderAD;
    /**
     * Built once in initWidget; shown while the balance check and order request run, and dismissed
     * on each outcome of them.
     */
    private AlertDialog mProgressDialog;

    /**
     * Copied from the intent extras in initData. priceType picks the currency sign ("Hsb" gives Ｈ,
     * anything else ￥) and which cached balance is checked.
     */
    private String shopName,iconUrl,goodsId,goodsName,priceType;
    private double prices;
    private int quota,curentQuota,stock,sold;
    /**
     * Upper bound for the plus and minus icons, set in initGoods from stock and, when a quota
     * applies, the remaining quota.
     */
    private int goodsCountMax = 0;
    /**
     * Parsed from preferences. They stay null when the stored text is empty or "null", and the
     * confirm dialog treats a null balance as insufficient.
     */
    private Double balanceRMB,balanceHSB;
    /**
     * 用户个人信息
     */
    private String userName,userPhone,userAddress;

    @Override
    public void setRootView() {
        setContentView(R.layout.activity_order_info_confirm);
    }

    @Override
    public void initData() {
        super.initData();
        intent = getIntent();
        shopName = intent.getStringExtra("shopName");
        iconUrl = intent.getStringExtra("iconUrl");
        goodsId = intent.getStringExtra("goodsId");
        goodsName = intent.getStringExtra("goodsName");
        // Numeric extras default to zero when absent, so a missing stock leaves a count limit of
        // 0.
        prices = intent.getDoubleExtra("prices", 0);
        priceType = intent.getStringExtra("priceType");
        quota = intent.getIntExtra("quota", 0);
        curentQuota = intent.getIntExtra("curentQuota", 0);
        stock = intent.getIntExtra("stock", 0);
        sold = intent.getIntExtra("sold", 0);

        // These keys are the ones submitOrder rewrites after a successful purchase.
        String tempRMB = PreferenceHelper.readString(OrderInfoConfirmActivity.this, "husa_config", "user_rmb","");
        String tempHSB = PreferenceHelper.readString(OrderInfoConfirmActivity.this, "husa_config", "user_hsb","");

        if (!"null".equals(tempRMB) && !"".equals(tempRMB)){
            balanceRMB = Double.valueOf(tempRMB);
        }

        if (!"null".equals(tempHSB) && !"".equals(tempHSB)){
            balanceHSB = Double.valueOf(tempHSB);
        }
    }

    @Override
    public void initWidget() {
        // initGoods reads priceType and prices, so initData must already have filled them before
        // this runs.
        super.initWidget();
        titleTV.setText("确认订单");
        rightTV.setVisibility(View.GONE);
        initGoods();
        initProgressDialog();

        intent = getIntent();
        // When the Ifrom extra equals this class's name, the address comes from the name, mobile
        // and address extras and no request is made. Otherwise the server's default address is
        // fetched.
        if (!TextUtils.equals(intent.getStringExtra("Ifrom"),"OrderInfoConfirmActivity")) {
            loadDefualtAddress();//加载默认地址
        }else {
            selectAddressRL.setVisibility(View.VISIBLE);
            addAddressRL.setVisibility(View.GONE);
            userName = intent.getStringExtra("name");
            userPhone = intent.getStringExtra("mobile");
            userAddress = intent.getStringExtra("address");
            userNameTV.setText(userName);
            phoneTV.setText(userPhone);
            addressTV.setText(userAddress);
        }
    }

    @Override
    public void widgetClick(View v) {
        super.widgetClick(v);
        switch (v.getId()){
            case R.id.rl_order_info_confirm_add_address ://添加地址
                goAddAddress();
                break ;
            case R.id.rl_order_info_confirm_select_address ://选择地址
                goSelectAddress();
                break ;
            case R.id.btn_order_info_confirm_submit://兑换
                // userName can hold the text "null" after a default-address reply with a JSON null
                // name, so that text counts as having no address, the same as empty.
                if (TextUtils.isEmpty(userName) || "null".equals(userName)){
                    showToast("你还没有收货地址。");
                }else if (TextUtils.isEmpty(goodsCountET.getText())){
                    showToast("请输入商品数量");
                }else {
                    initConfirmOrderDialog();
                    confirmOrderAD.show();
                }
                break ;
        }
    }

    private void goSelectAddress() {
        // setClass retargets the launch intent, so the goods extras go along with the Ifrom
        // marker; the chosen address comes back through onActivityResult.
        intent.setClass(this,AddressListActivity.class);
        intent.putExtra("Ifrom", "OrderInfoConfirmActivity");
        startActivityForResult(intent ,0x67);

    }

    private void goAddAddress() {
        // A fresh intent that carries only isNew, unlike goSelectAddress, which forwards the
        // launch extras.
        Intent intent = new Intent(this, AddressDetailActivity.class);
        intent.putExtra("isNew", true);
        startActivityForResult(intent, 0x66);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Dispatch is on resultCode, not requestCode, so an address is applied only when the
        // address screen finishes with 0x66 or 0x67. Any other result leaves the current address
        // as it was. Both branches also show the select row and hide the add row.
        switch (resultCode) {
            case 0x66://添加地址界面

                userName = data.getStringExtra("name");
                userPhone = data.getStringExtra("mobile");
                userAddress = data.getStringExtra("address");
                userNameTV.setText(userName);
                phoneTV.setText(userPhone);
                addressTV.setText(userAddress);

                selectAddressRL.setVisibility(View.VISIBLE);
                addAddressRL.setVisibility(View.GONE);
                break;
            case 0x67://选择地址界面
                userName = data.getStringExtra("name");
                userPhone = data.getStringExtra("mobile");
                userAddress = data.getStringExtra("address");
                userNameTV.setText(userName);
                phoneTV.setText(userPhone);
                addressTV.setText(userAddress);
                selectAddressRL.setVisibility(View.VISIBLE);
                addAddressRL.setVisibility(View.GONE);
                break;
        }


    }

    /**
     * 初始化商品信息
     */
    private void initGoods( ) {

        HuSaUtils.getInstance(this).useFrescoLoadImage2View(mIconGoodsIV,iconUrl);
        goodsNameTV.setText(goodsName);
        String s1 = "";
        if (priceType.equals("Hsb")) {
            s1 = "Ｈ";
        } else {
            s1 = "￥";
        }
        // Example: prices 12.5 with priceType "Rmb" shows "￥ 12.5".
        goodsPricesTV.setText(String.format("%s %s", s1, prices));

        String p = s1 + prices;
        // The totals start at one item; the watcher rewrites them once the count field changes.
        String total = String.format("共1件商品      合计：%s", p);
        SpannableString memoSS = KeywordUtil.matcherSearchTitle(Color.parseColor("#c61a2a"), total,p);
        totalTV.setText(memoSS);

        String pay = String.format("实付：%s", p);
        SpannableString memoPaySS = KeywordUtil.matcherSearchTitle(Color.parseColor("#c61a2a"), pay,p);
        payTV.setText(memoPaySS);


        // Example: stock 10, quota 2 and curentQuota 1 give a limit of 1. With quota 0, the limit
        // is the stock, 10.
        goodsCountMax = stock;
        if (quota >= 1) {
            goodsCountMax = Math.min(curentQuota, stock);
        }

        // The watcher is attached before the zero check, so setting "0" also rewrites the totals
        // and count label to zero.
        goodsCountET.addTextChangedListener(watcher);

        // A final copy so the click listeners below can read the limit.
        final int countLimit = goodsCountMax;

        if (goodsCountMax == 0){
            goodsCountET.setText("0");
        }

        addIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String count = goodsCountET.getText().toString();
                // An empty field counts as 1, so one tap on plus gives 2.
                if (TextUtils.isEmpty(count)){
                    count = "1";
                }

                int c = Integer.valueOf(count);
                    c++;

                // Example: with countLimit 3 and the field at 3, c becomes 4, is set back to 3,
                // and the toast is shown.
                if (c > countLimit){
                    c = countLimit;
                    showToast("不能超出限购数量");
                }

                goodsCountET.setText(String.valueOf(c));
            }
        });

        subtractIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String count = goodsCountET.getText().toString();
                if (TextUtils.isEmpty(count)){
                    count = "1";
                }

                int c = Integer.valueOf(count);
                // Never goes below 1 nor above the limit: 2 becomes 1, and 1 stays 1.
                if (--c <= 1){
                    // Math.min makes the floor 0 when countLimit is 0, matching the "0" the field
                    // was given above.
                    c = Math.min(1, countLimit);
                }
                goodsCountET.setText(String.valueOf(c));
            }
        });

    }

    /**
     * Rebuilds the total line, the pay line and the X count label from each edit of the count
     * field.
     */
    private TextWatcher watcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            KJLoger.log(TAG, "=====onTextChanged======" + s);
            // an emptied count field has no number to price
            if (TextUtils.isEmpty(s)) {
                return;
            }
            // Example: prices 12.5 and the text "3" give "￥37.5". The count text is parsed as a
            // double and multiplied by the unit price.
            String p = (priceType.equals("Hsb")?"Ｈ":"￥") + prices * Double.valueOf(s.toString());
            String total = String.format("共%s件商品      合计：%s", s, p);
            SpannableString memoSS = KeywordUtil.matcherSearchTitle(Color.parseColor("#c61a2a"), total,p);
            totalTV.setText(memoSS);
            String pay = String.format("实付：%s", p);
            SpannableString memoPaySS = KeywordUtil.matcherSearchTitle(Color.parseColor("#c61a2a"), pay,p);
            payTV.setText(memoPaySS);
            countTV.setText(String.format("X%s", s));


        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            KJLoger.log(TAG, "=====beforeTextChanged======" + s);

        }

        @Override
        public void afterTextChanged(Editable s) {
            KJLoger.log(TAG, "===afterTextChanged========" + s.toString());
        }
    };

    /**
     * 加载默认收货地址
     */

    private void loadDefualtAddress() {
        // Sends only the base parameters; the callback fills the address fields and picks which
        // address row is visible.
        HuSaHttpParams params = new HuSaHttpParams(this);

        http.post("https://app.shop.example/app/address/getdef", params, false, new HusaHttpCallBack(this) {

            @Override
            public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
                super.onSuccesHusa(jsonObject);
                KJLoger.log(TAG, "=============" + jsonObject);
                try {

                    // Android's getString returns the text "null" for a JSON null, so the fields
                    // may hold that text. A missing key throws and is caught below, leaving the
                    // views unchanged.
                    JSONObject data = jsonObject.getJSONObject("data");
                    userName = data.getString("name");
                    userPhone = data.getString("mobile");
                    // Example: "A-B-C" is shown as "A B C".
                    userAddress = data.getString("address").replace("-"," ");
                    userNameTV.setText(userName);
                    phoneTV.setText(userPhone);
                    addressTV.setText(userAddress);

                    // A JSON null name shows the add-address row, and only this branch opens the
                    // set-address prompt.
                    if (data.isNull("name")){
                        selectAddressRL.setVisibility(View.GONE);
                        addAddressRL.setVisibility(View.VISIBLE);
                        showSettingAddress();
                    }else {
                        // A name that is the text "null" also shows the add row, but without the
                        // prompt.
                        if (data.getString("name") == null || data.getString("name").equals("null")){
                            selectAddressRL.setVisibility(View.GONE);
                            addAddressRL.setVisibility(View.VISIBLE);
                        }else {
                            selectAddressRL.setVisibility(View.VISIBLE);
                            addAddressRL.setVisibility(View.GONE);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                KJLoger.log(TAG, "=============" + strMsg);
            }

        });

    }

    /**
     * 跳转设置收货地址
     */
    private void showSettingAddress() {
        View view = View.inflate(this, R.layout.dialog_note_message, null);
        TextView messageTV = (TextView) view.findViewById(R.id.tv_note_message);
        TextView canclTV = (TextView) view.findViewById(R.id.tv_note_message_cancl);
        TextView submitTV = (TextView) view.findViewById(R.id.tv_note_message_submit);

        messageTV.setText("您还没有收货地址，快去设置一个吧。");
        submitTV.setText("去设置");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setView(view);

        // The prompt is not cancelable, so the user must choose. Cancel leaves this screen through
        // onBackPressed; submit opens the new-address screen.
        builder.setCancelable(false);

        final AlertDialog delDialog = builder.create();

        delDialog.show();

        canclTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delDialog.dismiss();
                onBackPressed();
            }
        });

        submitTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delDialog.dismiss();
                Intent intent = new Intent(OrderInfoConfirmActivity.this, AddressDetailActivity.class);
                intent.putExtra("isNew", true);
                intent.putExtra("Ifrom", "OrderInfoConfirmActivity");
                // Passes request code 0x67, but onActivityResult acts on the result code the
                // detail screen returns, not on this number.
                startActivityForResult(intent ,0x67);
            }
        });
    }


    /**
     * 确认订单提示框
     */
    private void initConfirmOrderDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View view = View.inflate(this, R.layout.dialog_goods_confirm_order, null);

        final TextView messageTV = (TextView) view.findViewById(R.id.tv_goods_confirm_order_message);
        TextView submitTV = (TextView) view.findViewById(R.id.tv_goods_confirm_order_submit);
        TextView canclTV = (TextView) view.findViewById(R.id.tv_goods_confirm_order_cancl);

        TextView userNameTV = (TextView) view.findViewById(R.id.tv_goods_confirm_username);
        TextView phoneTV = (TextView) view.findViewById(R.id.tv_goods_confirm_phone);//手机
        TextView addressTV = (TextView) view.findViewById(R.id.tv_goods_confirm_address);

        // The total is fixed when the dialog is built. widgetClick builds it only after checking
        // that the count text is non-empty. Example: 12.5 times "2" is 25.0.
        final double totalPrices = prices * Double.valueOf(goodsCountET.getText().toString());

        String message = String.format("你本次消费  %s%s",(priceType.equals("Hsb")?"H":"￥"),totalPrices);
        // Example: with priceType "Rmb" the message reads "你本次消费  ￥25.0", and "￥25.0" is passed as
        // the part to highlight.
        SpannableString memoSS = KeywordUtil.matcherSearchTitle(Color.parseColor("#cc0000"), message,(priceType.equals("Hsb")?"H":"￥")+totalPrices);
        messageTV.setText(memoSS);


        submitTV.setClickable(true);
        canclTV.setClickable(true);

        // With cancelling off, the dialog closes only through its own submit or cancel text.
        builder.setCancelable(false);

        // These local views shadow the activity fields of the same names and repeat the current
        // address inside the dialog.
        userNameTV.setText(userName);
        phoneTV.setText(userPhone);
        addressTV.setText(userAddress);

        submitTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                confirmOrderAD.dismiss();
                // The progress dialog is shown before the balance check, so each
                // insufficient-balance branch dismisses it again.
                mProgressDialog.show();
                // The RMB balance is checked when priceType is "Rmb", the HSB balance otherwise.
                // The order is sent only when the total does not exceed that balance.
                if (priceType.equals("Rmb")){
                    if (balanceRMB != null && totalPrices <= balanceRMB){
                        submitOrder();
                    }else {
                        mProgressDialog.dismiss();
                        showToast("账户余额不足");
                    }
                }else {
                    if (balanceHSB != null && totalPrices <= balanceHSB){
                        submitOrder();
                    }else {
                        mProgressDialog.dismiss();
                        showToast("账户余额不足");
                    }

                }
            }
        });
        canclTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmOrderAD.dismiss();
                mProgressDialog.dismiss();
            }
        });

        builder.setView(view);
        confirmOrderAD = builder.create();
    }

    private void initProgressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(OrderInfoConfirmActivity.this);
        // The message text comes from a string resource.
        builder.setMessage(getResources().getString(R.string.str_qiniu_up));
        mProgressDialog = builder.create();
    }


    private void submitOrder() {
        // Sends the current address fields, memo and count. The count goes as the raw text of the
        // field.
        HuSaHttpParams params = new HuSaHttpParams(this);
        params.put("goodsId", goodsId);
        params.put("name", userName);
        params.put("address", userAddress);
        params.put("mobile", userPhone);
        params.put("priceType", priceType);
        params.put("memo", memoET.getText().toString());
        params.put("count", goodsCountET.getText().toString());

        KJLoger.log(TAG, "==============" + params.getUrlParams());

        http.post("https://app.shop.example/app/order/buyv2", params, false, new HusaHttpCallBack(this) {

            @Override
            public void onSuccesHusa(JSONObject jsonObject) {
                mProgressDialog.dismiss();
                KJLoger.log(TAG, "==============" + jsonObject);
                try {
                    JSONObject data = jsonObject.getJSONObject("data");
                    // Stores the returned balances under the keys initData reads, so a later
                    // confirm screen checks against them.
                    PreferenceHelper.write(OrderInfoConfirmActivity.this, "husa_config", "user_hsb",data.getString("hsb"));
                    PreferenceHelper.write(OrderInfoConfirmActivity.this, "husa_config", "user_rmb",data.getString("rmb"));


                    // Opens the order list and finishes this screen, then shows the server's msg
                    // text.
                    Intent intent = new Intent(OrderInfoConfirmActivity.this, OrderListActivity.class);
                    startActivity(intent);
                    finish();
                    showToast(jsonObject.getString("msg"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                // Any failure dismisses the progress dialog and shows the failure text.
                super.onFailure(errorNo, strMsg);
                mProgressDialog.dismiss();
                showToast(strMsg);
            }

        });

    }

    @Override
    public void showLoadingPW() {
        // Anchored through the add-address row and centered with no offset.
        mLoadingPW.showAtLocation(addAddressRL, Gravity.CENTER, 0, 0);
    }

    @Override
    public void dismissLoadingPW() {
        mLoadingPW.dismiss();
    }

}
