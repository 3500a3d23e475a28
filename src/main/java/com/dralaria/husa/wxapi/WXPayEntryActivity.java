/*
 * Handles the WeChat SDK's payment callback: onCreate and onNewIntent pass the incoming intent to
 * the IWXAPI, which calls onResp. For a type 5 response, code 0 shows a waiting dialog and posts
 * the shared Constants.orderId to the server, while -1 and -2 show a toast at once. Each finished
 * path clears Constants.orderId and leaves through goHusaHome, which reads Constants.operation to
 * choose between going back and opening RechargeActivity.
 */
package com.dralaria.husa.wxapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.me.RechargeActivity;
import com.dralaria.husa.net.HuSaHttp;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.net.HusaHttpCallBack;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import net.sourceforge.simcpux.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{
	
	private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";
	
    /**
     * Built in onCreate; onNewIntent uses it, so it must exist before any new intent arrives.
     */
    private IWXAPI api;
    private AlertDialog mProgressDialog;
    protected ImageView backIV;
	protected TextView rightTV,titleTV;
	
	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        setIntent(intent);
        // Storing the intent first keeps getIntent current; handleIntent then dispatches the
        // response to onResp.
        api.handleIntent(intent, this);
    }

        
	@Override
	public void onReq(BaseReq req) {}
	
	   /**
     * 初始化进度条
     */
    private void initProgressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("正在查询结果,请稍等...");
        mProgressDialog = builder.create();
    }
	
	@Override
	public void onResp(BaseResp resp) {
	    // onCreate calls handleIntent before its own initProgressDialog, so onResp can run first;
	    // creating the dialog here keeps mProgressDialog non-null when it is shown or dismissed.
	    initProgressDialog();
        
		// 5: 微信支付回调
		if(resp.getType() == 5)
			{
			// Any code other than 0, -1 or -2 matches no branch, so the activity stays open with
			// no message.
			int errCode = resp.errCode;
			if (errCode == 0){//支付成功
				mProgressDialog.show();
				 //请求服务器
				rqeustResult();
				
				
			}
			if (errCode == -1){//支付失败
				showToast("失败");
				Constants.orderId = "";
				goHusaHome();
			}
			
			
			if (errCode == -2){//支付取消
				showToast("失败");
				Constants.orderId = "";
				goHusaHome();
			}
			
			}
		
	}
	
	 /**
		 * 跳转到首页
		 */
		private void goHusaHome(){
			// Constants.operation must be non-null; "bill" returns to the previous screen, and any
			// other value opens RechargeActivity and closes this one.
			if(Constants.operation.equals("bill")){
				onBackPressed();
			}else{
				Intent intent = new Intent(WXPayEntryActivity.this,RechargeActivity.class);
			   startActivity(intent);
			   finish();
			}
		}
	   
	    /**
			 * 请求服务器查询支付结果
			 */
			private void rqeustResult(){
				// A null or empty id sends no request, closes the dialog, shows a toast, and does not navigate away.
				if(TextUtils.isEmpty(Constants.orderId)){
				 mProgressDialog.dismiss();
				 showToast("未查询到结果。");
				}else{
				HuSaHttpParams params = new HuSaHttpParams(this);
				params.put("out_trade_no", Constants.orderId);
				final String url = "https://app.shop.example/app/member/wechatreturn";
				// Both callbacks dismiss the dialog, clear the order id and navigate; only the
				// toast text differs.
				HuSaHttp.getInstance().post(url, params,false, new HusaHttpCallBack(this) {
					@Override
					public void onSuccesHusa(JSONObject jsonObject) throws JSONException {
						super.onSuccesHusa(jsonObject);
					       mProgressDialog.dismiss();
					       Constants.orderId = "";
	                             showToast("成功，请查询余额。");
	                             goHusaHome();
					}
					@Override
					public void onFailure(int errorNo, String strMsg) {
						super.onFailure(errorNo, strMsg);
						mProgressDialog.dismiss();
						Constants.orderId = "";
						showToast("未查询到结果。");
						goHusaHome();
					}
				});
				}
				
			}
			
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
    	setContentView(R.layout.pay_result);
        
    	// handleIntent must follow the creation of api, since it delivers the launch intent's
    	// response through onResp.
    	api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        api.handleIntent(getIntent(), this);
        titleTV = (TextView) findViewById(R.id.tv_title_name);
		rightTV = (TextView) findViewById(R.id.tv_title_right);
		backIV = (ImageView) findViewById(R.id.iv_title_back);
		titleTV.setText("支付结果查询中...");
		initProgressDialog();
		rightTV.setVisibility(View.GONE);
	}
	
	private void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	
	
}
