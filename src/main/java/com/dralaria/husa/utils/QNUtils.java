package com.dralaria.husa.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.dralaria.husa.R;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.http.HttpParams;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.PreferenceHelper;

public class QNUtils {

	private String TAG = QNUtils.class.getName();

	private static QNUtils mQNUtils;

	private String UP_TOKEN;

	private UpCompletionHandler upCompletionHandler;

	private String filePath;

	private String fileSuffix;

	private String imei;

	private Context mContext;

	private int requestSize = 0;

	private KJHttp http = new KJHttp();

	public static QNUtils getInstance(Context context) {
		if (mQNUtils == null) {
			mQNUtils = new QNUtils(context);
		}

		return mQNUtils;
	}

	private QNUtils(Context context) {
		this.mContext = context;
		UP_TOKEN = PreferenceHelper.readString(context, "husa_config",
				"uptoken");
	}

	/**
	 * 上传文件到七牛云.
	 * 
	 * @param filePath
	 *            文件路径
	 * @param fileSuffix
	 *            文件后缀名，用于服务器识别
	 * @param upCompletionHandler
	 *            上传回调
	 */
	public void uploadFile(final String filePath, final String fileSuffix,
			final String imei, final UpCompletionHandler upCompletionHandler) {
		this.filePath = filePath;
		this.fileSuffix = fileSuffix;
		this.upCompletionHandler = upCompletionHandler;
		this.imei = imei;

		if (TextUtils.isEmpty(UP_TOKEN)) {// token为空
			requestToken();
		} else {
			UploadManager uploadManager = new UploadManager();

			File file = new File(filePath);

			if (file.exists()) {
				UploadOptions option = new UploadOptions(null, "\t\n" + imei,
						false, new UpProgressHandler() {
							@Override
							public void progress(String key, double percent) {
							}
						}, new UpCancellationSignal() {
							@Override
							public boolean isCancelled() {
								return false;
							}
						});
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
						"yyyyMMdd");
				Date datetime = new Date();
				uploadManager.put(file, "upload/image/"
						+ simpleDateFormat.format(datetime) + "/"
						+ datetime.getTime() + "." + fileSuffix, UP_TOKEN,
						upCompletionHandler, option);
			} else {
				Toast.makeText(mContext,
						mContext.getString(R.string.str_qn_note_filenotfind),
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * 去服务器请求Token.
	 */
	private void requestToken() {
		// 检查upload_token失效时间
		String UP_TOKEN_TIME = PreferenceHelper.readString(mContext,
				"husa_config", "uptoken_time", "0");
		long currentTime = new Date().getTime();
		long upTokenTime = Long.valueOf(UP_TOKEN_TIME);
		long uptokenTimeout = (currentTime - upTokenTime) / 1000 * 60 * 60;

		if (uptokenTimeout > 1) {

			http.jsonPost("http://203.0.113.10/app/upload/getUpToken", new HttpParams(),
					new HttpCallBack() {

						@Override
						public void onSuccess(String t) {
							super.onSuccess(t);

							try {
								JSONObject jsonObject = new JSONObject(t);
								String code = jsonObject.getString("code");

								if ("000000".equals(code)) {
									JSONObject dataObj = jsonObject
											.getJSONObject("data");
									UP_TOKEN = dataObj.getString("token");

									// 保存至本地
									PreferenceHelper
											.write(mContext,
													"husa_config",
													"uptoken",
													UP_TOKEN);

									PreferenceHelper.write(
											mContext,
											"husa_config",
											"uptoken_time",
											String.valueOf(new Date().getTime()));
									// 执行上传
									doUp();

								} else {
									KJLoger.log(TAG, "===获取上传token失败==="
											+ jsonObject.getString("msg"));
									if (requestSize <= 4) {
										requestSize++;
										requestToken();
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(int errorNo, String strMsg) {
							super.onFailure(errorNo, strMsg);
							if (requestSize <= 4) {
								requestSize++;
								requestToken();
							}
						}
					});
		} else {
			UP_TOKEN = PreferenceHelper.readString(mContext,
					"husa_config", "uptoken");
			// 执行上传
			doUp();
		}

	}

	/**
	 * 执行上传.
	 */
	private void doUp() {
		uploadFile(filePath, fileSuffix, imei, upCompletionHandler);
	}
}
