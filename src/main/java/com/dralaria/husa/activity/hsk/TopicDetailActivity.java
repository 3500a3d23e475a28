/*
 * Shows one topic's header (icon, name, follower and thread counts), a sign-in button and three
 * tabs (threads, hot, member) that swap fragments in one container. initData creates the three
 * fragments, reads the topic id from the "id" extra and requests the topic detail. initWidget
 * relies on that: it gives the thread fragment the topic id, shows it first and builds the menu
 * popup. loadTopicDetail fills the header, passes member fields to the member fragment and sets
 * the sign button's state. A successful sign-in reloads the detail, and a return from the
 * add-theme screen restarts the whole activity.
 */
package com.dralaria.husa.activity.hsk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.fragment.topic.HotTopicDetailFragment;
import com.dralaria.husa.fragment.topic.MemberTopicDetailFragment;
import com.dralaria.husa.fragment.topic.TzTopicDetailFragment;
import com.dralaria.husa.utils.HuSaHttpParams;
import com.dralaria.husa.utils.HuSaUtils;
import com.dralaria.husa.utils.ScreenTools;
import com.dralaria.husa.utils.TopicLiveEnum;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.PreferenceHelper;

/**
* @ClassName: TopicDetailActivity 话题详情 */

public class TopicDetailActivity extends BaseActivity {

	private String TAG = TopicDetailActivity.class.getName();

	// 标题
	@BindView(id = R.id.tv_topic_detail_title)
	private TextView nameTV;

	// 图标
	@BindView(id = R.id.iv_topic_detail_icon)
	private ImageView iconIV;
	// 关注
	@BindView(id = R.id.tv_topic_detail_gz)
	private TextView gzTV;
	// 帖子
	@BindView(id = R.id.tv_topic_detail_tz)
	private TextView tzTV;
	// 创我
	@BindView(id = R.id.tv_topic_detail_cw)
	private TextView cwTV;
	// 直播
	@BindView(id = R.id.iv_topic_detail_live)
	private ImageView liveIV;
	// 签到
	@BindView(id = R.id.ib_topic_detail_qd, click = true)
	private ImageButton qdIB;

	// 帖子页面
	@BindView(id = R.id.tv_topic_detail_laber_tz, click = true)
	private TextView laberTzTV;
	// 热门页面
	@BindView(id = R.id.tv_topic_detail_laber_hot, click = true)
	private TextView laberHotTV;
	// 会员页面
	@BindView(id = R.id.tv_topic_detail_laber_member, click = true)
	private TextView laberMemberTV;

	

	// 帖子页面颜色
	@BindView(id = R.id.v_topic_detail_laber_tz)
	private View laberTzV;
	// 热门页面颜色
	@BindView(id = R.id.v_topic_detail_laber_hot)
	private View laberHotV;
	// 会员页面颜色
	@BindView(id = R.id.v_topic_detail_laber_member)
	private View laberMemberV;
	@BindView(id = R.id.ll_topic_detail_laber_hot, click = true)
	private LinearLayout laberHotLL;

	@BindView(id = R.id.ll_topic_detail_laber_member, click = true)
	private LinearLayout laberMemberLL;
	@BindView(id = R.id.ll_topic_detail_laber_tz, click = true)
	private LinearLayout laberTzLL;

	/**
	 * Each fragment is created once in initData and reused on every tab switch, so its arguments
	 * must be set before it is first shown.
	 */
	private HotTopicDetailFragment mHotTopicDetailFragment;
	private MemberTopicDetailFragment mMemberTopicDetailFragment;
	private TzTopicDetailFragment mTzTopicDetailFragment;

	/**
	 * Built once by initPopuWindow during initWidget; showMenu assumes it already exists.
	 */
	private PopupWindow mPopupWindow;

	/**
	 * Comes from the "id" extra and may be null or empty; then no detail is loaded, but sign-in
	 * and the menu still send it.
	 */
	private String topicId;
	private String token, uid;
	public Handler handler = new Handler();

	@Override
	public void setRootView() {
		setContentView(R.layout.activity_topic_detail);
	}

