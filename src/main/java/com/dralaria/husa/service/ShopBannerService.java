package com.dralaria.husa.service;

import com.dralaria.husa.Global;

/**
 * 惠生活广告轮播图(栏目 16),保存到本地
 */
public class ShopBannerService extends CachedListService {

    public ShopBannerService() {
        super("com.dralaria.husa.service.ShopBannerService", "http://203.0.113.10/app/recommend/list", Global.RECOMMEND_SHOP_BANNER, false, "shop_banner_list");
    }
}
