/*
 * Base screen that the app's activities extend. It registers each instance with
 * HuSaActivityManager on create and removes it on destroy. In initData it wires the shared title
 * bar, reads the stored login flag and builds three pop-up windows. It also gives subclasses a
 * guarded loading pop-up, confirm and notice dialogs, toasts and pull-to-refresh setup. The back
 * icon is handled in widgetClick, so subclasses that override it must call super to keep back
 * navigation working.
 */
package com.dralaria.husa.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dralaria.husa.R;
import com.dralaria.husa.ui.LoadingPopWindow;
import com.dralaria.husa.ui.LoginOkPopWindow;
import com.dralaria.husa.ui.LoginPopWindow;
import com.dralaria.husa.ui.SuperSwipeRefreshLayout;
import com.dralaria.husa.utils.HuSaActivityManager;
import com.zhy.changeskin.base.BaseSkinActivity;

import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.utils.PreferenceHelper;

public abstract class BaseActivity extends BaseSkinActivity {
	private String TAG="com.dralaria.husa.activity.BaseActivity==";
	protected ImageView backIV;
	protected TextView titleTV,rightTV;
	protected KJHttp http=new KJHttp();
	/**
	 * A snapshot of the "is_login" flag from the "husa_config" preferences, read once in initData;
	 * nothing here refreshes it afterwards.
	 */
	protected boolean isLogin=false;
	protected LoginOkPopWindow mLoginOkPopWindow;
	protected LoginPopWindow mLoginPopWindow;
	protected LoadingPopWindow mLoadingPW;
	protected SuperSwipeRefreshLayout superSwipeRefreshLayoutRL; //刷新布局view

	/** 列表刷新、加载更多的回调 */
	public interface OnRefreshListener {
		void onRefresh();
		void onLoadMore();
		/** true：不能再上拉加载 */
		boolean onPushEnable();
		/** true：还有下一页 */
		boolean isLoadMore();
	}

	/** 确认对话框的回调 */
	public interface OnDelDialogCallback {
		void submit();
		void cancl();
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HuSaActivityManager.getInstance().addActivity(this);
	}

	@Override
	public void initData(){
		super.initData();
		// These views are looked up by id and may be absent, hence the null checks below;
		// subclasses that use titleTV or rightTV directly need them in their layout.
		titleTV=(TextView) findViewById(R.id.tv_title_name);
		rightTV=(TextView) findViewById(R.id.tv_title_right);
		backIV=(ImageView) findViewById(R.id.iv_title_back);
		if (backIV!=null){
			backIV.setOnClickListener(this);
		}
		if (rightTV!=null) {
			rightTV.setOnClickListener(this);
		}
		isLogin= PreferenceHelper.readBoolean(this,"husa_config","is_login",false);
		// The pop-ups exist only from here on, so showLoadingPW and dismissLoadingPW do nothing
		// before initData has run, because mLoadingPW is still null.
		mLoginOkPopWindow=new LoginOkPopWindow(this);
		mLoginPopWindow=new LoginPopWindow(this);
		mLoadingPW=new LoadingPopWindow(this);
	}

	/** 显示加载框（窗口还没有显示时不显示） */
	public void showLoadingPW() {
		// The decor view is null until the window's views exist, and the token is null until that
		// view is attached. Showing a pop-up without a token throws a window error, so in both
		// cases the call is skipped silently.
		View decorView = getWindow().peekDecorView();
		if (mLoadingPW != null && !mLoadingPW.isShowing() && decorView != null
				&& decorView.getWindowToken() != null) {
			mLoadingPW.showAtLocation(decorView, Gravity.CENTER, 0, 0);
		}
	}

	/** 关闭加载框 */
	public void dismissLoadingPW() {
		if (mLoadingPW != null && mLoadingPW.isShowing()) {
			mLoadingPW.dismiss();
		}
	}