	@Override
	public void initData() {
		super.initData();
		
		mHotTopicDetailFragment = new HotTopicDetailFragment();
		mMemberTopicDetailFragment = new MemberTopicDetailFragment();
		mTzTopicDetailFragment = new TzTopicDetailFragment();

		// TopicListPageActivity puts the topic id under this key.
		topicId = getIntent().getStringExtra("id");
		
		token=PreferenceHelper.readString(this, "husa_config", "login_token", "");
		uid=PreferenceHelper.readString(this, "husa_config", "user_uid", "");

		// Only the hot fragment gets its topic id here; the thread fragment gets its bundle in
		// initWidget, and the member fragment only once a response carries memberInfo.
		Bundle bundle = new Bundle();
		bundle.putString("topicId", topicId);
		mHotTopicDetailFragment.setArguments(bundle);
		
		// TextUtils.isEmpty covers both a missing extra (null) and "", so no request is sent
		// without an id.
		if(!TextUtils.isEmpty(topicId))
			loadTopicDetail();
	}

	@Override
	public void initWidget() {
		super.initWidget();

		// The views are looked up again and given this activity as their click listener; their ids
		// are handled in the widgetClick switch.
		laberTzTV = (TextView) findViewById(R.id.tv_topic_detail_laber_tz);
		laberHotTV = (TextView) findViewById(R.id.tv_topic_detail_laber_hot);
		laberMemberTV = (TextView) findViewById(R.id.tv_topic_detail_laber_member);
		qdIB = (ImageButton) findViewById(R.id.ib_topic_detail_qd);

		qdIB.setOnClickListener(this);
		laberHotTV.setOnClickListener(this);
		laberTzTV.setOnClickListener(this);
		laberMemberTV.setOnClickListener(this);
		
		// Reads topicId and mTzTopicDetailFragment, which initData sets, so initData must have run
		// before this method.
		Bundle bundle = new Bundle();
		bundle.putString("topicId", topicId);
		mTzTopicDetailFragment.setArguments(bundle);
		// The threads tab is the default content when the screen opens.
		changeFragment(R.id.rl_topic_detail_content, mTzTopicDetailFragment);
		
		// The title's right view becomes an icon-only button; its tv_title_right id opens the
		// popup menu in widgetClick.
		rightTV.setText("");
		rightTV.setBackground(ContextCompat.getDrawable(this,R.mipmap.ic_tz_detail_menu));
		
		initPopuWindow(R.layout.menu_pop_topic_detail);

	}

