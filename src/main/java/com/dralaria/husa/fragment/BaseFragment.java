/*
 * Base for fragments sharing a header bar. initData looks up the optional home, search, message
 * and user-core views, routes their clicks to widgetClick, builds the login popups and reads the
 * login flag. widgetClick then switches the host to the home fragment, opens search or messages,
 * or shows the popup matching the login state. changeFragment lets a subclass keep child fragments
 * in one container, showing the target and hiding the one shown before.
 */
package com.dralaria.husa.fragment;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.activity.HomeActivity;
import com.dralaria.husa.activity.MessageCoreActivity;
import com.dralaria.husa.activity.SearchActivity;
import com.dralaria.husa.ui.LoginOkPopWindow;
import com.dralaria.husa.ui.LoginPopWindow;
import com.dralaria.husa.ui.SuperSwipeRefreshLayout;

import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.ui.KJFragment;
import org.kymjs.kjframe.utils.PreferenceHelper;

/**
 * 基类Fragment
 * 
 */
public abstract class BaseFragment extends KJFragment {

	protected TextView goHusaIV;
	protected ImageView searchIV, msgIV;

	private ImageView usercoreIV;
	protected LoginPopWindow mLoginPopWindow;

	protected LoginOkPopWindow mLoginOkPopWindow;
	/**
	 * Read in initData only; showUserCore picks its popup from this value.
	 */
	protected boolean isLogin = false;

	/**
	 * A new HomeFragment is made on each initData; the go-home click hands it to the host
	 * activity.
	 */
	protected HomeFragment mHomeFragment;

	protected KJHttp http = new KJHttp();

	/**
	 * Last fragment shown by changeFragment; null until the first call.
	 */
	private KJFragment currentKJFragment;

	protected SuperSwipeRefreshLayout superSwipeRefreshLayoutRL; //刷新布局view

	public void showToast(String msg) {
		// Skips empty messages and a fragment no longer attached, where getActivity() is null.
		if (!TextUtils.isEmpty(msg) && getActivity() != null) {
			Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
		}
	}

	/** 下拉刷新、上拉加载：布局里要有R.id.rl_shell_listview */
	protected void initSwipe(BaseActivity.OnRefreshListener onRefreshListener) {
		superSwipeRefreshLayoutRL = (SuperSwipeRefreshLayout) fragmentRootView.findViewById(R.id.rl_shell_listview);
		BaseActivity.setUpSwipe(getActivity(), superSwipeRefreshLayoutRL, onRefreshListener);
	}

	/** 初始化变量 */
	@Override
	protected void initData() {
		super.initData();
		goHusaIV = (TextView) fragmentRootView.findViewById(R.id.iv_go_husa);
		searchIV = (ImageView) fragmentRootView.findViewById(R.id.iv_search);
		msgIV = (ImageView) fragmentRootView.findViewById(R.id.iv_msg);
		usercoreIV = (ImageView) fragmentRootView
				.findViewById(R.id.iv_hsk_usercore);
		// Each header view is optional; a layout without one simply skips its listener.
		if (goHusaIV != null) {
			goHusaIV.setOnClickListener(this);
		}
		if (searchIV != null) {
			searchIV.setOnClickListener(this);
		}
		if (msgIV != null) {
			msgIV.setOnClickListener(this);
		}
		if (usercoreIV != null) {
			usercoreIV.setOnClickListener(this);
		}
		mHomeFragment = new HomeFragment();
		mLoginPopWindow = new LoginPopWindow(getActivity());
		mLoginOkPopWindow = new LoginOkPopWindow(getActivity());
		isLogin = PreferenceHelper.readBoolean(getActivity(),
				"husa_config", "is_login");

	}

	@Override
	protected void widgetClick(View v) {
		super.widgetClick(v);
		switch (v.getId()) {
		case R.id.iv_go_husa: // 回到首页
			// Requires the host activity to be a HomeActivity, or this cast throws.
			HomeActivity homeActivity = (HomeActivity) getActivity();
			homeActivity.changeFragment(R.id.rl_home_content, mHomeFragment);
			homeActivity.resetLablerBG();
			break;
		case R.id.iv_search: // 跳搜索
			goSearch();
			break;
		case R.id.iv_msg: // 消息
			goMessage();
			break;
		case R.id.iv_hsk_usercore: // 个人核心
			showUserCore();
			break;

		default:
			break;
		}

	};

	/** 跳到消息 */
	private void goMessage() {
		Intent intent = new Intent(getActivity(), MessageCoreActivity.class);
		// startActivityFromFragment routes the result back to this fragment; request code 201
		// marks the message screen and 101 the search screen.
		getActivity()
				.startActivityFromFragment(this, intent, 201);

	}

	/**
	 * 个人核心
	 */
	private void showUserCore() {
		// Both popups use goHusaIV as the view whose window they are shown in.
		if (!isLogin) {
			mLoginPopWindow.showAtLocation(goHusaIV, Gravity.LEFT, 0, 0);
		} else {
			mLoginOkPopWindow.showAtLocation(goHusaIV, Gravity.LEFT, 0, 0);
		}
	}

	/** 跳转到搜索界面 */
	private void goSearch() {
		Intent intent = new Intent(getActivity(), SearchActivity.class);
		getActivity()
				.startActivityFromFragment(this, intent, 101);
	}

	public void changeFragment(int resView, KJFragment targetFragment) {
		// Does nothing when the target is already current. Otherwise it adds the target under its
		// class name if new, shows it and calls onChange if hidden, and hides the visible current
		// one. Example: show A, then B: B is added and A hidden; then A again: A is shown with
		// onChange and B hidden.
		if (!targetFragment.equals(currentKJFragment)) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			if (!targetFragment.isAdded()) {
				ft.add(resView, targetFragment, targetFragment.getClass()
						.getName());
			}
			if (targetFragment.isHidden()) {
				ft.show(targetFragment);
				targetFragment.onChange();
			}
			if (currentKJFragment != null && currentKJFragment.isVisible()) {
				ft.hide(currentKJFragment);
			}
			currentKJFragment = targetFragment;
			ft.commit();
		}
	}
}
