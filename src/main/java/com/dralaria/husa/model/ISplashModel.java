package com.dralaria.husa.model;

/**
 * ISplashModel interface
 *
 */
public interface ISplashModel {
}
