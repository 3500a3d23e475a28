package com.dralaria.husa.service;

import com.dralaria.husa.Global;

/**
 * 任务页广告轮播图(栏目 4),保存到本地
 */
public class MissionBannerService extends CachedListService {

    public MissionBannerService() {
        super("com.dralaria.husa.service.MissionBannerService", "http://203.0.113.10/app/recommend/list", Global.RECOMMEND_MISSION_BANNER, false, "mission_banner_list");
    }
}
