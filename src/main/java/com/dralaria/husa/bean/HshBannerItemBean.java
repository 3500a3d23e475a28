package com.dralaria.husa.bean;

/**
 * 生活页横幅的一项（HshBannerBean.arr 的元素）；没有代码读它的字段。
 */
public class HshBannerItemBean extends BaseBean {
}
