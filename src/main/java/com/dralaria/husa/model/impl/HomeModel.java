package com.dralaria.husa.model.impl;

import com.dralaria.husa.model.IHomeModel;

/**
 * 首页 Model实现类
 */
public class HomeModel implements IHomeModel {
}
