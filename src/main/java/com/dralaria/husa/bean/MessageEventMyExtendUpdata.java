/*
 * Carries one boolean refresh flag that is false until setRefresh changes it and is read through
 * isRefresh.
 */
package com.dralaria.husa.bean;

public class MessageEventMyExtendUpdata
{
	private boolean isRefresh;

	public boolean isRefresh() {
		return isRefresh;
	}

	public void setRefresh(boolean isRefresh) {
		this.isRefresh = isRefresh;
	}	
}
