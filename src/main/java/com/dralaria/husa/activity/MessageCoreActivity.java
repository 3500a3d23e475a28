/*
 * Message centre with two tabs that share R.id.rl_messagecore_content. initData creates both
 * message fragments. initWidget hides the right title text, sets the title and shows the
 * system-message fragment first. widgetClick swaps fragments and moves the highlight: each tab has
 * a plain indicator View, both are reset to one skin colour, then the chosen one is set to the
 * highlight colour.
 */
package com.dralaria.husa.activity;

import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dralaria.husa.R;
import com.dralaria.husa.fragment.message.HfMessageFragment;
import com.dralaria.husa.fragment.message.SysMessageFragment;

import org.kymjs.kjframe.ui.BindView;

public class MessageCoreActivity extends BaseActivity {
	@BindView(id = R.id.rl_messagecore_content)
	private RelativeLayout messageCoreContentRL;
	@BindView(click = true, id = R.id.ll_mesasgecore_hf)
	private LinearLayout hfLL;
	@BindView(click = true, id = R.id.ll_mesasgecore_sys)
	private LinearLayout sysLL;
	@BindView(id = R.id.v_mesasgecore_hf)
	private View hfV;
	@BindView(id = R.id.v_mesasgecore_sys)
	private View sysV;
	public Handler handler = new Handler();
	private SysMessageFragment mSysMessageFragment;
	private HfMessageFragment mHfMessageFragment;

	@Override
	public void setRootView() {
		setContentView(R.layout.activity_messagecore);
	}

	@Override
	public void initData() {
		super.initData();
		mHfMessageFragment = new HfMessageFragment();
		mSysMessageFragment = new SysMessageFragment();
	}

	@Override
	public void initWidget() {
		super.initWidget();
		hfLL = (LinearLayout) findViewById(R.id.ll_mesasgecore_hf);
		sysLL = (LinearLayout) findViewById(R.id.ll_mesasgecore_sys);
		hfLL.setOnClickListener(this);
		sysLL.setOnClickListener(this);
		// rightTV and titleTV come from BaseActivity.initData and are used without null checks, so
		// activity_messagecore must contain the title bar views.
		rightTV.setVisibility(View.GONE);
		titleTV.setText(getString(R.string.str_message_core));
		changeFragment(R.id.rl_messagecore_content,mSysMessageFragment);
	}

	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);
		switch (v.getId()) {
			case R.id.ll_mesasgecore_hf:
				// Tapping the tab already shown does nothing, so neither the indicator nor the
				// fragment is reset.
				if (!mHfMessageFragment.isVisible()){
					resettingViewColor();
					hfV.setBackgroundColor(ContextCompat.getColor(this,R.color.skin_changeskin_husa_y_bg));
					changeFragment(R.id.rl_messagecore_content,mHfMessageFragment);
				}
				break;
			case R.id.ll_mesasgecore_sys:
				if (!mSysMessageFragment.isVisible()){
					resettingViewColor();
					sysV.setBackgroundColor(ContextCompat.getColor(this,R.color.skin_changeskin_husa_y_bg));
					changeFragment(R.id.rl_messagecore_content,mSysMessageFragment);
				}
				break;

			default:
				break;
		}
	}

	private void resettingViewColor() {
		hfV.setBackgroundColor(ContextCompat.getColor(this,R.color.skin_changeskin_husa_a_bg));
		sysV.setBackgroundColor(ContextCompat.getColor(this, R.color.skin_changeskin_husa_a_bg));
	}
}
