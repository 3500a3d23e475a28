/*
 * Single-method callback: implementers receive a thread type string through showThreadPublish.
 */
package com.dralaria.husa.listener;

public interface IThreadHF
{

    public void showThreadPublish(String threadType);
}
