package com.dralaria.husa.utils;

/**
 * 商品类型. 常量名即服务器返回的 goodsType 值, getDesc() 为显示的文字.
 */
public enum GoodsType {
    Real("实物商品"),
    Virtual("虚拟商品");

    private final String desc;

    GoodsType(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
