package com.dralaria.husa.service;

/**
 * 惠生活商家分类列表,保存到本地
 */
public class ShopCategoryListService extends CachedListService {

    public ShopCategoryListService() {
        super("com.dralaria.husa.service.ShopCategoryListService", "http://203.0.113.10/app/shangjia/industrylist", null, false, "shop_category");
    }
}