	/**
	 * <p>
	 * Title: resettingColor
	 * </p>
	 * <p>
	 * Description: 切换标签位置颜色置灰
	 * </p>
	 */
	private void resettingColor() {
		// All three tab underlines go back to the inactive colour before the caller sets the
		// chosen one, so exactly one tab stays highlighted.
		laberHotV.setBackgroundColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_a_bg));
		laberMemberV.setBackgroundColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_a_bg));
		laberTzV.setBackgroundColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_a_bg));
	}
	
	/**
	* <p>Title: loadTopicDetail</p> 
	* <p>Description: 话题详情 </p> 
	 */
	private void loadTopicDetail() {
		// This request uses its own KJHttp instance, while requestQd uses the inherited http
		// field.
		KJHttp http = new KJHttp();
		HuSaHttpParams params = new HuSaHttpParams(this);
		params.put("id", topicId);
		http.post("http://203.0.113.10/app/topic/detail", params, false, new HttpCallBack() {
			@Override
			public void onSuccess(String response) {
				super.onSuccess(response);
				JSONObject jsonObject;
				JSONObject json;
				try {
					KJLoger.log(TAG, "==============" + response);
					jsonObject = new JSONObject(response);
					// "000000" marks success; any other code closes the screen and shows the
					// network-error toast.
					if ("000000".equals(jsonObject.getString("code"))) {
						json = jsonObject.getJSONObject("data");
						JSONObject topic = json.getJSONObject("topicInfo");
						
						HuSaUtils.getInstance(TopicDetailActivity.this).loadImage2View(iconIV, topic.getString("icon"));
						// The topic name goes into both the title bar and the header.
						titleTV.setText(topic.getString("name"));
						nameTV.setText(topic.getString("name"));
						// followCount is read as a string, so a numeric value is shown as-is, e.g.
						// 12 gives "关注：12".
						gzTV.setText(String.format("关注：%s", topic.getString("followCount")));
						tzTV.setText(String.format("帖子：%s", topic.getString("threadCount")));
						
						// isNull is true both when the key is missing and when it holds JSON null;
						// either way the sign button stays tappable and the cw and live views are
						// hidden.
						if(json.isNull("memberInfo")){
							qdIB.setBackground(ContextCompat.getDrawable(TopicDetailActivity.this, R.mipmap.bg_topic_detail_qd));
							qdIB.setClickable(true);
							cwTV.setVisibility(View.GONE);
							liveIV.setVisibility(View.GONE);
						}else{
							JSONObject member = json.getJSONObject("memberInfo");
										
							// getString throws JSONException if any of these keys is missing,
							// which jumps to the catch below; header fields set above are kept.
							Bundle bundle = new Bundle();
							bundle.putString("nickName", member.getString("nickName"));
							bundle.putString("memberExp", member.getString("memberExp"));
							bundle.putString("levelName", member.getString("levelName"));
							bundle.putString("levelIcon", member.getString("levelIcon"));
							bundle.putString("nextLevelExp", member.getString("nextLevelExp"));
							mMemberTopicDetailFragment.setArguments(bundle);	
							
							// Only the exact value "Signed" shows the signed-in image and disables
							// the button; any other status leaves it tappable.
							if(member.getString("signStatus").equals("Signed")){
								qdIB.setBackground(ContextCompat.getDrawable(TopicDetailActivity.this, R.mipmap.bg_topic_detail_qd_yes));
								qdIB.setClickable(false);
							}else{
								qdIB.setBackground(ContextCompat.getDrawable(TopicDetailActivity.this, R.mipmap.bg_topic_detail_qd));
								qdIB.setClickable(true);
							}

							// Uses the inherited isLogin flag; when logged out, both the live icon
							// and cwTV are hidden.
							if (isLogin) {
								try {
									// levelName must match a TopicLiveEnum constant name exactly;
									// valueOf throws IllegalArgumentException for any other text,
									// and the live icon is then hidden.
									HuSaUtils.getInstance(TopicDetailActivity.this).loadImage2View(liveIV, TopicLiveEnum.valueOf(member.getString("levelName")).getId());
								} catch (IllegalArgumentException e) {
									liveIV.setVisibility(View.GONE);
								}
							} else {
								liveIV.setVisibility(View.GONE);
								cwTV.setVisibility(View.GONE);
							}
						}				
					} else {
						onBackPressed();
						showToast(getString(R.string.str_net_erro));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showToast(getString(R.string.str_net_erro));
				}
			}

			// On network failure nothing beyond the superclass runs, so the header keeps its
			// layout defaults.
			@Override
			public void onFailure(int errorNo, String strMsg) {
				super.onFailure(errorNo, strMsg);
			}
		});
	}

	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);
		switch (v.getId()) {
		// 跳転到编辑
		case R.id.tv_title_right:
			showMenu(v);
			break;
		case R.id.ib_topic_detail_qd:
			goQd();
			break;
		// 跳转到帖子页
		case R.id.tv_topic_detail_laber_tz:
			// Skipping when the fragment is already visible avoids replacing it with itself;
			// otherwise underlines are reset and this tab's underline is highlighted.
			if (!mTzTopicDetailFragment.isVisible()) {
				resettingColor();
				changeFragment(R.id.rl_topic_detail_content, mTzTopicDetailFragment);
				laberTzV.setBackgroundColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_y_bg));
			}
			break;
		// 跳转到热门页
		case R.id.tv_topic_detail_laber_hot:
			if (!mHotTopicDetailFragment.isVisible()) {
				resettingColor();
				changeFragment(R.id.rl_topic_detail_content, mHotTopicDetailFragment);
				laberHotV.setBackgroundColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_y_bg));
			}
			break;
		// 跳转我的成绩页
		case R.id.tv_topic_detail_laber_member:
			// The member tab needs a login; when logged out, the login popup is shown anchored to
			// the title view instead.
			if (isLogin) {
				if (!mMemberTopicDetailFragment.isVisible()) {
					resettingColor();
					changeFragment(R.id.rl_topic_detail_content, mMemberTopicDetailFragment);
					laberMemberV.setBackgroundColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_y_bg));
				}
			} else {
				mLoginPopWindow.showAtLocation(titleTV, Gravity.LEFT, 0, 0);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * <p>Title: showMenu</p> 
	 * <p>Description: 跳出编辑菜单</p> 
	 * 
	 * @param view
	 */
	private void showMenu(View view) {
		// x is half the screen width minus the anchor's width, and the popup is moved left by x.
		// Example: screen 1080 px, anchor 60 px gives x = 480, so the popup drops 480 px left of
		// the anchor.
		int x = ScreenTools.instance(this).getScreenWidth() / 2 - view.getWidth();
		mPopupWindow.showAsDropDown(view, -x, 0);

	}

	/**
	 * <p>Title: goQd</p> 
	 * <p>Description: 去签到</p>  
	 */
	private void goQd() {
		// The login state is read fresh from preferences here; this local variable shadows the
		// inherited isLogin flag.
		boolean isLogin = PreferenceHelper.readBoolean(this, "husa_config", "is_login", false);
		if (isLogin) {
			requestQd();
		} else { 
			mLoginPopWindow.showAtLocation(titleTV, Gravity.LEFT, 0, 0);
		}
	}

	/**
	 * <p>
	 * Title: requestQd
	 * </p>
	 * <p>
	 * Description: 签到
	 * </p>
	 */
	private void requestQd() {
		// The button is disabled before the request so repeated taps cannot send a second sign-in.
		// Every failure path below enables it again; success leaves it disabled.
		qdIB.setClickable(false);
		HuSaHttpParams params = new HuSaHttpParams(this);
		params.put("id", topicId);
		http.post("http://203.0.113.10/app/topic/sign", params, new HttpCallBack() {
			@Override
			public void onSuccess(String response) {
				super.onSuccess(response);
				try {
					KJLoger.log(TAG, "=================" + response);
					JSONObject jsonObject = new JSONObject(response);

					if ("000000".equals(jsonObject.getString("code"))) {
						qdIB.setBackground(ContextCompat.getDrawable(TopicDetailActivity.this, R.mipmap.bg_topic_detail_qd_yes));
						qdIB.setClickable(false);
						showToast("签到成功。");				
						// Reloads the detail so the member data and sign status come from the
						// server again.
						loadTopicDetail();
					} else {
						showToast(getString(R.string.str_net_erro));
						qdIB.setClickable(true);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showToast(getString(R.string.str_net_erro));
					qdIB.setClickable(true);
				}
			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				super.onFailure(errorNo, strMsg);
				showToast(getString(R.string.str_net_erro));
				qdIB.setClickable(true);
			}
		});
	}

	/**
	 * <p>
	 * Title: initPopuWindow
	 * </p>
	 * <p>
	 * Description:自定义PopuWindow
	 * </p>
	 * 
	 * @param menuViewID
	 */
	@SuppressWarnings("deprecation")
	private void initPopuWindow(int menuViewID) {
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE); // 从指定的xml布局文件创建视图对象
		View sub_view = inflater.inflate(menuViewID, null);
		mPopupWindow = new PopupWindow(sub_view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// A fully transparent drawable gives the popup a background without drawing anything.
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000"))); // 设置背景图片，不能在布局中设置，要通过代码来设置
		mPopupWindow.setOutsideTouchable(true); // 设置点击屏幕其它地方弹出菜单消失
		mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog); // 设置动画
		mPopupWindow.update();
		mPopupWindow.setTouchable(true); // 设置popupwindow可点击
		mPopupWindow.setFocusable(true); // 获取焦点 注意这个如果false menu是不能获取焦点的 也就不能相应item监听事件
		sub_view.setFocusableInTouchMode(true);

		// zt opens the add-theme screen when logged in, else the login popup; tp is hidden below
		// and its click only closes the menu.
		TextView ztTV = (TextView) sub_view.findViewById(R.id.tv_topic_zt);
		TextView tpTV = (TextView) sub_view.findViewById(R.id.tv_topic_tp);
		ztTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isLogin) {
					Intent intent = new Intent(TopicDetailActivity.this, TopicThemeAddActivity.class);
					intent.putExtra("topicId", topicId);
					// Request code 901 is matched in onActivityResult, which restarts this screen.
					startActivityForResult(intent, 901);
					mPopupWindow.dismiss();
				} else {
					mPopupWindow.dismiss();
					mLoginPopWindow.showAtLocation(titleTV, Gravity.LEFT, 0, 0);					
				}				
			}
		});
		
		tpTV.setVisibility(View.GONE);
		tpTV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For 901 the screen finishes and starts again with its original intent, whatever the
		// resultCode, so all data and fragments reload. A cancelled add-theme screen also triggers
		// the restart.
		switch (requestCode) {
		case 901:
			KJLoger.log(TAG, "=================901");
			Intent intent = getIntent();
			finish();
			startActivity(intent);
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
