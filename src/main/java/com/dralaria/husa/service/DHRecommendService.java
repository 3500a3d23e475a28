package com.dralaria.husa.service;

import com.dralaria.husa.Global;

/**
 * 首页兑换推荐(栏目 15),保存到本地
 */
public class DHRecommendService extends CachedListService {

    public DHRecommendService() {
        super("com.dralaria.husa.service.DHRecommendService", "http://203.0.113.10/app/recommend/list", String.valueOf(Global.RECOMMEND_HOME_DH_ID), false, "home_dh");
    }
}
