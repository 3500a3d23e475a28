/*
 * Shows a gift or goods item passed in through intent extras and lets a logged-in user redeem it.
 * initData reads the item id and name from the intent and the cached balances from preferences,
 * then posts a detail request. Its response sets price and priceType, fills the image banner and
 * loads an asset HTML template into the web view. Redeeming checks the price against the balance
 * for that price type, collects shipping details in a dialog and posts an order. A successful
 * order writes the returned balances back to preferences and to the in-memory fields.
 */
package com.dralaria.husa.activity.dh;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.holder.Holder;
import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.ui.ProgressWebView;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.utils.HuSaUtils;
import com.dralaria.husa.utils.RewardType;
import com.dralaria.husa.utils.ScreenTools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.PreferenceHelper;

/**
 * 礼品、商品详情
 * <p>
 * Function: 显示并添加商品、礼品详情数据
 */
public class GoodsDetaiActivity extends BaseActivity {
    @BindView(id = R.id.tv_goods_detail_name)
    private TextView nameTV;

    @BindView(id = R.id.tv_goods_detail_price)
    private TextView priceTV;

    @BindView(id = R.id.btn_goods_detail_dh, click = true)
    private Button dhBTN;

    @BindView(id = R.id.cb_goods_detail_banner)
    private ConvenientBanner goodsDetailBanner;

    @BindView(id = R.id.wv_goods_detail_content)
    private ProgressWebView contentWV;

    private String[] imageList;

    private String goodsId = "";

    private String goodsName = "";

    private String TAG = "com.dralaria.husa.activity.dh.GoodsDetaiActivity";

    /**
     * In-memory balances; submitDH compares the item price against one of them, and a successful
     * order refreshes both.
     */
    private double balanceRMB = 0;

    private double balanceHSB = 0;

    private String address = "";

    /**
     * Both stay at their defaults until the detail response arrives; priceType must name a
     * RewardType constant.
     */
    private double goodsPrice = 0;

    private String priceType = "";

    /**
     * Shipping details, captured when the address dialog is submitted and sent by submitOrder.
     */
    private String userName = "";

    private String userPhone = "";

    private String userAddress = "";

    /**
     * Shown while an order is posting and dismissed on both success and failure.
     */
    private AlertDialog mProgressDialog;

    private AlertDialog addressAD;

    @Override
    public void setRootView() {
        setContentView(R.layout.activity_goods_detail);
    }

    @Override
    public void initData() {
        super.initData();

        Intent intent = getIntent();
        imageList = intent.getStringArrayExtra("imageList");
        goodsId = intent.getStringExtra("goodsId");
        goodsName = intent.getStringExtra("goodsName");
        address = PreferenceHelper.readString(GoodsDetaiActivity.this, "husa_config", "user_address", "");

        // An empty stored value leaves the matching balance at 0.
        String tempRMB = PreferenceHelper.readString(GoodsDetaiActivity.this, "husa_config", "user_rmb", "");
        String tempHSB = PreferenceHelper.readString(GoodsDetaiActivity.this, "husa_config", "user_hsb", "");
        if (tempRMB != "" && !"".equals(tempRMB)) {
            balanceRMB = Double.valueOf(tempRMB);
        }
        if (tempHSB != "" && !"".equals(tempHSB)) {
            balanceHSB = Double.valueOf(tempHSB);
        }
        // Asynchronous: price, banner and page content are filled in only when the response
        // arrives.
        loadGoodsDetailData();
    }

    @Override
    public void initWidget() {
        super.initWidget();

        dhBTN = (Button) findViewById(R.id.btn_goods_detail_dh);
        dhBTN.setOnClickListener(this);
        titleTV.setText("礼品详情");
        rightTV.setVisibility(View.GONE);

        nameTV.setText(goodsName);

        ViewGroup.LayoutParams layoutParams = goodsDetailBanner.getLayoutParams();
        // Setting the height to the screen width gives a square banner on a full-width layout.
        layoutParams.height = ScreenTools.instance(GoodsDetaiActivity.this).getScreenWidth();
        goodsDetailBanner.setLayoutParams(layoutParams);

        initProgressDialog();
        initAddressDialog();
    }

