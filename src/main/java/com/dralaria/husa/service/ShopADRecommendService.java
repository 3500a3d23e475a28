package com.dralaria.husa.service;

import com.dralaria.husa.Global;

/**
 * 惠生活广告位(栏目 18,Global.RECOMMEND_GOODS_AD;原栏目号未知),保存到本地
 */
public class ShopADRecommendService extends CachedListService {

    public ShopADRecommendService() {
        super("com.dralaria.husa.service.ShopADRecommendService", "http://203.0.113.10/app/recommend/list", String.valueOf(Global.RECOMMEND_GOODS_AD), false, "hsh_ad");
    }
}
