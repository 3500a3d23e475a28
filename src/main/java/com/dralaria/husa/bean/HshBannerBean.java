/*
 * Bean wrapping the list of banner items, read and set through arr.
 */
package com.dralaria.husa.bean;

import java.util.List;

public class HshBannerBean extends BaseBean {
	private List<HshBannerItemBean> arr;

	public List<HshBannerItemBean> getArr() {
		return arr;
	}

	public void setArr(List<HshBannerItemBean> arr) {
		this.arr = arr;
	}

}
