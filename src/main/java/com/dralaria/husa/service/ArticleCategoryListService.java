package com.dralaria.husa.service;

/**
 * 文章分类列表,保存到本地
 */
public class ArticleCategoryListService extends CachedListService {

    public ArticleCategoryListService() {
        super("com.dralaria.husa.service.ArticleCategoryListService", "http://203.0.113.10/app/article/categorylist", null, false, "article_actegorey_list");
    }
}
