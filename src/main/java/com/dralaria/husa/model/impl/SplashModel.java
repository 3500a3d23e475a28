package com.dralaria.husa.model.impl;

import com.dralaria.husa.model.ISplashModel;

/**
 * SplashModel实现类
 *
 */
public class SplashModel implements ISplashModel {
}
