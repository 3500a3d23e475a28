package com.dralaria.husa.service;

import com.dralaria.husa.Global;

/**
 * 首页热门帖子推荐(栏目 17,带实体信息),保存到本地
 */
public class HotThreadRecommendService extends CachedListService {

    public HotThreadRecommendService() {
        super("com.dralaria.husa.service.HotThreadRecommendService", "http://203.0.113.10/app/recommend/list", String.valueOf(Global.RECOMMEND_HOME_HOT_THREAD_ID), true, "home_hot_thread");
    }
}
