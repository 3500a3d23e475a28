/*
 * Empty marker interface for the home model; it declares no methods.
 */
package com.dralaria.husa.model;

public interface IHomeModel {
}