    private void loadGoodsDetailData() {
        HuSaHttpParams params = new HuSaHttpParams(GoodsDetaiActivity.this);
        params.put("id", goodsId);

        http.post("http://203.0.113.10/app/goods/detail", params, new HttpCallBack() {

            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                KJLoger.log(TAG, "=========" + t);
                try {
                    JSONObject jsonObject = new JSONObject(t);

                    // Only this code counts as success; any other code leaves the screen unfilled
                    // and gives no message.
                    if ("000000".equals(jsonObject.getString("code"))) {
                        JSONObject data = jsonObject.getJSONObject("data");

                        String content = data.getString("content");
                        // With no imageList in the response the banner gets no pages.
                        if (!data.isNull("imageList")) {
                            JSONArray imageList = data.getJSONArray("imageList");
                            List<String> images = new ArrayList<>();

                            for (int i = 0; i < imageList.length(); i++) {
                                images.add(imageList.getString(i));
                            }

                            initBanner(images);
                        }

                        String p = data.getString("price");
                        // A non-numeric price throws NumberFormatException, a subclass of
                        // IllegalArgumentException, which the second catch handles.
                        goodsPrice = Double.valueOf(p);
                        priceType = data.getString("priceType");

                        // An unknown priceType makes valueOf throw IllegalArgumentException, so
                        // the price label and the web content are both skipped.
                        priceTV.setText(p + RewardType.valueOf(priceType).getDesc());

                        // Must run after priceType is set, because the template fills &type& from
                        // it; since valueOf already passed above, the same call inside cannot
                        // throw.
                        initContentWebView(content);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                KJLoger.log(TAG, "=========" + strMsg);
            }
        });
    }

    private void initContentWebView(String webContent) {

        try {
            InputStream in = getResources().getAssets().open("goods.html");
            InputStreamReader reader = new InputStreamReader(in, "utf8");
            BufferedReader bufferedReader = new BufferedReader(reader);
            StringBuffer sb = new StringBuffer();

            // Blank lines are dropped and the rest are joined with no separator, so the template
            // becomes a single line.
            while (bufferedReader.ready()) {
                String con = bufferedReader.readLine();
                if (!TextUtils.isEmpty(con)) {
                    sb.append(con);
                }
            }
            bufferedReader.close();
            reader.close();
            KJLoger.log(TAG, "=====" + sb.toString());
            // Only the name is HTML-encoded, and a null name becomes empty; &content& takes the
            // server HTML as is. Example: price "50" gives the label "50" but a template value of
            // "50.0", because &money& uses the double.
            String temp = sb.toString().replace("&header&", TextUtils.htmlEncode(goodsName == null ? "" : goodsName));
            	temp = temp.toString().replace("&money&", "" + goodsPrice).toString()
                    .replace("&type&", RewardType.valueOf(priceType).getDesc()).toString()
                    .replace("&content&", webContent);
            KJLoger.log(TAG, "=====" + temp.toString());

            // With a null base URL the page has no origin for resolving relative links.
            contentWV.loadDataWithBaseURL(null, temp, "text/html", Xml.Encoding.UTF_8.name(), null);
            contentWV.setWebViewClient(new WebViewClient());
            // Page script reaches ShowPicSlidesJS under the name myObj.
            contentWV.addJavascriptInterface(new ShowPicSlidesJS(), "myObj");
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private class ShowPicSlidesJS {

        public ShowPicSlidesJS() {

        }

        @JavascriptInterface
        public void fun1FromAndroid(String name, int index) {
        }

    }

    /**
     * 初始化Banner
     *
     * @param imageList
     */
    private void initBanner(List<String> imageList) {
        // Each page gets a LocalImageHolderView, which loads the image URL string for its
        // position.
        goodsDetailBanner.setPages(new CBViewHolderCreator<LocalImageHolderView>() {
            @Override
            public LocalImageHolderView createHolder() {
                return new LocalImageHolderView();
            }
        }, imageList);
        // 设置两个点图片作为切换指示器
        goodsDetailBanner.setPageIndicator(new int[]{R.mipmap.ic_home_p_no, R.mipmap.ic_home_p_yes});
    }

    /**
     * 显示收货地址选择框
     */
    private void initAddressDialog() {
        // Built once; the same view is reused on every show, so typed text stays in the fields
        // between opens.
        View view = View.inflate(GoodsDetaiActivity.this, R.layout.dialog_goods_address, null);
        final EditText nameET = (EditText) view.findViewById(R.id.et_goods_address_name);
        final EditText phoneET = (EditText) view.findViewById(R.id.et_goods_address_phone);
        final EditText addressET = (EditText) view.findViewById(R.id.et_goods_address_address);
        TextView canclTV = (TextView) view.findViewById(R.id.tv_goods_address_cancl);
        TextView submitlTV = (TextView) view.findViewById(R.id.tv_goods_address_submit);
        // At build time these fields are still empty, so the fields start blank.
        nameET.setText(userName);
        phoneET.setText(userPhone);
        addressET.setText(userAddress);

        final AlertDialog.Builder builder = new AlertDialog.Builder(GoodsDetaiActivity.this);
        builder.setView(view);
        builder.setTitle("请填写资料");

        submitlTV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                userName = nameET.getText().toString();
                userPhone = phoneET.getText().toString();
                userAddress = addressET.getText().toString();

                // Checks run in order, empty name, phone, address, then phone format, and stop at
                // the first failure; the dialog stays open so the user can correct it.
                if (TextUtils.isEmpty(userName)) {
                    showToast("请填写收货人姓名");
                } else if (TextUtils.isEmpty(userPhone)) {
                    showToast("请填写联系电话");
                } else if (TextUtils.isEmpty(userAddress)) {
                    showToast("请填写收货地址");
                } else if (!HuSaUtils.getInstance(GoodsDetaiActivity.this).isMobile(userPhone)) {
                    showToast("请填写正确的联系电话");
                } else {
                    // The progress dialog is shown before the request so that both callbacks can
                    // dismiss it.
                    addressAD.dismiss();
                    mProgressDialog.show();
                    submitOrder();

                    // 关闭软键盘
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    View focusView = getCurrentFocus();
                    if (focusView != null) {
                        imm.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            }
        });

        canclTV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                addressAD.dismiss();
            }
        });


