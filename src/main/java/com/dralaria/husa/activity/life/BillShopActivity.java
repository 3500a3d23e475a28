/*
 * Hosts a WebView that loads a merchant's payment page for the "id" extra, adding the stored login
 * token and uid, and exposes a HuSaPayJS bridge through which the page calls back into this
 * activity. Bridge calls arrive off the UI thread, so each callback switches to runOnUiThread
 * before it touches dialogs or navigation. For Alipay, the blocking SDK call runs on a worker
 * thread and its result goes to mHandler, which on status "9000" reports the synchronous result to
 * the server and then opens the shop detail page. For WeChat Pay, the order and merchant ids are
 * left in shared Constants fields and the activity finishes once the request is sent.
 */
package com.dralaria.husa.activity.life;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.net.HusaHttpCallBack;
import com.dralaria.husa.ui.HuSaPayJS;
import com.dralaria.husa.utils.PayResult;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.sourceforge.simcpux.Constants;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.PreferenceHelper;

/**
 * 购买单页面
 */
public class BillShopActivity extends BaseActivity implements
		HuSaPayJS.ShowProgressDialog {
	private String TAG = BillShopActivity.class.getName();
	@BindView(id = R.id.wv_bill_shop)
	private WebView billWV;
	/**
	 * Merchant id from the launching Intent, used in the page URL and copied into
	 * Constants.enterpriseId so later screens can return to this merchant.
	 */
	private String id = "";
	private IWXAPI api;
	private AlertDialog mProgressDialog;
	private static final int SDK_PAY_FLAG = 1;
	/**
	 * Set by goAliPay or goWechatPay before payment starts; requestService reads it when Alipay
	 * returns an empty result.
	 */
	private String orderId = "";
	@Override
	public void setRootView() {
		setContentView(R.layout.activity_bill_shop);
	}

	@Override
	public void initData() {
		super.initData();
		id = getIntent().getStringExtra("id");
	}

	@Override
	public void initWidget() {
		super.initWidget();
		titleTV.setText("买单");
		rightTV.setVisibility(View.GONE);
		initWebView();
		setWebContent();
		initProgressDialog();
	}

	private void initProgressDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("正在跳转到第三方支付,请稍等...");
		mProgressDialog = builder.create();
	}

	private void initWebView() {
		billWV.setWebChromeClient(new WebChromeClient());
		billWV.getSettings().setJavaScriptEnabled(true);
		billWV.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		billWV.getSettings().setSupportZoom(true);
		billWV.getSettings().setLoadWithOverviewMode(true);
		billWV.getSettings().setBuiltInZoomControls(true);
	}

	private void setWebContent() {
		String token = PreferenceHelper.readString(this,
				"husa_config", "login_token", "");
		String uid = PreferenceHelper.readString(this, "husa_config",
				"user_uid", "");
		String url = "http://app.husa.example/app/shangjia/benefit?id=" + id + "&token=" + token
				+ "&uid=" + uid;
		KJLoger.log(TAG, "===============id=" + id + "&uid=" + uid);
		billWV.loadUrl(url);
		// With a plain WebViewClient, links the page opens load inside billWV instead of being
		// handed to an external browser.
		billWV.setWebViewClient(new WebViewClient());
		// The page reaches this activity through the JavaScript object "myObj"; the activity is
		// passed as the ShowProgressDialog listener, so show, dismiss, goBack and the pay calls
		// land in the methods below.
		billWV.addJavascriptInterface(new HuSaPayJS(this, this), "myObj");
	}

	@Override
	public void show() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mProgressDialog.show();
			}
		});
	}

	@Override
	public void dismiss() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mProgressDialog.dismiss();
			}
		});
	}

	@Override
	public void goBack() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onBackPressed();
			}
		});
	}

	@Override
	public void goAliPay(String payInfo, String orderId) {
		// Recorded before switching threads so the order id is already in place when the Alipay
		// result is handled.
		this.orderId = orderId;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				alipay(payInfo);
			}
		});
	}

	@Override
	public void goWechatPay(final JSONObject params, final String orderId) {
		this.orderId = orderId;
		// A new IWXAPI is created and registered on every call; if WeChat is not installed, only a
		// toast is shown and no request is sent.
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		api.registerApp("YOUR_WECHAT_APP_ID");
		boolean isInstall = api.isWXAppInstalled();
		if (!isInstall) {
			showToast("您未安装微信。");
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					PayReq req = new PayReq();
					try {
						req.appId = params.getString("appid");
						req.partnerId = params.getString("partnerid");
						req.prepayId = params.getString("prepayid");
						req.nonceStr = params.getString("noncestr");
						req.timeStamp = params.getString("timestamp");
						req.packageValue = params.getString("package_");
						req.sign = params.getString("sign");
						// A true result only means the request was handed to WeChat, and the
						// payment outcome is not delivered to this activity. The order id, the
						// operation "bill" and the merchant id are therefore left in Constants
						// before the activity finishes.
						boolean isSend = api.sendReq(req);
						if (isSend) {
							Constants.orderId = orderId;
							KJLoger.log(TAG,"==============="+Constants.orderId);
							Constants.operation = "bill";
							Constants.enterpriseId = id;
							mProgressDialog.dismiss();
							finish();
						} else {
							mProgressDialog.dismiss();
							showToast("微信支付请求发送失败");
						}
					} catch (JSONException e) {
						e.printStackTrace();
						mProgressDialog.dismiss();
						showToast("支付参数错误");
					}
				}
			});
		}
	}

	/**
	 * PayTask.pay blocks until the user leaves the Alipay flow, so it runs on its own thread, and
	 * the raw result string is passed on as msg.obj.
	 */
	private void alipay(final String payInfo) {
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				PayTask alipay = new PayTask(BillShopActivity.this);
				String result = alipay.pay(payInfo, true);
				KJLoger.log(TAG, "============="+result);
				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				Constants.enterpriseId = id;
				mHandler.sendMessage(msg);
			}
		};
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	/**
	 * Created during construction on the main thread, so handleMessage runs on the UI thread,
	 * where toasts and the dialog can be used.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				PayResult payResult = new PayResult((String) msg.obj);
				String resultInfo = payResult.getResult();// 同步返回需要验证的信息
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为“9000”则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					requestService(payResult);
				} else {
					mProgressDialog.dismiss();
					// Neither "8000" (toast: result being confirmed) nor any other non-9000 status
					// calls the server; both only dismiss the dialog and show a toast.
					if (TextUtils.equals(resultStatus, "8000")) {
						Toast.makeText(BillShopActivity.this, "支付结果确认中",
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(BillShopActivity.this, "支付失败",
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			}
			default:
				break;
			}
		};
	};

	/**
	 * Sends Alipay's synchronous result to the server. For example, a result of
	 * "a=1&notify_id=x/y" becomes the parameters a=1 and notify_id=x%2Fy, because only keys
	 * containing "notify_id" are URL-encoded. Each pair is split at its first "=", so a pair
	 * without "=" makes substring throw.
	 */
	private void requestService(PayResult payResult) {

		HuSaHttpParams params = new HuSaHttpParams(this);
		String result = payResult.getResult();
		String url = "http://app.husa.example/app/member/alipayreturn";

		//  增加容错
		if(TextUtils.isEmpty(result)){
			// With an empty result, no parameters are added and the order id is appended directly
			// to the URL string.
			url += orderId;
		} else {
			// 把支付宝同步返回的 key=value 对逐个作为请求参数
			String[] results = result.split("&");
			for (int i = 0; i < results.length; i++) {
				String name = results[i].substring(0, results[i].indexOf("="));
				String value = results[i].substring(
						results[i].indexOf("=") + 1, results[i].length());
				KJLoger.log(TAG, "============name==="+name+"=========value=="+value);
				if (name.contains("notify_id")) {
					try {
						value = URLEncoder.encode(value, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}

				params.put(name, value);
			}
		}
		KJLoger.log(TAG, "===============" + params.getUrlParams());
		// On success the shop detail page opens for Constants.enterpriseId, which the Alipay
		// thread set before posting its message. On failure the dialog is only dismissed.
		http.post(url, params, false, new HusaHttpCallBack(this) {
			@Override
			public void onSuccesHusa(JSONObject jsonObject)
					throws JSONException {
				super.onSuccesHusa(jsonObject);
				KJLoger.log(TAG, "============" + jsonObject);
				mProgressDialog.dismiss();
				showToast("支付成功");
				Intent intent = new Intent(BillShopActivity.this,ShopDetailActivity.class);
				intent.putExtra("id", Constants.enterpriseId);
				startActivity(intent);
				finish();
			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				super.onFailure(errorNo, strMsg);
				mProgressDialog.dismiss();
				KJLoger.log(TAG, "============" + strMsg);
			}
		});
	}

	@Override
	public void showLoadingPW() {
		// The loading popup is anchored to the WebView and centred on screen.
		mLoadingPW.showAtLocation(billWV, Gravity.CENTER, 0, 0);
	}

	@Override
	public void dismissLoadingPW() {
		mLoadingPW.dismiss();
	}

}