	/** 确认对话框：确定调用submit，取消调用cancl */
	public void showDelDialog(String message, final OnDelDialogCallback callback) {
		// A button tap only dismisses the dialog, so the cancel listener fires just for the back
		// key or an outside touch. Each user action therefore reaches exactly one callback method,
		// and callback must not be null.
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.submit();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.cancl();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						callback.cancl();
					}
				}).show();
	}

	/** 提示对话框：只有确定，确定调用submit */
	public void showOKDialog(String message, final OnDelDialogCallback callback) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.submit();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						callback.cancl();
					}
				}).show();
	}

	/** 下拉刷新、上拉加载：布局里要有R.id.rl_shell_listview */
	protected void initSwipe(OnRefreshListener onRefreshListener) {
		// The view with this id must be a SuperSwipeRefreshLayout; if it is missing, setUpSwipe
		// fails with a null dereference on its first use of swipeLayout.
		superSwipeRefreshLayoutRL = (SuperSwipeRefreshLayout) findViewById(R.id.rl_shell_listview);
		setUpSwipe(this, superSwipeRefreshLayoutRL, onRefreshListener);
	}

	/** 给刷新布局设置头、尾布局和监听（BaseFragment也用） */
	public static void setUpSwipe(Context context, final SuperSwipeRefreshLayout swipeLayout,
			final OnRefreshListener onRefreshListener) {
		//下拉刷新的头布局
		View headerView = LayoutInflater.from(context).inflate(R.layout.head_refresh, null);
		final ProgressBar progressBar = (ProgressBar) headerView.findViewById(R.id.pb_view);
		final TextView textView = (TextView) headerView.findViewById(R.id.text_view);
		final ImageView imageView = (ImageView) headerView.findViewById(R.id.image_view);
		// Idle header: arrow visible and spinner hidden. onPullEnable and onRefresh below switch
		// between this state and the loading one.
		textView.setText("下拉刷新");
		imageView.setVisibility(View.VISIBLE);
		imageView.setImageResource(R.drawable.default_ptr_flip);
		progressBar.setVisibility(View.GONE);
		//上拉加载的尾布局
		View footerView = LayoutInflater.from(context).inflate(R.layout.footer_refresh, null);
		final ProgressBar footerProgressBar = (ProgressBar) footerView.findViewById(R.id.footer_pb_view);
		final ImageView footerImageView = (ImageView) footerView.findViewById(R.id.footer_image_view);
		final TextView footerTextView = (TextView) footerView.findViewById(R.id.footer_text_view);
		footerProgressBar.setVisibility(View.GONE);
		footerImageView.setVisibility(View.VISIBLE);
		footerImageView.setImageResource(R.drawable.default_ptr_flip);
		footerTextView.setText("上拉加载更多...");

		swipeLayout.setHeaderView(headerView);
		swipeLayout.setFooterView(footerView);
		swipeLayout.setTargetScrollWithLayout(true);
		swipeLayout.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {
			@Override
			public void onRefresh() {
				// The spinner replaces the arrow before the listener starts loading; the header
				// only returns to the arrow state on the next onPullEnable call.
				textView.setText("正在刷新");
				imageView.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				onRefreshListener.onRefresh();
			}

			@Override
			public void onPullDistance(int distance) {
			}

			@Override
			public void onPullEnable(boolean enable) {
				textView.setText(enable ? "松开刷新" : "下拉刷新");
				imageView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				// The arrow turns to 180 once enable is true, which is also when the text asks the
				// user to release, and back to 0 otherwise. The footer uses the opposite rotation.
				imageView.setRotation(enable ? 180 : 0);
			}
		});
		swipeLayout.setOnPushLoadMoreListener(new SuperSwipeRefreshLayout.OnPushLoadMoreListener() {
			@Override
			public void onLoadMore() {
				footerTextView.setText("正在加载...");
				footerImageView.setVisibility(View.GONE);
				footerProgressBar.setVisibility(View.VISIBLE);
				// isLoadMore is checked again at release. When there is no next page, the
				// listener's onLoadMore is not called; the footer shows the no-data text and
				// setLoadMore is called on the layout instead.
				if (onRefreshListener.isLoadMore()) {
					onRefreshListener.onLoadMore();
				} else {
					footerTextView.setText("暂无数据");
					footerProgressBar.setVisibility(View.GONE);
					swipeLayout.setLoadMore();
				}
			}

			@Override
			public void onPushEnable(boolean enable) {
				// While the user is still pulling, a list with no further pages already shows the
				// no-data text with no arrow.
				if (onRefreshListener.isLoadMore()) {
					footerTextView.setText(enable ? "松开加载" : "上拉加载");
					footerImageView.setVisibility(View.VISIBLE);
					footerProgressBar.setVisibility(View.GONE);
					footerImageView.setRotation(enable ? 0 : 180);
				} else {
					footerTextView.setText("暂无数据");
					footerImageView.setVisibility(View.GONE);
					footerProgressBar.setVisibility(View.GONE);
				}
			}

			@Override
			public void onPushDistance(int distance) {
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		HuSaActivityManager.getInstance().removeActivity(this);
	}

	public void showToast(String msg){
		if (!TextUtils.isEmpty(msg)) {
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);
		switch (v.getId()) {
			case R.id.iv_title_back:
				// Only the back icon is handled here; rightTV is registered for clicks in initData
				// but left to subclasses.
				onBackPressed();
				break;

			default:
				break;
		}
	}
}
