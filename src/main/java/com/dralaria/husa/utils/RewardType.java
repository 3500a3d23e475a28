package com.dralaria.husa.utils;

/**
 * 奖励/价格类型. 常量名即服务器返回的 priceType / rewardType 值,
 * getDesc() 为显示在金额后的单位.
 */
public enum RewardType {
    Rmb("元"),
    Hsb("呼撒币");

    private final String desc;

    RewardType(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
