package com.dralaria.husa.utils;

/**
 * 收货地址类型: 服务端的 type 字段 ("Default" / "Normal").
 */
public enum AddressType {
    Default("默认地址"), Normal("普通地址");

    private final String desc;

    AddressType(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
