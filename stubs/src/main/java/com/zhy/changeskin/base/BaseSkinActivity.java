/*
 * Stand-in for ChangeSkin's BaseSkinActivity (com.zhy.changeskin.base). This app's BaseActivity
 * extends it and uses KJActivity's API through it (setRootView, initData, initWidget,
 * widgetClick, changeFragment, @BindView), so this is the KJActivity-based variant. The tree calls
 * no skin member (no SkinManager), so it adds nothing.
 */
package com.zhy.changeskin.base;

import org.kymjs.kjframe.KJActivity;

public abstract class BaseSkinActivity extends KJActivity {
}