        // The click handlers read addressAD only when clicked, so assigning it after they are set
        // up is enough.
        addressAD = builder.create();

    }

    private void initProgressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(GoodsDetaiActivity.this);
        builder.setMessage(getResources().getString(R.string.str_qiniu_up));

        mProgressDialog = builder.create();
    }

    private void submitOrder() {
        HuSaHttpParams params = new HuSaHttpParams(GoodsDetaiActivity.this);
        params.put("goodsId", goodsId);
        params.put("name", userName);
        params.put("address", userAddress);
        params.put("mobile", userPhone);

        // Sends the item id and the validated shipping details.
        http.post("http://203.0.113.10/app/order/buy", params, false, new HttpCallBack() {

            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                mProgressDialog.dismiss();
                KJLoger.log(TAG, "==============" + t);
                try {
                    JSONObject jsonObject = new JSONObject(t);

                    //获取余额
                    if ("000000".equals(jsonObject.getString("code"))) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        // getString throws if hsb is missing, which skips the rmb write and the
                        // toast, since the catch catches it.
                        PreferenceHelper.write(GoodsDetaiActivity.this, "husa_config", "user_hsb", data.getString("hsb"));
                        PreferenceHelper.write(GoodsDetaiActivity.this, "husa_config", "user_rmb", data.getString("rmb"));
                        // optDouble keeps the current balance when the value is missing or not
                        // numeric.
                        balanceHSB = data.optDouble("hsb", balanceHSB);
                        balanceRMB = data.optDouble("rmb", balanceRMB);
                    }
                    // The server message is shown whether or not the code means success.
                    showToast(jsonObject.getString("msg"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                // Dismissing here keeps the progress dialog from staying up after a failed
                // request.
                mProgressDialog.dismiss();
                KJLoger.log(TAG, "==============" + strMsg);
            }
        });
    }

    @Override
    public void widgetClick(View v) {
        super.widgetClick(v);
        switch (v.getId()) {
            case R.id.btn_goods_detail_dh:
                // Users who are not logged in get the login popup instead of the balance check.
                if (isLogin) {
                    submitDH();
                } else {
                    mLoginPopWindow.showAtLocation(v, Gravity.LEFT, 0, 0);
                }
                break;

            default:
                break;
        }
    }

    private void submitDH() {
        // 判断账户余额
        if (priceType.equals("Rmb")) {
            // Example: price 50 with an RMB balance of 30 shows the insufficient-balance toast and
            // the address dialog never opens. Any priceType other than "Rmb" is checked against
            // the HSB balance.
            if (goodsPrice > balanceRMB) {
                showToast("账户余额不足");
                return;
            }
        } else {
            if (goodsPrice > balanceHSB) {
                showToast("账户余额不足");
                return;
            }
        }

        // 开始兑换流程
        addressAD.show();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Child views are removed before destroy so the web view is torn down empty.
        contentWV.removeAllViews();
        contentWV.destroy();
    }

    /**
     * One holder per banner page; createView makes its single ImageView and UpdateUI loads the
     * page's URL into it.
     */
    class LocalImageHolderView implements Holder<String> {
        private ImageView imageView;

        @Override
        public View createView(Context context) {
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            return imageView;
        }

        @Override
        public void UpdateUI(Context context, int position, String data) {
            HuSaUtils.getInstance(context).loadImage2View(imageView, data);
        }
    }

}
