/*
 * Shows the member card on the topic detail screen: nickname, avatar, experience as current over
 * next threshold, and the level's name and icon. Nickname, experience and level values come from
 * the fragment's arguments in initData, while the avatar address comes from the husa_config
 * preferences. initWidget writes these fields into the views, so it relies on initData having
 * stored them first. Tapping the detail label opens the level detail screen through widgetClick.
 */
package com.dralaria.husa.fragment.topic;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralaria.husa.R;
import com.dralaria.husa.activity.hsk.TopicLiveDetailActivity;
import com.dralaria.husa.fragment.BaseFragment;
import com.dralaria.husa.ui.CircleImageView;
import com.dralaria.husa.utils.HuSaUtils;
import com.dralaria.husa.utils.TopicLiveEnum;

import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.PreferenceHelper;

public class MemberTopicDetailFragment extends BaseFragment {

	@BindView(id = R.id.tv_topicdetail_member_live)
	private TextView leveNameTV;
	@BindView(id = R.id.iv_topicdetail_member_live)
	private ImageView leveIV;
	@BindView(id = R.id.iv_topic_detail_member_photo)
	private CircleImageView photoIV;
	@BindView(id = R.id.tv_topic_detail_member_leve)
	private TextView leveTV;
	@BindView(id = R.id.tv_topic_detail_member_nickname)
	private TextView nickNameTV;

	/**
	 * Bound with click handling here and also looked up and given a listener again in initWidget.
	 */
	@BindView(click = true, id = R.id.tv_topicdetail_member_detail)
	private TextView liveDetailTV;
	
	/**
	 * These start empty; when arguments exist but a key is missing, getString leaves null, which
	 * the views and String.format show as the text "null".
	 */
	private String nickName = "";
	private String memberExp = ""; // 已有经验
	private String levelName = ""; // 会员等级
	private String levelIcon = ""; // 等级图标
	private String nextLevelExp = ""; // 下一等级经验

	private String icon = "";

	@Override
	protected View inflaterView(LayoutInflater inflater, ViewGroup container,
			Bundle bundle) {
		View view = inflater.inflate(R.layout.fragment_topic_detail_member,
				container, false);
		return view;
	}

	@Override
	protected void initData() {
		super.initData();
		Bundle bundle = this.getArguments();
		if (bundle != null) {
			nickName = bundle.getString("nickName");
			memberExp = bundle.getString("memberExp");
			levelName = bundle.getString("levelName");
			levelIcon = bundle.getString("levelIcon");
			nextLevelExp = bundle.getString("nextLevelExp");
		}
		// The avatar address is taken from preferences rather than from the arguments.
		icon = PreferenceHelper.readString(getActivity(), "husa_config",
				"user_icon");
	}

	@Override
	protected void initWidget(View parentView) {
		super.initWidget(parentView);
		liveDetailTV = (TextView) parentView
				.findViewById(R.id.tv_topicdetail_member_detail);
		liveDetailTV.setClickable(true);
		liveDetailTV.setOnClickListener(this);
		// levelName must match a TopicLiveEnum constant name exactly. Any other name hides the
		// level icon; null throws.
		try {
			leveIV.setBackgroundResource(TopicLiveEnum.valueOf(levelName).getId());
		} catch (IllegalArgumentException e) {
			leveIV.setVisibility(View.GONE);
		}
		nickNameTV.setText(nickName);
		// Shows experience against the next threshold: memberExp "120" and nextLevelExp "300" give
		// "120/300".
		leveTV.setText(String.format("%s/%s", memberExp, nextLevelExp));
		leveNameTV.setText(levelName);
		// Hands the avatar view and its address to the shared image loader.
		HuSaUtils.getInstance(getActivity()).loadImage2View(photoIV, icon);
	}

	@Override
	protected void widgetClick(View v) {
		super.widgetClick(v);
		switch (v.getId()) {
		// Only the detail label is handled; clicks from any other id do nothing.
		case R.id.tv_topicdetail_member_detail:
			goLiveDetail();
			break;

		default:
			break;
		}
	}

	private void goLiveDetail() {
		// Opens the level detail screen with no extras.
		Intent intent = new Intent(getActivity(), TopicLiveDetailActivity.class);
		startActivity(intent);
	}
}
