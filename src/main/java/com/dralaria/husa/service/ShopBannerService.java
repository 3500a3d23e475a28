package com.dralaria.husa.service;

/**
 * 惠生活广告轮播图(栏目 16),保存到本地
 */
public class ShopBannerService extends CachedListService {

    public ShopBannerService() {
        super("com.dralaria.husa.service.ShopBannerService", "http://203.0.113.10/app/recommend/list", "16", false, "shop_banner_list");
    }
}
