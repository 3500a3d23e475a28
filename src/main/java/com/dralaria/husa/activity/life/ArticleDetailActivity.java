/*
 * Shows one article with its paged list of replies and lets a signed-in user post a reply with
 * optional photos, delete replies or discussions, share the article and toggle a collection flag.
 * Start-up reads the article id, user id and login token, then fires the detail, first reply page
 * and upload-token requests in parallel. The detail response builds the list header, a web view
 * filled from an HTML template, and only then attaches the adapter. Posting runs publishTZ, then
 * upLoadImage (one photo at a time, collecting keys), then publishHthread, sharing photoUrls,
 * photoUrlList, photoUrlList2Service and UP_TOKEN. pageNumber and pageMaxNumber are shared by the
 * scroll listener, the reply loader and every refresh after a post or delete.
 */
package com.dralaria.husa.activity.life;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.activity.PhotoLookActivity;
import com.dralaria.husa.ui.CircleImageView;
import com.dralaria.husa.ui.CustomImageView;
import com.dralaria.husa.ui.Image;
import com.dralaria.husa.ui.NineGridlayout;
import com.dralaria.husa.ui.ProgressWebView;
import com.dralaria.husa.ui.ShowPicSlidesJS;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.utils.HuSaUtils;
import com.dralaria.husa.utils.KeywordUtil;
import com.dralaria.husa.utils.ScreenTools;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.http.HttpParams;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.PreferenceHelper;

import zhy.imageloader.PhotoSelectActivity;

/**
 * 文章详情界面
 */
public class ArticleDetailActivity extends BaseActivity implements OnScrollListener, OnItemClickListener {
	private static final String TAG = "com.dralaria.husa.activity.life.ArticleDetailActivity";
	@BindView(id = R.id.lv_article_detail_content)
	private ListView contentLV;
	@BindView(click = true, id = R.id.tv_foot_edit_publish)
	private TextView publishTV;
	@BindView(id = R.id.et_foot_edit_publish)
	private EditText publishET;
	/** 文章id **/
	private String articleId = "";

	/** 页码 **/
	private int pageNumber = 1;

	/** 发布讨论、回复所选图片的地址 **/
	private JSONArray photoUrls = new JSONArray();

	/** 图片地址（ "photoUrl"）的双向链表 **/
	private LinkedList<String> photoUrlList = new LinkedList<String>();

	/** 成功上传到七牛图片key（文件名）的链表 **/
	private LinkedList<String> photoUrlList2Service = new LinkedList<String>();

	/** 讨论图片 **/
	@BindView(click = true, id = R.id.iv_foot_edit_select_image)
	private ImageView selectImageIV;

	/** 用户id **/
	private String uid = "";

	/** 登陆状态标识 **/
	private String token = "";

	/** 上传token **/
	private String UP_TOKEN = "";

	/** 右上角menu图标 **/
	@BindView(click = true, id = R.id.iv_title_usercore_lz_menu)
	private ImageView titleRightMenuIV;

	/** 回复列表适配器 **/
	private MyAdapter myAdapter;

	/** 判断是否加载到底部的标志 **/
	private boolean isLastRow = false;

	/** 最大页码数 **/
	private int pageMaxNumber = 1;

	/** 标题右上角菜单 **/
	private PopupWindow mTitleRightMenuPopupWindow;

	/** 讨论、回复提示框 **/
	private PopupWindow mHfTlPopupWindow;

	/** 标题分享 **/
	private String titleShare;

	/** 内容分享 **/
	private String memoShare;

	/** 地址分享 **/
	private String ulrShare;

	/** 是否收藏 **/
	private boolean isCollection = false;

	/** 当前时间 **/
	private Date nowDate = new Date();

	/** 等待框 **/
	private AlertDialog mProgressDialog;

	@Override
	public void setRootView() {
		setContentView(R.layout.activity_article_detail);
	}

	@Override
	public void initData() {
		super.initData();
		// The id must be read before the two load calls below, because both send articleId as a
		// request parameter.
		articleId = getIntent().getStringExtra("id");
		loadArticleDetail();
		// uid is later compared with reply and discussion author ids to decide which delete
		// options to show; token is sent with each new reply.
		uid = PreferenceHelper.readString(this, "husa_config", "user_uid", "");
		token = PreferenceHelper.readString(this, "husa_config", "login_token", "");
		// The dialog is built here, before any publish can run, because publishTZ and every upload
		// or publish callback call show or dismiss on it.
		initProgressDialog();
		loadArticleReply();
		// UP_TOKEN is filled in asynchronously; upLoadImage uses whatever the field holds at the
		// moment a post starts.
		requestQiniuToken();
	}

	@Override
	public void initWidget() {
		super.initWidget();
		// 设置发布按钮事件
		publishTV.setOnClickListener(this);
		// 设置选择图片按钮事件
		selectImageIV.setOnClickListener(this);
		// 创建适配器
		myAdapter = new MyAdapter();
		// 设置标题
		titleTV.setText("详情");
		// 翻页监听
		contentLV.setOnScrollListener(this);
		// Clicks on a reply row open that reply's sub-list page; the header row is filtered out in
		// onItemClick.
		contentLV.setOnItemClickListener(this);
		// 初始化标题栏右上角menu
		initRightMenu();
	}

