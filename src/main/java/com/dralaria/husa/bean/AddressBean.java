package com.dralaria.husa.bean;

/**
 * 地区表 husa_address 的一行: 编码、上级编码、名称.
 */
public class AddressBean {

    private String code;
    private String parentCode;
    private String address;

    public AddressBean(String code, String parentCode, String address) {
        this.code = code;
        this.parentCode = parentCode;
        this.address = address;
    }

    public String getCode() {
        return code;
    }

    public String getAddress() {
        return address;
    }
}
