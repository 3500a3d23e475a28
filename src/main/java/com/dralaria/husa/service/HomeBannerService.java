package com.dralaria.husa.service;

import com.dralaria.husa.Global;

/**
 * 首页广告轮播图(栏目 2),保存到本地
 */
public class HomeBannerService extends CachedListService {

    public HomeBannerService() {
        super("com.dralaria.husa.service.HomeBannerService", "http://203.0.113.10/app/recommend/list", Global.RECOMMEND_HOME_BANNER, false, "home_banner_list");
    }
}