	// 加载文章所有回复内容
	private void loadArticleReply() {
		// Captured so the failure callback can tell whether pageNumber still refers to this
		// request or has since been reset or advanced.
		final int requestPage = pageNumber;
		HuSaHttpParams params = new HuSaHttpParams(this);
		params.put("start", pageNumber);
		params.put("articleId", articleId);
		KJLoger.log(TAG, "===========" + params.getUrlParams());
		http.post("http://203.0.113.10/app/article_reply/list", params, false, new HttpCallBack() {
			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				KJLoger.log(TAG, "===========" + t);
				try {
					JSONObject jsonObject;
					jsonObject = new JSONObject(t);
					// 判断返回状态
					if ("000000".equals(jsonObject.getString("code"))) {
						// 获取详细数据
						JSONObject data = jsonObject.getJSONObject("data");
						// 设置总页码
						pageMaxNumber = data.getInt("pages");

						// A response without a list leaves the adapter untouched, although
						// pageMaxNumber has already been updated from pages.
						if (!data.isNull("list")) {
							JSONArray list = data.getJSONArray("list");
							// setReplyList reads pageNumber itself: page 1 replaces the rows,
							// later pages append.
							myAdapter.setReplyList(list);
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				super.onFailure(errorNo, strMsg);
				KJLoger.log(TAG, "===========" + strMsg);
				// Rolls the page back so the next scroll to the bottom asks for it again. Example:
				// pageNumber is 3, the page-3 request fails, pageNumber goes back to 2; the next
				// idle at the bottom raises it to 3 and retries. A failed page 1, or a request
				// overtaken by a reset, is left alone.
				if (requestPage > 1 && requestPage == pageNumber) {
					pageNumber--;
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Returning from the reply sub-list always reloads from the first page, whatever
		// resultCode is, so edits made there appear here.
		case 202:// 评论回复返回刷新回复
			pageNumber = 1;
			loadArticleReply();
			break;
		case 302:// 图片选择
			if (data != null) {
				try {
					// The old selection is dropped before filling, so a result without a photoUrl
					// extra leaves no photos selected; a null intent keeps the previous selection.
					photoUrls = new JSONArray();
					fillImageSelect(data);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		default:
			break;
		}
	}

	// 填充选择图片
	private void fillImageSelect(Intent data) throws JSONException {
		// The extra is a JSON object string whose photoUrl member is the array of chosen local
		// paths; an absent or empty extra selects nothing.
		if (data.getStringExtra("photoUrl") != null && !"".equals(data.getStringExtra("photoUrl"))) {
			JSONObject jsonObject = new JSONObject(data.getStringExtra("photoUrl"));
			KJLoger.log(TAG, "====photoUrl=====" + jsonObject);
			KJLoger.log(TAG, "====photoUrl=====" + photoUrls.length());
			photoUrls = jsonObject.getJSONArray("photoUrl");
		}
	}

	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);
		switch (v.getId()) {
		case R.id.iv_title_usercore_lz_menu:
			// Half the screen width minus half the icon width, passed as a negative x offset to
			// shift the menu left. Example: screen 1080 px, icon 60 px gives 540 - 30 = 510, so
			// the menu drops down 510 px left of the icon.
			int xoffInPixels = ScreenTools.instance(this).getScreenWidth() / 2 - v.getWidth() / 2;
			// The menu is rebuilt on each open so the collection icon reflects the current
			// isCollection value.
			initRightMenu();
			mTitleRightMenuPopupWindow.showAsDropDown(v, -xoffInPixels, 0);
			break;
		case R.id.iv_foot_edit_select_image: // 选择图片
			// isLogin and mLoginPopWindow come from the superclass; a signed-out user gets the
			// login popup instead of the action.
			if (isLogin) {
				goSelectImage();
			} else {
				mLoginPopWindow.showAtLocation(contentLV, Gravity.LEFT, 0, 0);
			}
			break;
		case R.id.tv_foot_edit_publish:// 发布按钮
			try {
				if (isLogin) {
					publishTZ();
				} else {
					mLoginPopWindow.showAtLocation(contentLV, Gravity.LEFT, 0, 0);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	// 初始化标题右上角menu
	@SuppressWarnings("deprecation")
	private void initRightMenu() {
		// 获取popWindow布局
		View sub_view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.pop_tz_detail_title_menu, null);
		// 创建一个PopupWindow,并设置显示对象为刚才获取的View
		mTitleRightMenuPopupWindow = new PopupWindow(sub_view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// A background drawable together with setOutsideTouchable lets a touch outside the popup
		// dismiss it.
		mTitleRightMenuPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
		mTitleRightMenuPopupWindow.setOutsideTouchable(true);
		mTitleRightMenuPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
		mTitleRightMenuPopupWindow.update();
		mTitleRightMenuPopupWindow.setTouchable(true);
		mTitleRightMenuPopupWindow.setFocusable(true);
		sub_view.setFocusableInTouchMode(true);

		TextView shareTV = (TextView) sub_view.findViewById(R.id.tv_tz_detail_title_menu_share);
		TextView collectionTV = (TextView) sub_view.findViewById(R.id.tv_tz_detail_title_menu_collection);
		shareTV.setClickable(true);
		shareTV.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// Uses the title, memo and link set by initContentLVheader; before the detail
				// response arrives these fields are still null.
				HuSaUtils.getInstance(ArticleDetailActivity.this)
						.showShare(titleShare, memoShare, ulrShare);
				mTitleRightMenuPopupWindow.dismiss();
			}
		});
		collectionTV.setClickable(true);
		// Only switches to the filled icon; when not collected the layout's own drawable stays.
		if (isCollection) {
			collectionTV.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this,
					R.mipmap.ic_tz_detail_title_menu_collection_y), null, null, null);
		}
		collectionTV.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				if (isLogin) {
					// requestCollection flips isCollection only after the server confirms, and the
					// icon follows on the next menu rebuild.
					requestCollection();
				} else {
					mLoginPopWindow.showAtLocation(contentLV, Gravity.LEFT, 0, 0);
				}
				mTitleRightMenuPopupWindow.dismiss();
			}
		});
	}

	// 选择图片
	private void goSelectImage() {
		Intent intent = new Intent(this, PhotoSelectActivity.class);
		// Tells the picker to keep its previous selection when photos are already chosen and to
		// start empty otherwise.
		if (photoUrls.length() > 0) {
			intent.putExtra("isClearImage", false);// 是否清空图片
		} else {
			intent.putExtra("isClearImage", true);// 是否清空图片
		}
		startActivityForResult(intent, 302);
	}

	// 等待框
	private void initProgressDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.str_qiniu_up));
		mProgressDialog = builder.create();
	}

	// 发布讨论到服务器
	private void publishTZ() throws JSONException {
		String content = publishET.getText().toString();
		KJLoger.log(TAG, "===============" + content);
		// Empty text blocks posting even when photos are selected; nothing is uploaded in that
		// case.
		if (TextUtils.isEmpty(content)) {
			showToast("请输入发布内容！");
		} else {
			// Shown here and dismissed by the publish response, by an upload failure, or by a JSON
			// error before publishing.
			mProgressDialog.show();
			if (photoUrls.length() > 0) {
				for (int i = 0; i < photoUrls.length(); i++) {
					// After any finished upload run photoUrlList is empty again, since each
					// success removes its head and a failure clears it, so inserting at index i
					// appends the paths in selection order.
					photoUrlList.add(i, photoUrls.getString(i));
				}
				upLoadImage();
			} else {
				publishHthread();
			}
		}
	}

	/**
	 * Sends the reply as a JSON body; the text is read again from the field, so it matches what is
	 * on screen once uploads end.
	 */
	private void publishHthread() throws JSONException {
		String content = publishET.getText().toString();
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("articleId", articleId);
		jsonObject.put("uid", uid);
		jsonObject.put("token", token);
		jsonObject.put("content", content);
		// Each uploaded key is turned into a full image address by prefixing a fixed base address,
		// in upload order.
		if (photoUrlList2Service.size() > 0) {
			JSONArray jsonArray = new JSONArray();
			for (int i = 0; i < photoUrlList2Service.size(); i++) {
				jsonArray.put("http://image.example/" + photoUrlList2Service.get(i));
			}
			jsonObject.put("imageList", jsonArray);
		} else {
			// org.json removes a key when put is given null, so the body then carries no imageList
			// member at all.
			jsonObject.put("imageList", null);
		}
		jsonObject.put("av", HuSaUtils.getInstance(this).getVersion());
		HuSaHttpParams params = new HuSaHttpParams(this);
		params.putJsonParams(jsonObject.toString());
		KJLoger.log(TAG, "===============" + content);
		http.jsonPost("http://203.0.113.10/app/article_reply/add", params, false,
				new HttpCallBack() {
					@Override
					public void onSuccess(String t) {
						super.onSuccess(t);
						mProgressDialog.dismiss();
						// Cleared on any server reply so keys from this post cannot be attached to
						// the next one.
						photoUrlList2Service.clear();
						try {
							KJLoger.log(TAG, "===============" + t);
							JSONObject resJson = new JSONObject(t);
							showToast(resJson.getString("msg"));
							// On a non-success code the message is still shown, but the typed text
							// and selected photos stay so the user can retry.
							if (!"000000".equals(resJson.getString("code"))) {
								return;
							}
							// The selection is reset only after a successful post; the next picker
							// call is then told to clear its images.
							photoUrls = new JSONArray();

							// 隐藏软键盘
							InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									publishET.getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
							publishET.setText("");
							publishET.clearFocus();
							// Reloading from page 1 replaces the whole list so the new reply
							// appears.
							pageNumber = 1;
							loadArticleReply();
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(int errorNo, String strMsg) {
						super.onFailure(errorNo, strMsg);
						mProgressDialog.dismiss();
					}
				});
	}

	// 请求七牛上传token
	private void requestQiniuToken() {
		// Fetched once per activity start; if this fails, UP_TOKEN keeps its initial value for
		// every later upload.
		http.jsonPost("http://203.0.113.10/app/upload/getUpToken", new HttpParams(), new HttpCallBack() {
			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				try {
					JSONObject jsonObject = new JSONObject(t);
					String code = jsonObject.getString("code");
					if ("000000".equals(code)) {
						JSONObject dataObj = jsonObject.getJSONObject("data");
						UP_TOKEN = dataObj.getString("token");
					} else {
						Toast.makeText(ArticleDetailActivity.this, jsonObject.getString("msg"),
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showToast(getString(R.string.str_net_erro));
				}
			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				super.onFailure(errorNo, strMsg);
				showToast(getString(R.string.str_net_erro));
				KJLoger.log(TAG, "=======" + strMsg);
			}

		});
	}

	// 逐张上传到七牛，全部完成后发布
	private void upLoadImage() {
		if (photoUrlList.size() > 0) {
			// Uploads the head of the queue; remove(photoUrl) on success drops the first matching
			// entry, which is this head.
			final String photoUrl = photoUrlList.getFirst();
			KJLoger.log(TAG, "===============" + photoUrl);
			Bitmap bitmap = HuSaUtils.getInstance(this).getimage(photoUrl);
			KJLoger.log(TAG, "===============1" + photoUrl);
			// The callback delivers the stored key, which is queued in photoUrlList2Service for
			// the publish body.
			HuSaUtils.getInstance(this).upByte2qiniu(bitmap, UP_TOKEN, new UpCompletionHandler() {
				@Override
				public void complete(String key, ResponseInfo info, JSONObject response) {
					if (info.isOK()) {
						KJLoger.log(TAG, "=========" + response);
						photoUrlList.remove(photoUrl);
						photoUrlList2Service.add(key);
						KJLoger.log(TAG, "=========" + key + "====" + photoUrl);
						// The recursion makes uploads strictly sequential. Example: three photos
						// give three uploads in selection order, then the fourth call finds the
						// queue empty and publishes.
						upLoadImage();
					} else {
						KJLoger.log(TAG, "=======" + response + "====" + info.statusCode);
						// One failed upload abandons the whole post; both queues are emptied, but
						// photoUrls keeps the selection so a retry re-uploads every photo.
						photoUrlList.clear();
						photoUrlList2Service.clear();
						showToast(getString(R.string.str_net_erro));
						mProgressDialog.dismiss();
					}
				}
			});
		} else {
			try {
				// Also reached directly when the queue starts empty, so publishing happens exactly
				// once per run.
				publishHthread();
			} catch (JSONException e) {
				mProgressDialog.dismiss();
				e.printStackTrace();
			}

		}
	}

	// 加载文章内容
	private void loadArticleDetail() {
		HuSaHttpParams params = new HuSaHttpParams(this);
		params.put("id", articleId);
		http.post("http://203.0.113.10/app/article/detail", params, false, new HttpCallBack() {

			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				try {
					JSONObject jsonObject = new JSONObject(t);
					KJLoger.log(TAG, "=======" + t);
					if ("000000".equals(jsonObject.getString("code"))) {
						JSONObject data = jsonObject.getJSONObject("data");
						// The header is built only on the success code; any other code or parse
						// error shows a network error toast and no header or adapter is attached.
						initContentLVheader(data.toString());
					} else {
						showToast(getString(R.string.str_net_erro));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showToast(getString(R.string.str_net_erro));
				}
			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				super.onFailure(errorNo, strMsg);
				showToast(getString(R.string.str_net_erro));
			}
		});
	}

	// 初始化内容listviewHeader
	private void initContentLVheader(String s) {
		try {
			View view = View.inflate(this, R.layout.head_article_detail, null);
			ProgressWebView contentWV = (ProgressWebView) view.findViewById(R.id.wv_article_detail_content);

			JSONObject jsonObject = new JSONObject(s);
			// 设置分享信息
			titleShare = jsonObject.getString("title");
			memoShare = jsonObject.getString("memo");
			// The share link is formatted from the article id returned by the server.
			ulrShare = String.format("http://203.0.113.10/app/article/d%s.html", jsonObject.getString("id"));

			// 设置标题
			titleTV.setText(jsonObject.getString("title"));
			// 设置是否收藏
			isCollection = jsonObject.getBoolean("isCollection");
			// 设置内容
			setContent(contentWV, jsonObject.getString("content"), jsonObject.getString("title"));

			// The header is added before setAdapter, which older ListView versions require; the
			// adapter is attached only here, so reply rows that arrived earlier appear now.
			contentLV.addHeaderView(view);
			contentLV.setAdapter(myAdapter);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 收藏和取消收藏
	private void requestCollection() {
		HuSaHttpParams params = new HuSaHttpParams(this);
		params.put("id", articleId);
		http.post("http://203.0.113.10/app/article/collection", params, new HttpCallBack() {
			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				KJLoger.log(TAG, "===============" + t);
				try {
					JSONObject jsonObject = new JSONObject(t);
					if ("000000".equals(jsonObject.getString("code"))) {
						// Flips the local flag only on the success code; the server decides
						// whether the request collected or uncollected.
						if (isCollection) {
							isCollection = false;
						} else {
							isCollection = true;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				super.onFailure(errorNo, strMsg);
				KJLoger.log(TAG, "===============" + strMsg);
			}
		});
	}

	/**
	 * 设置内容
	 * 
	 * @param tzContentWV
	 * @param content
	 * @param header
	 */
	private void setContent(ProgressWebView tzContentWV, String content, String header) {

		try {
			InputStream in = getResources().getAssets().open("articleIndex.html");
			InputStreamReader reader = new InputStreamReader(in, "utf8");
			BufferedReader bufferedReader = new BufferedReader(reader);
			StringBuffer sb = new StringBuffer();
			// Non-empty template lines are concatenated with no separators, so blank lines and
			// line breaks are dropped from the HTML.
			while (bufferedReader.ready()) {
				String con = bufferedReader.readLine();
				if (!TextUtils.isEmpty(con)) {
					sb.append(con);
				}
			}
			bufferedReader.close();
			reader.close();
			KJLoger.log(TAG, "====="+sb.toString());
			
			// The content is inserted as raw HTML, while the title is HTML-escaped, with null
			// treated as empty.
			String temp = sb.toString().replace("&content&", content)
					.replace("&header&", TextUtils.htmlEncode(header == null ? "" : header));
			KJLoger.log(TAG, "====="+temp.toString());
			// A null base URL loads the page with no origin; the encoding name comes from the
			// platform's Xml.Encoding constant.
			tzContentWV.loadDataWithBaseURL(null, temp, "text/html", Xml.Encoding.UTF_8.name(), null);
			tzContentWV.setWebViewClient(new WebViewClient());
			// The page's script can call the ShowPicSlidesJS object under the name myObj.
			tzContentWV.addJavascriptInterface(new ShowPicSlidesJS(this), "myObj");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 翻页监听，滚动条监听
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 判断滚动到底部
		if (isLastRow && scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			// Reset first so one arrival at the bottom triggers at most one page request.
			isLastRow = false;
			// 获取下一页
			pageNumber++;
			// pageNumber is advanced even past pageMaxNumber; the request is made only while it is
			// within range.
			if (pageNumber <= pageMaxNumber) {
				loadArticleReply();
			}
		}
	}

	/**
	 * firstVisibleItem 滚动后显示在屏幕上的第一行 visibleItemCount 滚动后显示在屏幕上的总行数
	 * totalItemCount 总的行数
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The total includes the header row. Example: first visible 5, 6 visible, total 11 gives 5
		// + 6 = 11, so the bottom is reached; the request waits until scrolling stops.
		if ((firstVisibleItem + visibleItemCount == totalItemCount) && (totalItemCount > 0)) {
			KJLoger.log(TAG, "===============START");
			isLastRow = true;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			// The header row was added without data, so its item is null and the click is ignored.
			JSONObject reply = (JSONObject) parent.getItemAtPosition(position);
			if (reply == null) {
				return;
			}
			// Each reply item is an object holding a replyInfo object whose id identifies the
			// reply.
			String replyId = reply.getJSONObject("replyInfo").getString("id");
			goReplytListPage(replyId, reply);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 初始化讨论菜单提示框
	@SuppressWarnings("deprecation")
	private void initDiscussPopuWindow(int grade, final String discussId) {
		// 获取popWindow布局
		View sub_view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.pop_tz_detail_menu, null);

		// 创建一个PopupWindow,并设置显示对象为刚才获取的View
		mHfTlPopupWindow = new PopupWindow(sub_view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		// 设置背景 否则点击外部不消失
		mHfTlPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));

		// 设置popupWindow以外可以点击
		mHfTlPopupWindow.setOutsideTouchable(true);

		// 设置过渡动画
		mHfTlPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
		// 更新popupWindow状态
		mHfTlPopupWindow.update();
		mHfTlPopupWindow.setTouchable(true);
		// 设置获取焦点事件
		mHfTlPopupWindow.setFocusable(true);
		sub_view.setFocusableInTouchMode(true);

		// 初始化menu控件
		TextView delTV = (TextView) sub_view.findViewById(R.id.tv_tz_detail_ht_menu_del);

		// 按等级显示菜单项
		switch (grade) {
		// Grades 2 and 3 show the delete entry; the caller always passes 2, and any other grade
		// leaves the layout's default visibility.
		case 2:
		case 3:
			delTV.setVisibility(View.VISIBLE);
			break;
		}

		// 设置点击事件
		delTV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				deleteDiscuss(discussId);
				mHfTlPopupWindow.dismiss();
			}
		});
	}

	// 删除讨论
	private void deleteDiscuss(String discussId) {
		HuSaHttpParams params = new HuSaHttpParams(this);
		params.put("id", discussId);
		http.post("http://203.0.113.10/app/article_discuss/del", params, false, new HttpCallBack() {

			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				KJLoger.log(TAG, "==============" + t);
				// Any server reply, even a non-success code, reloads the list from page 1.
				pageNumber = 1;
				loadArticleReply();
			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				super.onFailure(errorNo, strMsg);
				KJLoger.log(TAG, "==============" + strMsg);
			}
		});

	}

	/**
	 * 适配器
	 */
	private class MyAdapter extends BaseAdapter {
		/**
		 * Accumulated reply objects across loaded pages; replaced or appended only through
		 * setReplyList.
		 */
		private JSONArray mList;

		public MyAdapter() {
			super();
			this.mList = new JSONArray();
		}

		@Override
		public int getCount() {
			return mList.length();
		}

		@Override
		public Object getItem(int position) {
			// Returns null when the position is out of range or the element is not an object;
			// onItemClick checks for that.
			JSONObject tempObj = null;
			try {
				tempObj = mList.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return tempObj;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			KJLoger.log(TAG, "================" + position);
			ViewHolder htViewHolder;
			// New row views get a holder stored as the tag; recycled views reuse it, so every
			// field set below must be set on each call.
			if (convertView == null) {
				htViewHolder = new ViewHolder();
				convertView = View.inflate(ArticleDetailActivity.this, R.layout.item_article_detail_reply, null);
				// 讨论
				htViewHolder.iconIV = (CircleImageView) convertView.findViewById(R.id.iv_article_deltail_reply_icon);
				htViewHolder.nickNmaeTV = (TextView) convertView
						.findViewById(R.id.tv_article_deltail_reply_nickname);
				htViewHolder.timeTV = (TextView) convertView.findViewById(R.id.tv_article_deltail_reply_time);
				htViewHolder.contentTV = (TextView) convertView
						.findViewById(R.id.tv_article_deltail_reply_content);
				htViewHolder.menuIV = (ImageView) convertView.findViewById(R.id.iv_article_deltail_reply_menu);
				htViewHolder.tlLL = (LinearLayout) convertView.findViewById(R.id.ll_article_deltail_reply_tl);
				htViewHolder.ninePhotoNL = (NineGridlayout) convertView
						.findViewById(R.id.nl_article_deltail_reply_nine_photo);
				htViewHolder.onePhotoCV = (CustomImageView) convertView
						.findViewById(R.id.cv_article_deltail_reply_one_photo);
				htViewHolder.fgV = convertView.findViewById(R.id.v_tz_detail_ht_fg);
				convertView.setTag(htViewHolder);
			} else {
				htViewHolder = (ViewHolder) convertView.getTag();
			}
			try {
				final JSONObject reply = mList.getJSONObject(position);
				JSONObject memberInfo = reply.getJSONObject("memberInfo");
				final JSONObject replyInfo = reply.getJSONObject("replyInfo");

				HuSaUtils.getInstance(ArticleDetailActivity.this).loadImage2View(htViewHolder.iconIV,
						memberInfo.getString("icon"));
				htViewHolder.nickNmaeTV.setText(memberInfo.getString("nickName"));
				// The relative time label is computed against nowDate, which is fixed when the
				// activity is created.
				String time = HuSaUtils.getInstance(ArticleDetailActivity.this).getDateLabel(nowDate,
						replyInfo.getString("publishDate"));
				htViewHolder.timeTV.setText(time);
				htViewHolder.contentTV.setText(replyInfo.getString("content"));
				final String replyMemberId = memberInfo.getString("id");
				final String replyId = replyInfo.getString("id");
				// 是否有图片 或多张
				if (replyInfo.isNull("imageList") || replyInfo.getJSONArray("imageList").length() == 0) {
					htViewHolder.ninePhotoNL.setVisibility(View.GONE);
					htViewHolder.onePhotoCV.setVisibility(View.GONE);
				} else if (replyInfo.getJSONArray("imageList").length() == 1) {
					htViewHolder.ninePhotoNL.setVisibility(View.GONE);
					htViewHolder.onePhotoCV.setVisibility(View.VISIBLE);
					final JSONArray imageList = replyInfo.getJSONArray("imageList");
					// The single image is always described as 1280 by 800, whatever its real size,
					// and handlerOneImage sizes the view from that.
					Image imageOne = new Image(imageList.getString(0), 1280, 800);
					handlerOneImage(htViewHolder, imageOne);
					htViewHolder.onePhotoCV.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// 大图查看
							Intent intent = new Intent(ArticleDetailActivity.this, PhotoLookActivity.class);
							intent.putExtra("imageList", imageList.toString());
							startActivity(intent);
						}
					});
				} else {
					htViewHolder.ninePhotoNL.setVisibility(View.VISIBLE);
					htViewHolder.onePhotoCV.setVisibility(View.GONE);

					List<Image> itemList = new ArrayList<Image>();
					final JSONArray imageList = replyInfo.getJSONArray("imageList");
					for (int imageIndex = 0; imageIndex < imageList.length(); imageIndex++) {
						Image imageOne = new Image(imageList.getString(imageIndex), 400, 300);
						itemList.add(imageOne);
					}
					// The count passed is capped at 3. Example: five images pass 3, two images
					// pass 2.
					if (imageList.length() > 3) {
						htViewHolder.ninePhotoNL.setPicCount(3);
					} else {
						htViewHolder.ninePhotoNL.setPicCount(imageList.length());
					}

					htViewHolder.ninePhotoNL.setLrMargin(80);
					htViewHolder.ninePhotoNL.setImagesData(itemList);
					htViewHolder.ninePhotoNL.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// 大图查看
							try {
								Intent intent = new Intent(ArticleDetailActivity.this, PhotoLookActivity.class);
								intent.putExtra("imageList", replyInfo.getJSONArray("imageList").toString());
								startActivity(intent);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				}

				htViewHolder.menuIV.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (isLogin) {
							// The reply author gets grade 2, which adds the delete entry; anyone
							// else gets grade 1, view only.
							if (replyMemberId.equals(uid)) {
								initHfTlPopuWindow(2, replyId, reply);
							} else {
								initHfTlPopuWindow(1, replyId, reply);
							}
							// Same left shift as the title menu: half the screen width minus half
							// the icon width.
							int xoffInPixels = ScreenTools.instance(ArticleDetailActivity.this).getScreenWidth() / 2
									- v.getWidth() / 2;
							mHfTlPopupWindow.showAsDropDown(v, -xoffInPixels, 0);
						} else {
							mLoginPopWindow.showAtLocation(contentLV, Gravity.LEFT, 0, 0);
						}
					}
				});
				// 讨论
				htViewHolder.tlLL.removeAllViews();
				if (!reply.isNull("discussList")) {
					htViewHolder.fgV.setVisibility(View.VISIBLE);
					JSONArray discussList = reply.getJSONArray("discussList");
					for (int discussIndex = 0; discussIndex < discussList.length(); discussIndex++) {
						JSONObject discuss = discussList.getJSONObject(discussIndex);
						JSONObject discussMemberInfo = discuss.getJSONObject("memberInfo");
						JSONObject discussDiscussInfo = discuss.getJSONObject("discussInfo");
						View tlV = View.inflate(ArticleDetailActivity.this, R.layout.item_article_deltail_reply_tl,
								null);
						ImageView delIV = (ImageView) tlV.findViewById(R.id.iv_article_detail_repley_tl_del);
						TextView nickNameTV = (TextView) tlV
								.findViewById(R.id.tv_article_detail_repley_tl_nickname);
						TextView timeTV = (TextView) tlV.findViewById(R.id.tv_article_detail_repley_tl_time);
						TextView contentTV = (TextView) tlV.findViewById(R.id.tv_article_detail_repley_tl_content);

						nickNameTV.setText(discussMemberInfo.getString("nickName"));
						// Discussion times are shown as the raw publishDate string, unlike the
						// relative label used for replies.
						timeTV.setText(discussDiscussInfo.getString("publishDate"));

						// The text reads nickname, colon, memo, and the nickname is passed to
						// KeywordUtil as the keyword to color.
						String temp = String.format("%s: %s", discussMemberInfo.getString("nickName"),
								discussDiscussInfo.getString("memo"));
						SpannableString memoSS = KeywordUtil.matcherSearchTitle(Color.parseColor("#dbfac535"),
								temp, discussMemberInfo.getString("nickName"));
						contentTV.setText(memoSS);

						final String discussId = discussDiscussInfo.getString("id");
						final String discussMemberId = discussDiscussInfo.getString("publishId");

						// The delete icon appears only on discussions whose publishId equals the
						// signed-in uid.
						if (!discussMemberId.equals(uid)) {
							delIV.setVisibility(View.GONE);
						} else {
							delIV.setVisibility(View.VISIBLE);
						}

						delIV.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								int xoffInPixels = ScreenTools.instance(ArticleDetailActivity.this)
										.getScreenWidth() / 2 - v.getWidth() / 2;
								// Built fresh on each click so the popup carries this discussion's
								// id.
								initDiscussPopuWindow(2, discussId);
								mHfTlPopupWindow.showAsDropDown(v, -xoffInPixels, 0);
							}
						});

						htViewHolder.tlLL.addView(tlV);
					}
				} else {
					htViewHolder.fgV.setVisibility(View.GONE);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return convertView;
		}

		/**
		 * 刷新数据
		 * 
		 * @param threadJsonArray
		 */
		public void setReplyList(JSONArray threadJsonArray) {
			// Page 1 replaces the rows and later pages append. Example: page 1 with 10 replies
			// gives 10 rows, page 2 with 10 more gives 20. A null array changes nothing but still
			// notifies.
			try {
				if (threadJsonArray != null) {
					if (pageNumber == 1) {
						mList = new JSONArray();
					}
					for (int i = 0; i < threadJsonArray.length(); i++) {
						KJLoger.log(TAG, "==========threadJsonArray===="+i);
						// Putting at index length appends to the end.
						mList.put(mList.length(), threadJsonArray.getJSONObject(i));
					}
				}
				notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * viewHolder
	 */
	private class ViewHolder {
		/** 头像 **/
		private CircleImageView iconIV;
		/** 分隔线 **/
		private View fgV;
		/** 用户昵称 **/
		private TextView nickNmaeTV;
		/** 发布时间 **/
		private TextView timeTV;
		/** 菜单图片 **/
		private ImageView menuIV;
		/** 讨论内容 **/
		private TextView contentTV;
		/** 讨论容器 **/
		private LinearLayout tlLL;
		/** 帖子单张详情图片 **/
		private CustomImageView onePhotoCV;
		/** 帖子详情九宫格图片 **/
		private NineGridlayout ninePhotoNL;
	}

	// 处理单张图片
	private void handlerOneImage(ViewHolder viewHolder, Image image) {
		// Fits the declared image size into a square box whose side is MAXWIDTH while keeping the
		// aspect ratio.
		ScreenTools screentools = ScreenTools.instance(this);
		// 最大边长为屏幕宽度减去80dp
		final int MAXWIDTH = screentools.getScreenWidth() - screentools.dip2px(80);
		int viewWidth = screentools.dip2px(image.getWidth());
		int viewHeight = screentools.dip2px(image.getHeight());

		// Square or portrait images are limited by height, landscape ones by width. Example: if
		// dip2px(80) is 240 on a 1080 px screen, MAXWIDTH is 840; for 1280 by 800, dip2px(1280) of
		// 3840 exceeds 840, so width becomes 840 and height 800 * 840 / 1280 = 525.
		if (image.getWidth() <= image.getHeight()) {
			// 竖长图片
			if (viewHeight > MAXWIDTH) {
				viewHeight = MAXWIDTH;
				// The ratio uses the declared dp size, not the converted pixels, so the aspect
				// ratio is kept.
				viewWidth = image.getWidth() * viewHeight / image.getHeight();
			}
		} else {
			// 横长图片
			if (viewWidth > MAXWIDTH) {
				viewWidth = MAXWIDTH;
				viewHeight = image.getHeight() * viewWidth / image.getWidth();
			}
		}

		ViewGroup.LayoutParams layoutparams = viewHolder.onePhotoCV.getLayoutParams();
		layoutparams.height = viewHeight;
		layoutparams.width = viewWidth;
		viewHolder.onePhotoCV.setLayoutParams(layoutparams);
		// Clickable so the listener set by the caller opens the full-size viewer.
		viewHolder.onePhotoCV.setClickable(true);
		viewHolder.onePhotoCV.setScaleType(ScaleType.FIT_CENTER);
		// The final width is passed along with the URL.
		viewHolder.onePhotoCV.setImageUrl(image.getUrl(), viewWidth);
	}

	// 初始化回复菜单提示框
	@SuppressWarnings("deprecation")
	private void initHfTlPopuWindow(int grade, final String replyId, final JSONObject replyInfo) {
		// 获取popWindow布局
		View sub_view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.pop_tz_detail_menu, null);

		// 创建一个PopupWindow,并设置显示对象为刚才获取的View
		mHfTlPopupWindow = new PopupWindow(sub_view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		// 设置背景 否则点击外部不消失
		mHfTlPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));

		// 设置popupWindow以外可以点击
		mHfTlPopupWindow.setOutsideTouchable(true);

		// 设置过渡动画
		mHfTlPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
		// 更新popupWindow状态
		mHfTlPopupWindow.update();
		mHfTlPopupWindow.setTouchable(true);
		// 设置获取焦点事件
		mHfTlPopupWindow.setFocusable(true);
		sub_view.setFocusableInTouchMode(true);

		// 初始化menu控件
		TextView lookTV = (TextView) sub_view.findViewById(R.id.tv_tz_detail_ht_menu_look);
		TextView stopTV = (TextView) sub_view.findViewById(R.id.tv_tz_detail_ht_menu_stop);
		TextView delTV = (TextView) sub_view.findViewById(R.id.tv_tz_detail_ht_menu_del);

		// 按等级显示菜单项
		switch (grade) {
		// No break after case 3, so grades 2 and 3 fall through and show both delete and view,
		// grade 1 shows only view, and other values change neither.
		case 2:
		case 3:
			delTV.setVisibility(View.VISIBLE);
		case 1:
			lookTV.setVisibility(View.VISIBLE);
			break;
		}

		// 设置点击事件
		lookTV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the sub-list for this reply; its result code triggers a reload in
				// onActivityResult.
				goReplytListPage(replyId, replyInfo);
				mHfTlPopupWindow.dismiss();
			}
		});
		delTV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				deleteHF(replyId);
				mHfTlPopupWindow.dismiss();
			}
		});
	}

	// 评论回复评论界面
	private void goReplytListPage(String replyId, JSONObject replyInfo) {
		Intent intent = new Intent(this, ArticleReplyListPageActivity.class);
		intent.putExtra("replyId", replyId);
		intent.putExtra("tzId", articleId);
		intent.putExtra("replyInfo", replyInfo.toString());
		// Request code 202 is the one onActivityResult answers by reloading the replies from page
		// 1.
		startActivityForResult(intent, 202);
	}

	// 删除回复
	private void deleteHF(String replyId) {
		HuSaHttpParams params = new HuSaHttpParams(this);
		params.put("id", replyId);
		KJLoger.log(TAG, "=============" + params.getUrlParams());
		http.post("http://203.0.113.10/app/article_reply/del", params, false, new HttpCallBack() {

			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				KJLoger.log(TAG, "==============" + t);
				// Any server reply, even a non-success code, resets to page 1 and reloads the
				// list.
				pageNumber = 1;
				loadArticleReply();
			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				super.onFailure(errorNo, strMsg);
				KJLoger.log(TAG, "==============" + strMsg);
			}
		});

	}
}
