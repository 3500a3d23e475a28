/*
 * Empty BaseBean subclass; it declares no fields or methods.
 */
package com.dralaria.husa.bean;

public class LoginBean extends BaseBean {

}
