/*
 * Declares an empty class with no fields or methods; only its type carries meaning.
 */
package com.dralaria.husa.bean;

public class MessageEventViewPagerHeight{
}
