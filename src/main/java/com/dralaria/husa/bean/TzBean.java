/*
 * Plain data holder for one thread entry: icon URL, title, follow count, thread count and intro
 * text, each with a getter and setter.
 */
package com.dralaria.husa.bean;

public class TzBean extends BaseBean {
	private String icUrl; // 帖子头像
	private String title; // 帖子标题
	/**
	 * Both counts are kept as Strings, not numbers.
	 */
	private String gz; // 关注数
	private String tz; // 帖子数
	private String content; // 帖子简介

	public String getIcUrl() {
		return icUrl;
	}

	public void setIcUrl(String icUrl) {
		this.icUrl = icUrl;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getGz() {
		return gz;
	}

	public void setGz(String gz) {
		this.gz = gz;
	}

	public String getTz() {
		return tz;
	}

	public void setTz(String tz) {
		this.tz = tz;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

}
