/*
 * Declares a subclass of BaseBean that adds no fields or methods of its own.
 */
package com.dralaria.husa.bean;

public class HskThreadDataUpBean extends BaseBean{
}
