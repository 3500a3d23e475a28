package com.dralaria.husa.service;

/**
 * 首页头条推荐(栏目 19),保存到本地
 */
public class HomeArticleRecommendService extends CachedListService {

    public HomeArticleRecommendService() {
        super("com.dralaria.husa.service.HomeArticleRecommendService", "http://203.0.113.10/app/recommend/list", "19", false, "home_article");
    }
}
