/*
 * Stand-in for KJFrameForAndroid's KJActivity (org.kymjs.kjframe), written from this app's uses:
 * subclasses override public setRootView(), initData(), initWidget(), widgetClick(View), use the
 * activity as View.OnClickListener, call changeFragment(int, KJFragment) and (CardCoreActivity,
 * MyCardActivity, ...) getSupportFragmentManager(), so it is a support-v4 FragmentActivity.
 * onCreate: setRootView(), then the @BindView fields of the class and its superclasses are bound
 * (see ui.ViewBinder), then initData(), then initWidget(). onClick(View) -> widgetClick(View).
 * Each instance is in ui.KJActivityStack from onCreate to onDestroy.
 * changeFragment works on the framework FragmentManager (KJFragment is an android.app.Fragment):
 * the target is added to resView the first time, shown (and told onChange()) when hidden, and
 * the previous target is hidden; nothing happens when the target is already the current one.
 */
package org.kymjs.kjframe;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.kymjs.kjframe.ui.KJActivityStack;
import org.kymjs.kjframe.ui.KJFragment;
import org.kymjs.kjframe.ui.ViewBinder;

public abstract class KJActivity extends FragmentActivity implements View.OnClickListener {

	private KJFragment currentKJFragment;

	public abstract void setRootView();

	public void initData() {
	}

	public void initWidget() {
	}

	public void widgetClick(View v) {
	}

	@Override
	public void onClick(View v) {
		widgetClick(v);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		KJActivityStack.create().addActivity(this);
		setRootView();
		ViewBinder.bind(this, KJActivity.class, getWindow().getDecorView(), this);
		initData();
		initWidget();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		KJActivityStack.create().removeActivity(this);
	}

	public void changeFragment(int resView, KJFragment targetFragment) {
		if (targetFragment.equals(currentKJFragment)) {
			return;
		}
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		if (!targetFragment.isAdded()) {
			ft.add(resView, targetFragment, targetFragment.getClass().getName());
		}
		if (targetFragment.isHidden()) {
			ft.show(targetFragment);
			targetFragment.onChange();
		}
		if (currentKJFragment != null) {
			ft.hide(currentKJFragment);
		}
		currentKJFragment = targetFragment;
		ft.commit();
	}
}
