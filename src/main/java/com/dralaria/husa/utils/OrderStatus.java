package com.dralaria.husa.utils;

/**
 * 订单状态. 常量名即服务器返回的 status 值, getDesc() 为显示的文字.
 */
public enum OrderStatus {
    Payd("待发货"),
    Send("已发货"),
    Finished("已完成");

    private final String desc;

    OrderStatus(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
