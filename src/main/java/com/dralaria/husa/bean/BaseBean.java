package com.dralaria.husa.bean;

/**
 * 所有BEAN的基类
 * 
 */
public class BaseBean {

}
