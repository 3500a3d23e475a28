/*
 * Stand-in for KJFrameForAndroid's KJFragment (org.kymjs.kjframe.ui), written from this app's
 * uses: an android.app.Fragment whose subclasses override inflaterView(LayoutInflater, ViewGroup,
 * Bundle), initData(), initWidget(View), widgetClick(View), read fragmentRootView, register it
 * as a View.OnClickListener and call onChange() (BaseFragment.changeFragment).
 * onCreateView: inflaterView -> fragmentRootView, binds the @BindView fields from it, then
 * initData(), then initWidget(fragmentRootView); returns fragmentRootView.
 * onClick(View) -> widgetClick(View). onChange() does nothing unless overridden.
 */
package org.kymjs.kjframe.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class KJFragment extends Fragment implements View.OnClickListener {

	protected View fragmentRootView;

	protected abstract View inflaterView(LayoutInflater inflater, ViewGroup container,
			Bundle bundle);

	protected void initData() {
	}

	protected void initWidget(View parentView) {
	}

	protected void widgetClick(View v) {
	}

	/** Called by changeFragment when this hidden fragment is shown again. */
	public void onChange() {
	}

	@Override
	public void onClick(View v) {
		widgetClick(v);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragmentRootView = inflaterView(inflater, container, savedInstanceState);
		ViewBinder.bind(this, KJFragment.class, fragmentRootView, this);
		initData();
		initWidget(fragmentRootView);
		return fragmentRootView;
	}
}
