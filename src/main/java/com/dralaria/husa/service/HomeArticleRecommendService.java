package com.dralaria.husa.service;

import com.dralaria.husa.Global;

/**
 * 首页头条推荐(栏目 19),保存到本地
 */
public class HomeArticleRecommendService extends CachedListService {

    public HomeArticleRecommendService() {
        super("com.dralaria.husa.service.HomeArticleRecommendService", "http://203.0.113.10/app/recommend/list", String.valueOf(Global.RECOMMEND_HOME_ARTICLE_ID), false, "home_article");
    }
}
