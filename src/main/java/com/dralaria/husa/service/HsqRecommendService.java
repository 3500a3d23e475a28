package com.dralaria.husa.service;

import com.dralaria.husa.Global;

/**
 * 首页惠说圈推荐(栏目 14),保存到本地
 */
public class HsqRecommendService extends CachedListService {

    public HsqRecommendService() {
        super("com.dralaria.husa.service.HsqRecommendService", "http://203.0.113.10/app/recommend/list", String.valueOf(Global.RECOMMEND_HOME_HSQ_ID), false, "home_hsq");
    }
}
