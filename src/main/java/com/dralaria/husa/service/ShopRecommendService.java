package com.dralaria.husa.service;

/**
 * 惠生活推荐商家(栏目 10,带实体信息),保存到本地
 */
public class ShopRecommendService extends CachedListService {

    public ShopRecommendService() {
        super("com.dralaria.husa.service.ShopRecommendService", "http://203.0.113.10/app/recommend/list", "10", true, "shop_recommend");
    }
}
