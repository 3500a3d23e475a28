package com.dralaria.husa.utils;

import com.dralaria.husa.R;

public enum TopicLiveEnum {

	lv1("lv1", R.mipmap.ic_topic_live_1), lv2("lv2", R.mipmap.ic_topic_live_2), lv3(
			"lv3", R.mipmap.ic_topic_live_3), lv4("lv4",
			R.mipmap.ic_topic_live_4), lv5("lv5", R.mipmap.ic_topic_live_5), lv6(
			"lv6", R.mipmap.ic_topic_live_6), lv7("lv7",
			R.mipmap.ic_topic_live_7);

	private String live;

	private int id;

	private TopicLiveEnum(String live, int id) {
		this.live = live;
		this.id = id;
	}

	public String getLive() {
		return live;
	}

	public void setLive(String live) {
		this.live = live;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

}
