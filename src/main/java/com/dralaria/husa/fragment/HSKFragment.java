/*
 * Switches one content area between two child fragments through two tabs, each with an underline
 * view whose colour marks the selected tab. initWidget looks up the views, creates both fragments
 * once, highlights the first tab and shows its fragment. widgetClick resets both underlines,
 * colours the clicked one and swaps in that tab's fragment through changeFragment.
 */
package com.dralaria.husa.fragment;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dralaria.husa.R;
import com.dralaria.husa.fragment.hsk.HotTzFragment;
import com.dralaria.husa.fragment.hsk.MyHtFragment;

/**
 * 呼撒客
 */
public class HSKFragment extends BaseFragment {
	private String TAG = "com.dralaria.husa.fragment.HSKFragment";
	private LinearLayout hotTzLL;
	private LinearLayout myHtLL;
	private RelativeLayout contentLL;
	private View myHtV;
	private View hotTzV;
	/**
	 * Created once in initWidget and reused on every tab switch.
	 */
	private HotTzFragment mHotTzFragment;
	private MyHtFragment mMyHtFragment;

	@Override
	protected View inflaterView(LayoutInflater layoutInflater,
			ViewGroup viewGroup, Bundle bundle) {
		View view = layoutInflater.inflate(R.layout.fragment_hsk, viewGroup,
				false);
		return view;
	}

	@Override
	protected void initWidget(View parentView) {
		super.initWidget(parentView);
		hotTzLL = (LinearLayout) parentView.findViewById(R.id.ll_hsk_hot_tz);
		myHtLL = (LinearLayout) parentView.findViewById(R.id.ll_hsk_my_hz);
		contentLL = (RelativeLayout) parentView.findViewById(R.id.rl_hsk_my_content);
		myHtV = parentView.findViewById(R.id.v_hsk_my_hz);
		hotTzV = parentView.findViewById(R.id.v_hsk_hot_tz);
		hotTzLL.setOnClickListener(this);
		myHtLL.setOnClickListener(this);
		mHotTzFragment = new HotTzFragment();
		mMyHtFragment = new MyHtFragment();
		// The first tab starts highlighted to match the fragment committed just below.
		hotTzV.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.skin_changeskin_husa_y_bg));
		getChildFragmentManager().beginTransaction()
				.replace(R.id.rl_hsk_my_content, mHotTzFragment).commit();
		goHusaIV.setText("呼撒客");
	}

	@Override
	protected void widgetClick(View v) {
		super.widgetClick(v);
		// resettingColor runs before the new colour is set, so only the clicked tab ends up
		// highlighted.
		switch (v.getId()) {
		case R.id.ll_hsk_hot_tz:
			resettingColor();
			hotTzV.setBackgroundColor(ContextCompat.getColor(getActivity(),
					R.color.skin_changeskin_husa_y_bg));
			changeFragment(R.id.rl_hsk_my_content, mHotTzFragment);
			break;
		case R.id.ll_hsk_my_hz:
			resettingColor();
			myHtV.setBackgroundColor(ContextCompat.getColor(getActivity(),
					R.color.skin_changeskin_husa_y_bg));
			changeFragment(R.id.rl_hsk_my_content, mMyHtFragment);
			break;
		}
	}

	/**
	 * Gives both underlines the inactive colour; callers then recolour the selected one.
	 */
	private void resettingColor() {
		hotTzV.setBackgroundColor(ContextCompat.getColor(getActivity(),
				R.color.skin_changeskin_husa_a_bg));
		myHtV.setBackgroundColor(ContextCompat.getColor(getActivity(),
				R.color.skin_changeskin_husa_a_bg));
	}
}
