/*
 * Hosts three post lists (sent, replied and collected) as pages of a ViewPager backed by a
 * fragment list, with a tab row above it. initWidget builds the list, attaches the adapter and
 * picks the first page from the "number" intent extra. Tab clicks in widgetClick and swipes both
 * end in a page change, which onPageSelected turns into tab colors. The tab indices, the list
 * order and the switch cases must therefore all keep the same order: 0 sent, 1 reply, 2
 * collection.
 */
package com.dralaria.husa.activity.me;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.BaseActivity;
import com.dralaria.husa.fragment.me.MyThreadCollectionFragment;
import com.dralaria.husa.fragment.me.MyThreadReplyFragment;
import com.dralaria.husa.fragment.me.MyThreadSendFragment;

import java.util.ArrayList;

import org.kymjs.kjframe.ui.BindView;

/**
 * 我的帖子页面
 */
public class MyThreadActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
	/**
	 * click = true routes taps on this tab to widgetClick; the two fields below are its underline
	 * bar and label, recolored on each page change.
	 */
	@BindView(id = R.id.ll_my_thread_send, click = true)
	private LinearLayout sendLL;
	@BindView(id = R.id.v_my_thread_send)
	private View sendV;
	@BindView(id = R.id.tv_my_thread_send)
	private TextView sendTV;
	@BindView(id = R.id.ll_my_thread_reply, click = true)
	private LinearLayout replyLL;
	@BindView(id = R.id.v_my_thread_reply)
	private View replyV;
	@BindView(id = R.id.tv_my_thread_reply)
	private TextView replyTV;
	@BindView(id = R.id.ll_my_thread_collection, click = true)
	private LinearLayout conllectionLL;
	@BindView(id = R.id.v_my_thread_collection)
	private View collectionV;
	@BindView(id = R.id.tv_my_thread_collection)
	private TextView collectionTV;
	@BindView(id = R.id.vp_my_thread_content)
	private ViewPager contentVP;
	private MyFragmentPagerAdapter myFragmentPagerAdapter;
	// 我发表的帖子
	private MyThreadSendFragment myThreadSendFragment;
	// 我回复的帖子
	private MyThreadReplyFragment myThreadReplyFragment;
	// 我收藏的帖子
	private MyThreadCollectionFragment myThreadCollectionFragment;

	/**
	 * The adapter's only data source: the page count is its size and page i is its i-th element.
	 */
	private ArrayList<Fragment> fragments = new ArrayList<>();

	@Override
	public void setRootView() {
		setContentView(R.layout.activity_my_thread);
	}

	@Override
	public void showLoadingPW() {
		// Anchors the shared loading popup at the center of the pager.
		mLoadingPW.showAtLocation(contentVP, Gravity.CENTER, 0, 0);

	}

	@Override
	public void dismissLoadingPW() {
		mLoadingPW.dismiss();
	}

	@Override
	public void initWidget() {
		super.initWidget();
		rightTV.setVisibility(View.GONE);
		titleTV.setText(getString(R.string.str_my_thread));
		myThreadSendFragment = new MyThreadSendFragment();
		myThreadReplyFragment = new MyThreadReplyFragment();
		myThreadCollectionFragment = new MyThreadCollectionFragment();
		// Cleared first so that running initWidget again cannot leave duplicates, which would
		// become extra pages.
		fragments.clear();
		fragments.add(myThreadSendFragment);
		fragments.add(myThreadReplyFragment);
		fragments.add(myThreadCollectionFragment);
		myFragmentPagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
		// Registered before the initial setCurrentItem call, so a page change that call causes
		// reaches onPageSelected and colors the matching tab.
		contentVP.addOnPageChangeListener(this);
		contentVP.setAdapter(myFragmentPagerAdapter);
		// "0" opens sent posts and "2" opens replies. Any other value, including a missing extra
		// (null), opens the collection page; for example, "1" lands on page 2.
		String number = getIntent().getStringExtra("number");
		if ("0".equals(number)) {
			contentVP.setCurrentItem(0);
		} else if ("2".equals(number)) {
			contentVP.setCurrentItem(1);
		} else {
			contentVP.setCurrentItem(2);
		}
	}

	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);
		// Each tab maps to its index in the fragment list.
		switch (v.getId()) {
		case R.id.ll_my_thread_send:
			contentVP.setCurrentItem(0);
			break;
		case R.id.ll_my_thread_reply:
			contentVP.setCurrentItem(1);
			break;
		case R.id.ll_my_thread_collection:
			contentVP.setCurrentItem(2);
			break;
		default:
			break;
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// All tabs return to idle colors first; otherwise the previously selected tab would stay
		// red beside the new one.
		resetColor();
		switch (position) {
		case 0:
			sendTV.setTextColor(ContextCompat.getColor(MyThreadActivity.this, R.color.skin_changeskin_husa_home_red));
			sendV.setBackgroundColor(ContextCompat.getColor(MyThreadActivity.this, R.color.skin_changeskin_husa_home_red));
			break;
		case 1:
			replyTV.setTextColor(ContextCompat.getColor(MyThreadActivity.this, R.color.skin_changeskin_husa_home_red));
			replyV.setBackgroundColor(ContextCompat.getColor(MyThreadActivity.this, R.color.skin_changeskin_husa_home_red));
			break;
		case 2:
			collectionTV.setTextColor(ContextCompat.getColor(MyThreadActivity.this, R.color.skin_changeskin_husa_home_red));
			collectionV.setBackgroundColor(ContextCompat.getColor(MyThreadActivity.this, R.color.skin_changeskin_husa_home_red));
			break;

		default:
			break;
		}
	}

	/**
	 * 重置颜色
	 */
	private void resetColor() {
		// Idle state: underline bars use skin_changeskin_husa_d and labels use
		// skin_changeskin_husa_thread_memo_g_bg.
		sendV.setBackgroundColor(ContextCompat.getColor(MyThreadActivity.this, R.color.skin_changeskin_husa_d));
		replyV.setBackgroundColor(ContextCompat.getColor(MyThreadActivity.this, R.color.skin_changeskin_husa_d));
		collectionV.setBackgroundColor(ContextCompat.getColor(MyThreadActivity.this, R.color.skin_changeskin_husa_d));

		sendTV.setTextColor(ContextCompat.getColor(MyThreadActivity.this, R.color.skin_changeskin_husa_thread_memo_g_bg));
		replyTV.setTextColor(ContextCompat.getColor(MyThreadActivity.this, R.color.skin_changeskin_husa_thread_memo_g_bg));
		collectionTV.setTextColor(ContextCompat.getColor(MyThreadActivity.this, R.color.skin_changeskin_husa_thread_memo_g_bg));
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	/**
	 * Serves pages straight from the activity's fragment list and holds none of its own, so that
	 * list must be filled before setAdapter.
	 */
	class MyFragmentPagerAdapter extends FragmentPagerAdapter {
		public MyFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Only delegates to the base class, which reuses a fragment already added to the
			// manager or adds the one from getItem.
			return super.instantiateItem(container, position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int index) {
			return fragments.get(index);
		}

		@Override
		public int getItemPosition(Object object) {
			// 数据变化时重建所有页面
			return POSITION_NONE;
		}
	}
}
