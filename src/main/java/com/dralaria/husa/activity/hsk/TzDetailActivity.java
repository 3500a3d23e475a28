/*
 * Shows one forum thread: a header with the author, title, time and HTML body in a web view, then
 * a paged list of replies, each with its nested discussions. A signed-in user can also post a
 * reply with optional images. initData reads the stored token and uid, requests the thread detail
 * and the first reply page, and fetches an upload token. The detail response sets isLZ,
 * tzPublishId and webContent, then builds the list header and attaches MyAdapter. Paging runs
 * through onScroll and onScrollStateChanged using page_number and totalSize, and every delete,
 * post or return from the reply page resets to page 1 and reloads. Posting runs publishTZ, then
 * upLoadImage one image per callback, then publishHthread, which share photoUrlList and
 * photoUrlList2Service.
 */
package com.dralaria.husa.activity.hsk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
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
import com.dralaria.husa.utils.ScreenTools;
import com.dralaria.husa.utils.TopicLiveEnum;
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
 * 帖子详情
 * 
 */
public class TzDetailActivity extends BaseActivity implements
		OnScrollListener, OnItemClickListener {
	@BindView(id = R.id.tv_foot_edit_publish, click = true)
	private TextView publishTV;
	@BindView(id = R.id.iv_foot_edit_select_image, click = true)
	private ImageView selectImageTV;
	@BindView(id = R.id.et_foot_edit_publish)
	private EditText publishET;
	@BindView(id = R.id.lv_tz_detail_content)
	private ListView ContentLV;
	/**
	 * Created in initWidget but attached to the ListView only in initContentLVheader, after the
	 * detail response has added the header view.
	 */
	private MyAdapter myAdapter;
	/**
	 * Built once in initProgressDialog. Shown when publishing starts; dismissed when an upload
	 * fails or when the reply post completes or fails.
	 */
	private AlertDialog mProgressDialog;
	/**
	 * Replaced each time a reply or discussion menu opens. Both initHfTlPopuWindow and
	 * initDiscussPopuWindow write it, so each dismiss() call acts on whichever menu was built
	 * last.
	 */
	private PopupWindow mHfTlPopupWindow;
	/**
	 * token and uid are read from the "husa_config" preferences and default to an empty string
	 * when unset. tzId comes from the "id" intent extra.
	 */
	private String token, uid, tzId;
	/**
	 * Set from the detail response and flipped only when a collection request succeeds. It is read
	 * only when the title menu is rebuilt.
	 */
	private boolean isCollection = false;
	private String TAG = TzDetailActivity.class.getName();
	private String webContent = "";
	/**
	 * page_number is the 1-based reply page last requested. totalSize is the server's "pages"
	 * count. With the initial totalSize of 1, a scroll to the bottom before any response arrives
	 * moves page_number to 2 and stops paging.
	 */
	private int page_number = 1, totalSize = 1;
	@BindView(id = R.id.iv_title_usercore_lz_menu, click = true)
	private ImageView menuIV;
	private PopupWindow mTitleRightMenuPopupWindow;
	/**
	 * Local image paths from the photo selector, in the order given. Replaced on each selection
	 * result and emptied after a successful post.
	 */
	private JSONArray photoUrls = new JSONArray();
	/**
	 * True when the signed-in uid equals the thread's publishId. It decides which menu grade each
	 * reply gets and whether discussion delete icons stay visible.
	 */
	private boolean isLZ = false;
	/**
	 * Gate for loading more pages. It is cleared once page_number passes totalSize and set again
	 * whenever page 1 is loaded.
	 */
	private boolean isLastRow = true;
	/**
	 * ListView position of the last visible row, as reported by onScroll. Position 0 is the
	 * header, so this index is one ahead of the adapter index.
	 */
	private int visibleLastIndex;
	private String UP_TOKEN = ""; // 七牛上传Token
	/**
	 * Paths are removed from the front as each upload succeeds. After a failed upload the
	 * remaining paths stay here until the next publishTZ clears them.
	 */
	private LinkedList<String> photoUrlList = new LinkedList<String>(); // 待上传的本地图片路径
	private LinkedList<String> photoUrlList2Service = new LinkedList<String>(); // 已上传图片的七牛key
	/**
	 * Filled from threadInfo. tzPublishId marks the thread owner's discussions, while threadTitle
	 * and threadMemo feed the web template and the share dialog.
	 */
	private String tzPublishId = "", threadTitle = "", threadMemo = "";
	/**
	 * Fixed when the activity is created. Every relative time label on the page is computed
	 * against this instant, not the current time.
	 */
	private Date nowDate = new Date();

	@Override
	public void setRootView() {
		setContentView(R.layout.activity_tz_detail);
	}

	@Override
	public void initData() {
		super.initData();
		token = PreferenceHelper.readString(this, "husa_config",
				"login_token", "");
		uid = PreferenceHelper.readString(this, "husa_config",
				"user_uid", "");
		// The detail and reply requests are sent only when an id was passed. Both run in parallel,
		// and replies become visible once the header response attaches the adapter.
		tzId = getIntent().getStringExtra("id");
		if (!TextUtils.isEmpty(tzId)) {
			loadTzDetail();
			loadReply();
		}
		// Requested on every open so that upLoadImage has a token in UP_TOKEN by the time the user
		// posts.
		requestQiniuToken();
		initProgressDialog();
	}

	@Override
	public void initWidget() {
		super.initWidget();
		menuIV.setOnClickListener(this);
		publishTV.setOnClickListener(this);
		selectImageTV.setOnClickListener(this);
		// The adapter is not set on the list here. ListView needs the header added before
		// setAdapter on older platform versions, and the header exists only after the detail
		// response.
		myAdapter = new MyAdapter();
		ContentLV.setOnScrollListener(this);
		titleTV.setText("详情");
		ContentLV.setOnItemClickListener(this);
	}
	
	//加载跟帖
	private void loadReply() {
		// A reload from page 1 re-enables paging that an earlier pass beyond the last page turned
		// off.
		if (page_number == 1) {
			isLastRow = true;
		}
		// Snapshot of the page this request is for. A late response for a page that is no longer
		// current is ignored. Example: page 3 is in flight, a delete resets page_number to 1, and
		// the page 3 response is then dropped at the check below.
		final int requestPage = page_number;
		HuSaHttpParams params = new HuSaHttpParams(this);
		params.put("start", page_number);
		params.put("threadId", tzId);
		http.post("http://203.0.113.1/app/reply/list", params, false, new HttpCallBack() {
			@Override
			public void onSuccess(String t) {
				KJLoger.log(TAG, "==============" + t);
				try {
					JSONObject jsonObject = new JSONObject(t);
					String code = jsonObject.getString("code");
					if (requestPage == page_number && "000000".equals(code)) {
						JSONObject data = jsonObject.getJSONObject("data");
						// Total number of pages. onScrollStateChanged compares page_number against
						// it.
						totalSize = data.getInt("pages");
						JSONArray replyList = data.getJSONArray("list");
						// Page 1 replaces the adapter's array; any other page is appended to it.
						myAdapter.setJsonArray(replyList,page_number);
						myAdapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				super.onSuccess(t);
			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				super.onFailure(errorNo, strMsg);
				// Undoes the increment from onScrollStateChanged so the next scroll retries the
				// same page. Page 1 is never decremented, so page_number cannot reach 0.
				if (requestPage > 1 && requestPage == page_number) {
					page_number--;
				}
			}
		});
	}

	//加载帖子详情
	private void loadTzDetail() {
		HuSaHttpParams params = new HuSaHttpParams(this);
		params.put("id", tzId);
		KJLoger.log(TAG, "===================="+params.getUrlParams());
		http.post("http://203.0.113.1/app/thread/detail", params, false,
				new HttpCallBack() {
					@Override
					public void onSuccess(String t) {
						super.onSuccess(t);
						try {
							JSONObject jsonObject = new JSONObject(t);
							KJLoger.log(TAG, "======="+t);
							String code = jsonObject.getString("code");
							if ("000000".equals(code)) {
								JSONObject data = jsonObject
										.getJSONObject("data");
								JSONObject threadInfo = data
										.getJSONObject("threadInfo");
								// webContent and threadTitle must be set before
								// initContentLVheader runs, because setContent substitutes both
								// into the template.
								webContent = threadInfo.getString("content");
								isCollection = threadInfo
										.getBoolean("collection");
								tzPublishId = threadInfo.getString("publishId");
								threadTitle = threadInfo.getString("name");
								threadMemo = threadInfo.getString("memo");
								// Any reply menu or discussion row built before this response
								// arrives treats the user as not the thread owner.
								isLZ = uid.equals(tzPublishId) ? true : false;
								// Built here so the collection icon matches the server state.
								// widgetClick rebuilds the menu on every open anyway.
								initTitleRightMenuPopuWindow();
								// Passes the whole data object, because the header needs both
								// memberInfo and threadInfo.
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

	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);
		switch (v.getId()) {
		case R.id.iv_title_usercore_lz_menu:
			// Half the screen width minus half the icon width, negated when passed to
			// showAsDropDown, so the popup shifts left of the icon. Example: a 1080px screen and a
			// 100px icon give 490, so the popup's left edge sits 490px left of the icon's left
			// edge.
			int xoffInPixels = ScreenTools.instance(this).getScreenWidth() / 2
					- v.getWidth() / 2;
			initTitleRightMenuPopuWindow();
			mTitleRightMenuPopupWindow.showAsDropDown(v, -xoffInPixels, 0);
			break;
		case R.id.iv_foot_edit_select_image:
			// isLogin and mLoginPopWindow come from BaseActivity. A user who is not logged in gets
			// the login popup instead of the action.
			if (isLogin) {
				goSelectImage();
			} else {
				mLoginPopWindow.showAtLocation(ContentLV, Gravity.LEFT, 0, 0);
			}
			break;
		case R.id.tv_foot_edit_publish:
			// publishTZ throws JSONException when reading photoUrls; here it is only printed.
			try {
				if (isLogin) {
					publishTZ();
				} else {
					mLoginPopWindow.showAtLocation(ContentLV, Gravity.LEFT, 0,
							0);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		}
	}
	
	//删除跟帖
	private void deleteDiscuss(String discussId) {
		HuSaHttpParams params = new HuSaHttpParams(this);
		params.put("id", discussId);
		http.post("http://203.0.113.1/app/discuss/fakedel", params, false, new HttpCallBack() {
			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				KJLoger.log(TAG, "==============" + t);
				page_number = 1;
				loadReply();
			}
			@Override
			public void onFailure(int errorNo, String strMsg) {
				super.onFailure(errorNo, strMsg);
				KJLoger.log(TAG, "==============" + strMsg);
			}
		});
	}

	// 去选择图片
	private void goSelectImage() {
		Intent mIntent = new Intent(this, PhotoSelectActivity.class);
		// Tells the selector to start empty only when nothing is selected yet. The result returns
		// with request code 302.
		if (photoUrls.length() > 0) {
			mIntent.putExtra("isClearImage", false);
		} else {
			mIntent.putExtra("isClearImage", true);
		}
		startActivityForResult(mIntent, 302);
	}

	// 去跟帖详情界面
	private void goReplytListPage(String replyId, JSONObject replyInfo, int i) {
		// floor is the zero-based reply index plus one, matching the "N楼" label in the list. The
		// result returns with request code 202.
		Intent mIntent = new Intent(this, ReplyListPageActivity.class);
		mIntent.putExtra("replyId", replyId);
		mIntent.putExtra("tzId", tzId);
		mIntent.putExtra("replyInfo", replyInfo.toString());
		mIntent.putExtra("floor", i + 1);
		startActivityForResult(mIntent, 202);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Any return from the reply page reloads page 1, whatever the result code, so edits made
		// there show up here.
		case 202:
			page_number = 1;
			loadReply();
			break;
		case 302:
			if (data != null) {
				try {
					// The selection is reset before parsing. A result without a usable photoUrl
					// extra therefore leaves no images selected.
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

	/**
	 * The extra is a JSON object string whose "photoUrl" member is the array of chosen paths. A
	 * null or empty extra leaves photoUrls unchanged.
	 */
	private void fillImageSelect(Intent data) throws JSONException {
		if (data.getStringExtra("photoUrl") != null
				&& !"".equals(data.getStringExtra("photoUrl"))) {
			JSONObject jsonObject = new JSONObject(data.getStringExtra("photoUrl"));
			KJLoger.log(TAG, "====photoUrl=====" + jsonObject);
			KJLoger.log(TAG, "====photoUrl=====" + photoUrls.length());
			photoUrls = jsonObject.getJSONArray("photoUrl");
		}
	}

	/**
	 * Stores the token used by every upByte2qiniu call. On a non-success code the server's msg is
	 * shown and UP_TOKEN keeps its previous value.
	 */
	private void requestQiniuToken() {
		http.jsonPost("http://203.0.113.1/app/upload/getUpToken", new HttpParams(),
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
							} else {
								Toast.makeText(TzDetailActivity.this,
										jsonObject.getString("msg"),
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

	// 发布帖子内容
	private void publishTZ() throws JSONException {
		String content = publishET.getText().toString();
		KJLoger.log(TAG, "===============" + content);
		// Text is required even when images are selected; images alone are not posted.
		if (TextUtils.isEmpty(content)) {
			showToast("请输入发布内容！");
		} else {
			mProgressDialog.show();
			// Both lists are cleared so paths or keys left over from an earlier failed attempt do
			// not repeat in this post.
			photoUrlList.clear();
			photoUrlList2Service.clear();
			if (photoUrls.length() > 0) {
				for (int i = 0; i < photoUrls.length(); i++) {
					photoUrlList.add(i, photoUrls.getString(i));
				}
				// Images are uploaded first, and upLoadImage calls publishHthread once the queue
				// is empty.
				upLoadImage();
			} else {
				publishHthread();
			}
		}
	}

	// 发布提示框
	private void initProgressDialog() {
		// A message-only dialog with no buttons; code dismisses it.
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
				this);
		builder.setMessage(getResources().getString(R.string.str_qiniu_up));
		mProgressDialog = builder.create();
	}

	// 发布跟帖
	private void publishHthread() throws JSONException {
		// The text is read again at send time, after any uploads have finished.
		String content = publishET.getText().toString();
		final JSONObject jsonObject = new JSONObject();
		jsonObject.put("threadId", tzId);
		jsonObject.put("uid", uid);
		jsonObject.put("token", token);
		jsonObject.put("content", content);
		// Each uploaded key is prefixed with the image host base to form a full URL. With no
		// images, putting null removes the key from an org.json object, so "imageList" is left out
		// of the body.
		if (photoUrlList2Service.size() > 0) {
			JSONArray jsonArray = new JSONArray();
			for (int i = 0; i < photoUrlList2Service.size(); i++) {
				jsonArray.put("http://image.example/"
						+ photoUrlList2Service.get(i));
			}
			jsonObject.put("imageList", jsonArray);
		} else {
			jsonObject.put("imageList", null);
		}
		jsonObject.put("av",
				HuSaUtils.getInstance(this).getVersion());
		HuSaHttpParams params = new HuSaHttpParams(this);
		// The whole object is sent as a JSON body through jsonPost rather than as form parameters.
		params.putJsonParams(jsonObject.toString());
		KJLoger.log(TAG, "===============" + content);
		http.jsonPost("http://203.0.113.1/app/reply/add", params, false,
				new HttpCallBack() {
					@Override
					public void onSuccess(String t) {
						super.onSuccess(t);
						// The dialog and the uploaded keys are cleared before the response is
						// parsed, so neither carries over to the next attempt.
						mProgressDialog.dismiss();
						photoUrlList2Service.clear();
						try {
							KJLoger.log(TAG, "===============" + t);
							JSONObject resJson = new JSONObject(t);
							showToast(resJson.getString("msg"));
							// The server message has already been shown. On a non-success code the
							// text and the image selection are kept so the user can retry.
							if (!"000000".equals(resJson.getString("code"))) {
								return;
							}
							// After success the selection, keyboard, input text and focus are
							// reset, then page 1 is reloaded so the new reply appears.
							photoUrls = new JSONArray();
							InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(publishET
									.getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
							publishET.setText("");
							publishET.clearFocus();
							page_number = 1;
							loadReply();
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

	/**
	 * Uploads one path per call and recurses from the completion callback. Example with paths A
	 * and B: A uploads and yields key kA, B uploads and yields kB, the next call finds the queue
	 * empty and posts with [kA, kB]. Any failed upload stops the chain, so nothing is posted.
	 */
	private void upLoadImage() {
		if (photoUrlList.size() > 0) {
			final String photoUrl = photoUrlList.getFirst();
			KJLoger.log(TAG, "===============" + photoUrl);
			Bitmap bitmap = HuSaUtils.getInstance(this).getimage(
					photoUrl);
			KJLoger.log(TAG, "===============1" + photoUrl);
			HuSaUtils.getInstance(this).upByte2qiniu(bitmap,
					UP_TOKEN, new UpCompletionHandler() {
						@Override
						public void complete(String key, ResponseInfo info,
								JSONObject response) {
							if (info.isOK()) {
								KJLoger.log(TAG, "=========" + response);
								// The path is removed only after success, so the next recursive
								// call picks up the following path.
								photoUrlList.remove(photoUrl);
								photoUrlList2Service.add(key);
								KJLoger.log(TAG, "=========" + key + "===="
										+ photoUrl);
								upLoadImage();
							} else {
								KJLoger.log(TAG, "=======" + response + "===="
										+ info.statusCode);
								showToast(getString(R.string.str_net_erro));
								mProgressDialog.dismiss();
							}
						}
					});
		} else {
			try {
				publishHthread();
			} catch (JSONException e) {
				mProgressDialog.dismiss();
				e.printStackTrace();
			}
		}
	}

	// 初始化帖子内容
	private void initContentLVheader(String content) {
		try {
			View view = View.inflate(this, R.layout.item_tz_detail_one, null);
			CircleImageView photoIV = (CircleImageView) view
					.findViewById(R.id.iv_tz_detail_one_photo);
			TextView nameTV = (TextView) view
					.findViewById(R.id.tv_tz_detail_one_name);
			TextView titleTV = (TextView) view
					.findViewById(R.id.tv_tz_detail_title);
			TextView timeTV = (TextView) view
					.findViewById(R.id.tv_tz_detail_one_time);
			ImageView liveIV = (ImageView) view
					.findViewById(R.id.iv_tz_detail_one_live);
			ImageView delIV = (ImageView) view
					.findViewById(R.id.iv_tz_detail_one_del);
			ProgressWebView conWV = (ProgressWebView) view
					.findViewById(R.id.wv_tz_detail_content);

			// The argument is the detail "data" object serialized by loadTzDetail.
			JSONObject jsonObject = new JSONObject(content);
			JSONObject memberInfo = jsonObject.getJSONObject("memberInfo");
			JSONObject threadInfo = jsonObject.getJSONObject("threadInfo");
			HuSaUtils.getInstance(this).loadImage2View(photoIV,
					memberInfo.getString("icon"));
			nameTV.setText(memberInfo.getString("nickName"));// 昵称
			// A date that cannot be parsed leaves the time view empty, and the rest of the header
			// still fills.
			try {
				String time = HuSaUtils.getInstance(this).getDateLabel(nowDate,
						threadInfo.getString("publishDate"));
				timeTV.setText(time);// 时间
			} catch (ParseException e1) {
				e1.printStackTrace();
			}

			titleTV.setText(threadInfo.getString("name"));// 主题
			// 主播等级
			liveIV.setBackground(ContextCompat.getDrawable(this,
					TopicLiveEnum.valueOf(memberInfo.getString("levelName"))
							.getId()));
			
			// The delete icon stays visible only when the server reports canDelete as true.
			if (!threadInfo.getBoolean("canDelete")) {
				delIV.setVisibility(View.GONE);
			}
			delIV.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!isLogin) {
						mLoginPopWindow.showAtLocation(ContentLV, Gravity.LEFT,
								0, 0);
					}
				}
			});
			webContent = threadInfo.getString("content");
			KJLoger.log(TAG, "=============webContent==" + webContent);
			setContent(conWV);
			// Header first, then the adapter, in the order ListView needs on older platform
			// versions. This runs once per detail response.
			ContentLV.addHeaderView(view);
			ContentLV.setAdapter(myAdapter);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	// 帖子内容的ListView子项点击事件
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			// With a header attached, getItemAtPosition goes through the header wrapper, which
			// returns null for the header row.
			JSONObject jsonObject = (JSONObject) parent
					.getItemAtPosition(position);
			// 头部视图没有对应的数据
			if (jsonObject == null) {
				return;
			}
			String replyId = jsonObject.getJSONObject("replyInfo").getString(
					"id");
			// Subtracting the header count turns the list position into the reply index. Example:
			// one header and a tap at position 3 give index 2, which is shown as floor 3.
			goReplytListPage(replyId, jsonObject, position - ContentLV.getHeaderViewsCount());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 处理一张图片显示
	private void handlerOneImage(HtViewHolder holder, Image imagepath) {
		ScreenTools screentools = ScreenTools.instance(this);
		int maxItemWidth = screentools.getScreenWidth() - screentools.dip2px(80);
		int Width = screentools.dip2px(imagepath.getWidth());
		int Height = screentools.dip2px(imagepath.getHeight());

		if (imagepath.getWidth() <= imagepath.getHeight()) {// 如果是长图
			if (Height > maxItemWidth) {// 按高度进行缩放
				Height = maxItemWidth;
				// The ratio uses the unconverted dimensions; integer division truncates the
				// result.
				Width = imagepath.getWidth() * Height / imagepath.getHeight();
			}
		} else {
			if (Width > maxItemWidth) {
				Width = maxItemWidth;
				Height = imagepath.getHeight() * Width / imagepath.getWidth();
			}
		}

		// 定义imageview的宽、高
		ViewGroup.LayoutParams ivParam = holder.onePhotoCV.getLayoutParams();
		ivParam.height = Height;
		ivParam.width = Width;
		holder.onePhotoCV.setLayoutParams(ivParam);
		// 设置图片的scaleType
		holder.onePhotoCV.setClickable(true);
		holder.onePhotoCV.setScaleType(ScaleType.FIT_CENTER);
		// Passes the final pixel width along with the URL when loading the image.
		holder.onePhotoCV.setImageUrl(imagepath.getUrl(), Width);
	}

	// 帖子内容列表
	private class MyAdapter extends BaseAdapter {
		private JSONArray replyList = new JSONArray();

		public int getCount() {
			return replyList.length();
		}

		/**
		 * Returns null when the index cannot be read. onItemClick treats a null item as a row with
		 * no data.
		 */
		public Object getItem(int position) {
			JSONObject jsonObject = null;
			try {
				jsonObject = replyList.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			KJLoger.log(TAG, "================" + position);
			HtViewHolder viewHolder = null;
			// Views are found once per inflated row and cached in the tag. Because rows are
			// reused, every branch below must set visibility both ways.
			if (convertView == null) {
				viewHolder = new HtViewHolder();
				convertView = View.inflate(TzDetailActivity.this,
						R.layout.item_tz_detail_ht, null);
				viewHolder.iconIV = (CircleImageView) convertView
						.findViewById(R.id.iv_tz_deltail_ht_icon);
				viewHolder.nickNmaeTV = (TextView) convertView
						.findViewById(R.id.tv_tz_detail_ht_nickname);
				viewHolder.timeTV = (TextView) convertView
						.findViewById(R.id.tv_tz_detail_ht_time);
				viewHolder.contentTV = (TextView) convertView
						.findViewById(R.id.tv_tz_detail_ht_content);
				viewHolder.menuIV = (ImageView) convertView
						.findViewById(R.id.iv_tz_deltail_ht_menu);
				viewHolder.tlLL = (LinearLayout) convertView
						.findViewById(R.id.ll_tz_detail_ht_tl);
				viewHolder.ninePhotoNL = (NineGridlayout) convertView
						.findViewById(R.id.nl_detail_nine_photo);
				viewHolder.onePhotoCV = (CustomImageView) convertView
						.findViewById(R.id.cv_detail_one_photo);
				viewHolder.replyLookMoreTV = (TextView) convertView
						.findViewById(R.id.tv_tz_detail_reply_look);
				viewHolder.fgV = convertView
						.findViewById(R.id.v_tz_detail_ht_fg);
				viewHolder.floorTV = (TextView) convertView
						.findViewById(R.id.tv_tz_detail_ht_floor);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (HtViewHolder) convertView.getTag();
			}
			try {
				final JSONObject reply = replyList.getJSONObject(position);

				final JSONObject memberInfo = reply.getJSONObject("memberInfo");
				final JSONObject replyInfo = reply.getJSONObject("replyInfo");

				String userIcon = memberInfo.getString("icon");// 用户头像
				// An empty icon URL falls back to the launcher icon, so a recycled row never keeps
				// another user's avatar.
				if ("".equals(userIcon)) {
					viewHolder.iconIV
							.setImageDrawable(ContextCompat.getDrawable(TzDetailActivity.this,
									R.mipmap.ic_launcher));
				} else {
					HuSaUtils.getInstance(TzDetailActivity.this)
							.loadImage2View(viewHolder.iconIV, userIcon);
				}

				// 设置楼层
				viewHolder.floorTV.setText(String.format("%s楼 ", position + 1));

				viewHolder.nickNmaeTV.setText(memberInfo.getString("nickName"));// 昵称
				// The level badge is drawn to the right of the nickname. levelName must be a
				// TopicLiveEnum constant name.
				viewHolder.nickNmaeTV
						.setCompoundDrawablesWithIntrinsicBounds(
								null,
								null,
								ContextCompat
										.getDrawable(
												TzDetailActivity.this,
												TopicLiveEnum.valueOf(
														memberInfo
																.getString("levelName"))
														.getId()), null);

				String pubTime = replyInfo.getString("publishDate");
				try {
					pubTime = HuSaUtils.getInstance(TzDetailActivity.this)
							.getDateLabel(nowDate, pubTime);
					viewHolder.timeTV.setText(pubTime);// 时间
				} catch (ParseException e1) {
					e1.printStackTrace();
				}

				viewHolder.contentTV.setText(replyInfo.getString("content"));// 文字内容

				final String replyMemberId = memberInfo.getString("id");
				final String replyId = replyInfo.getString("id");

				// A count above 0 shows the divider, and a count above 3 also shows the "look
				// more" link to the full reply page.
				int discussCount = replyInfo.getInt("discussCount");

				// 更多
				if (discussCount > 0) {
					viewHolder.fgV.setVisibility(View.VISIBLE);
				} else {
					viewHolder.fgV.setVisibility(View.GONE);
				}
				if (discussCount > 3) {
					viewHolder.replyLookMoreTV.setVisibility(View.VISIBLE);
					viewHolder.replyLookMoreTV.setClickable(true);
					viewHolder.replyLookMoreTV
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									goReplytListPage(replyId, reply, position);
								}
							});
				} else {
					viewHolder.replyLookMoreTV.setVisibility(View.GONE);
					viewHolder.replyLookMoreTV.setClickable(false);
				}
				// 图片
				if (!replyInfo.isNull("imageList")
						&& replyInfo.getJSONArray("imageList").length() != 0) {
					if (replyInfo.getJSONArray("imageList").length() == 1) {
						viewHolder.ninePhotoNL.setVisibility(View.GONE);
						viewHolder.onePhotoCV.setVisibility(View.VISIBLE);
						JSONArray imageList = replyInfo
								.getJSONArray("imageList");
						Image imageOne = new Image(imageList.getString(0), 1280,
								800);
						handlerOneImage(viewHolder, imageOne);
					} else {
						viewHolder.ninePhotoNL.setVisibility(View.VISIBLE);
						viewHolder.onePhotoCV.setVisibility(View.GONE);
						List<Image> itemList = new ArrayList<Image>();
						JSONArray imageList = replyInfo
								.getJSONArray("imageList");
						for (int i = 0; i < imageList.length(); i++) {
							Image imageOne = new Image(imageList.getString(i),
									400, 300);
							itemList.add(imageOne);
						}
						// The grid is given a count of at most 3 even when more images exist. The
						// full list still goes to PhotoLookActivity on tap.
						if (imageList.length() > 3) {
							viewHolder.ninePhotoNL.setPicCount(3);
						} else {
							viewHolder.ninePhotoNL.setPicCount(imageList
									.length());
						}
						viewHolder.ninePhotoNL.setLrMargin(80);
						viewHolder.ninePhotoNL.setImagesData(itemList);
						viewHolder.ninePhotoNL
								.setOnClickListener(new OnClickListener() {
									public void onClick(View v) {
										try {
											Intent in = new Intent(
													TzDetailActivity.this,
													PhotoLookActivity.class);
											in.putExtra(
													"imageList",
													replyInfo.getJSONArray(
															"imageList")
															.toString());
											startActivity(in);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								});
					}
				} else {
					viewHolder.ninePhotoNL.setVisibility(View.GONE);
					viewHolder.onePhotoCV.setVisibility(View.GONE);
				}

				// 右上角菜单
				viewHolder.menuIV.setOnClickListener(new OnClickListener() {
					public void onClick(final View v) {
						if (isLogin) {
							if (replyMemberId.equals(uid) && isLZ) {// 自己
								initHfTlPopuWindow(2, replyId, reply, position);
							} else if (replyMemberId.equals(uid)) {// 自己
								initHfTlPopuWindow(2, replyId, reply, position);
							} else if (isLZ) {// 楼主
								initHfTlPopuWindow(3, replyId, reply, position);
							} else {// 其他人
								initHfTlPopuWindow(1, replyId, reply, position);
							}
							// Same left shift as the title menu: half the screen width minus half
							// the anchor width.
							int xoffInPixels = ScreenTools
									.instance(TzDetailActivity.this)
									.getScreenWidth()
									/ 2
									- v.getWidth() / 2;
							mHfTlPopupWindow.showAsDropDown(v, -xoffInPixels, 0);
						} else {
							mLoginPopWindow.showAtLocation(ContentLV,
									Gravity.LEFT, 0, 0);
						}
					}
				});

				// 填充跟帖列表
				viewHolder.tlLL.removeAllViews();
				if (!reply.isNull("discussList")) {
					JSONArray discussList = reply.getJSONArray("discussList");
					for (int i = 0; i < discussList.length(); i++) {
						final JSONObject discuss = discussList.getJSONObject(i);
						final JSONObject discussMemberInfo = discuss
								.getJSONObject("memberInfo");
						final JSONObject discussDiscussInfo = discuss
								.getJSONObject("discussInfo");
						View tlV = View.inflate(TzDetailActivity.this,
								R.layout.item_tz_detail_ht_tl, null);
						ImageView delIV = (ImageView) tlV
								.findViewById(R.id.iv_tz_deltail_ht_tl_del);
						TextView nickNameTV = (TextView) tlV
								.findViewById(R.id.tv_tz_detail_ht_tl_nickname);
						TextView timeTV = (TextView) tlV
								.findViewById(R.id.tv_tz_detail_ht_tl_time);
						TextView contentTV = (TextView) tlV
								.findViewById(R.id.tv_tz_detail_ht_tl_content);
						TextView lzTV = (TextView) tlV
								.findViewById(R.id.tv_tz_detail_ht_tl_lz);

						nickNameTV.setText(discussMemberInfo
								.getString("nickName"));
						timeTV.setText(discussDiscussInfo
								.getString("publishDate"));
						contentTV.setText(discussDiscussInfo
								.getString("memo"));
						
						final String discussId = discussDiscussInfo
								.getString("id");
						final String discussMemberId = discussDiscussInfo
								.getString("publishId");

						// Marks discussions written by the thread's publisher.
						if (discussDiscussInfo.getString("publishId").equals(
								tzPublishId)) {
							lzTV.setVisibility(View.VISIBLE);
						} else {
							lzTV.setVisibility(View.GONE);
						}

						// The delete icon stays visible only for the thread owner or the
						// discussion's author.
						if (isLZ || discussMemberId.equals(uid)) {
						} else {
							delIV.setVisibility(View.GONE);
						}

						delIV.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// The author gets grade 2 (delete). The thread owner on someone
								// else's discussion gets grade 3, and its stop item is wired here
								// to silence that discussion's member.
								if (isLogin) {
									if (discussMemberId.equals(uid)) {
										initDiscussPopuWindow(2, discussId);
									} else if (isLZ) {
										initDiscussPopuWindow(3, discussId);
										mHfTlPopupWindow.getContentView()
												.findViewById(R.id.tv_tz_detail_ht_menu_stop)
												.setOnClickListener(new OnClickListener() {
													@Override
													public void onClick(View view) {
														gag(discuss);
														mHfTlPopupWindow.dismiss();
													}
												});
									}
									int xoffInPixels = ScreenTools
											.instance(TzDetailActivity.this)
											.getScreenWidth()
											/ 2
											- v.getWidth() / 2;
									mHfTlPopupWindow.showAsDropDown(v,
											-xoffInPixels, 0);
								} else {
									mLoginPopWindow.showAtLocation(ContentLV,
											Gravity.LEFT, 0, 0);
								}
							}
						});
						viewHolder.tlLL.addView(tlV);
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return convertView;
		}

		/**
		 * A pageSize of 1 starts a new array and any other value appends. A null array leaves the
		 * data as it is, but the list is still notified.
		 */
		public void setJsonArray(JSONArray mReplyList,int pageSize) {
			try {
				if (mReplyList != null) {
					if(pageSize == 1){
						replyList = new JSONArray();
					}
					for (int i = 0; i < mReplyList.length(); i++) {
						KJLoger.log(TAG, "==========threadJsonArray===="+i);
						replyList.put(replyList.length(),
								mReplyList.getJSONObject(i));
					}
				}
				notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Per-row view cache, stored in the row's tag by getView.
	 */
	private class HtViewHolder {
		private TextView floorTV;
		private CircleImageView iconIV;
		private TextView nickNmaeTV;
		private TextView timeTV;
		private TextView contentTV;
		private ImageView menuIV;
		private LinearLayout tlLL;
		private NineGridlayout ninePhotoNL;
		private CustomImageView onePhotoCV;
		private TextView replyLookMoreTV;
		private View fgV;
	}

	@Override
	public void onScrollStateChanged(final AbsListView absListView, int scrollState) {
		// lastIndex equals the reply count. Because the header takes position 0, the last reply
		// sits at ListView position count, so a match means the bottom row is visible. Example:
		// with 10 replies, loading triggers when visibleLastIndex is 10 and scrolling has stopped.
		int itemsLastIndex = myAdapter.getCount() - 1;
		int lastIndex = itemsLastIndex + 1;
		if (isLastRow && scrollState == OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex) {
			// Example with totalSize 2: moving from page 2 to 3 fails the check, paging stops and
			// a toast is shown. page_number stays at 3 until a page 1 reload.
			page_number++;
			if (page_number <= totalSize) {
				loadReply();
			} else {
				isLastRow = false;
				Toast.makeText(this, "没有新的数据了。", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onScroll(AbsListView absListView, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	/**
	 * Loads the asset template and replaces &header& with the HTML-escaped title and &content&
	 * with webContent as it came from the server. Lines are joined without newlines and empty
	 * lines are dropped.
	 */
	private void setContent(ProgressWebView tzContentWV) {
		try {
			InputStream in = getResources().getAssets()
					.open("articleIndex.html");
			InputStreamReader reader = new InputStreamReader(in, "utf8");
			BufferedReader bufferedReader = new BufferedReader(reader);
			StringBuffer sb = new StringBuffer();
			String con = null;
			while (bufferedReader.ready()) {
				con = bufferedReader.readLine();
				if (!TextUtils.isEmpty(con)) {
					sb.append(con);
				}
			}
			bufferedReader.close();
			reader.close();
			KJLoger.log(TAG, "=====" + sb.toString());
			String temp = sb.toString().replace("&header&",
					TextUtils.htmlEncode(threadTitle));
			temp = temp.toString().replace("&content&", webContent);
			KJLoger.log(TAG, "=====" + temp.toString());
			tzContentWV.loadDataWithBaseURL(null, temp, "text/html",
					Xml.Encoding.UTF_8.name(), null);
			tzContentWV.setWebViewClient(new WebViewClient());
			// Page scripts can reach ShowPicSlidesJS under the name "myObj".
			tzContentWV.addJavascriptInterface(new ShowPicSlidesJS(this),
					"myObj");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 初始化回复帖子和跟帖的弹出窗
	private void initHfTlPopuWindow(int grade, final String replyId,
			final JSONObject replyInfo, final int position) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View sub_view = inflater.inflate(R.layout.pop_tz_detail_menu, null);
		// -2 is WRAP_CONTENT for both sizes. The transparent background lets a touch outside the
		// popup dismiss it.
		mHfTlPopupWindow = new PopupWindow(sub_view, -2, -2);
		mHfTlPopupWindow.setBackgroundDrawable(new ColorDrawable(Color
				.parseColor("#00000000")));
		mHfTlPopupWindow.setOutsideTouchable(true);
		mHfTlPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
		mHfTlPopupWindow.update();
		mHfTlPopupWindow.setTouchable(true);
		mHfTlPopupWindow.setFocusable(true);
		sub_view.setFocusableInTouchMode(true);
		TextView lookTV = (TextView) sub_view
				.findViewById(R.id.tv_tz_detail_ht_menu_look);
		TextView stopTV = (TextView) sub_view
				.findViewById(R.id.tv_tz_detail_ht_menu_stop);
		TextView delTV = (TextView) sub_view
				.findViewById(R.id.tv_tz_detail_ht_menu_del);

		switch (grade) {
		case 3:
			stopTV.setVisibility(View.VISIBLE);
		case 2:
			delTV.setVisibility(View.VISIBLE);
		case 1:
			lookTV.setVisibility(View.VISIBLE);
		}

		lookTV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goReplytListPage(replyId, replyInfo, position);
				mHfTlPopupWindow.dismiss();
			}
		});

		stopTV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				gag(replyInfo);
				mHfTlPopupWindow.dismiss();
			}
		});

		delTV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteHF(replyId);
				mHfTlPopupWindow.dismiss();
			}
		});
	}
	
	// 禁言
	private void gag(JSONObject replyInfo) {
		try {
			String memberId = replyInfo.getJSONObject("memberInfo").getString("id");
			HuSaHttpParams params = new HuSaHttpParams(this);
			params.put("gagMemberId", memberId);
			params.put("threadId", tzId);
			http.post("http://203.0.113.1/app/reply/gag", params, new HttpCallBack() {
				@Override
				public void onSuccess(String t) {
					super.onSuccess(t);
					KJLoger.log(TAG, "==============" + t);
				}

				@Override
				public void onFailure(int errorNo, String strMsg) {
					super.onFailure(errorNo, strMsg);
					KJLoger.log(TAG, "==============" + strMsg);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Soft-deletes a reply. Any successful HTTP response reloads from page 1, without checking the
	 * response code.
	 */
	private void deleteHF(String replyId) {
		HuSaHttpParams params = new HuSaHttpParams(this);
		params.put("id", replyId);
		http.post("http://203.0.113.1/app/reply/fakedel", params, false, new HttpCallBack() {
			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				KJLoger.log(TAG, "==============" + t);
				page_number = 1;
				loadReply();
			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				super.onFailure(errorNo, strMsg);
				KJLoger.log(TAG, "==============" + strMsg);
			}
		});
	}

	// 初始化跟帖的弹出窗
	private void initDiscussPopuWindow(int grade, final String discussId) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View sub_view = inflater.inflate(R.layout.pop_tz_detail_menu, null);
		mHfTlPopupWindow = new PopupWindow(sub_view, -2, -2);
		mHfTlPopupWindow.setBackgroundDrawable(new ColorDrawable(Color
				.parseColor("#00000000")));
		mHfTlPopupWindow.setOutsideTouchable(true);
		mHfTlPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
		mHfTlPopupWindow.update();
		mHfTlPopupWindow.setTouchable(true);
		mHfTlPopupWindow.setFocusable(true);
		sub_view.setFocusableInTouchMode(true);
		@SuppressWarnings("unused")
		TextView lookTV = (TextView) sub_view
				.findViewById(R.id.tv_tz_detail_ht_menu_look);
		TextView stopTV = (TextView) sub_view
				.findViewById(R.id.tv_tz_detail_ht_menu_stop);
		TextView delTV = (TextView) sub_view
				.findViewById(R.id.tv_tz_detail_ht_menu_del);

		switch (grade) {
		case 3:
			stopTV.setVisibility(View.VISIBLE);
		case 2:
			delTV.setVisibility(View.VISIBLE);
		}

		delTV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteDiscuss(discussId);
				mHfTlPopupWindow.dismiss();
			}
		});
	}

	// 初始化标题右边的菜单
	private void initTitleRightMenuPopuWindow() {

		LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View sub_view = inflater.inflate(R.layout.pop_tz_detail_title_menu,
				null);

		mTitleRightMenuPopupWindow = new PopupWindow(sub_view, -2, -2);
		mTitleRightMenuPopupWindow
				.setBackgroundDrawable(new ColorDrawable(Color
						.parseColor("#00000000")));
		mTitleRightMenuPopupWindow.setOutsideTouchable(true);
		mTitleRightMenuPopupWindow
				.setAnimationStyle(android.R.style.Animation_Dialog);
		mTitleRightMenuPopupWindow.update();
		mTitleRightMenuPopupWindow.setTouchable(true);
		mTitleRightMenuPopupWindow.setFocusable(true);
		sub_view.setFocusableInTouchMode(true);
		TextView shareTV = (TextView) sub_view
				.findViewById(R.id.tv_tz_detail_title_menu_share);
		TextView collectionTV = (TextView) sub_view
				.findViewById(R.id.tv_tz_detail_title_menu_collection);
		shareTV.setClickable(true);
		shareTV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = String.format("http://203.0.113.1/app/thread/d%s.html",tzId);
				HuSaUtils.getInstance(TzDetailActivity.this).showShare( threadTitle, threadMemo, url);
				mTitleRightMenuPopupWindow.dismiss();
			}
		});
		collectionTV.setClickable(true);

		// Only the collected state swaps the icon; otherwise the layout's default drawable stays.
		if (isCollection) {
			KJLoger.log(TAG, "===========" + isCollection);
			collectionTV.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this,
					R.mipmap.ic_tz_detail_title_menu_collection_y),
					null, null, null);
		}
		collectionTV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isLogin) {
					requestCollection();
				} else {
					mLoginPopWindow.showAtLocation(ContentLV, Gravity.LEFT, 0,
							0);
				}
				mTitleRightMenuPopupWindow.dismiss();
			}
		});
	}

	// 收藏/取消收藏
	private void requestCollection() {
		HuSaHttpParams params = new HuSaHttpParams(this);
		params.put("id", tzId);
		http.post("http://203.0.113.1/app/thread/collection", params, false,
				new HttpCallBack() {
					@Override
					public void onSuccess(String t) {
						super.onSuccess(t);
						KJLoger.log(TAG, "==================" + t);
						try {
							JSONObject jsonObject = new JSONObject(t);
							String code = jsonObject.getString("code");
							if ("000000".equals(code)) {
								if (isCollection) {
									isCollection = false;
								} else {
									isCollection = true;
								}
							} else {
								showToast(jsonObject.getString("msg"));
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
}
