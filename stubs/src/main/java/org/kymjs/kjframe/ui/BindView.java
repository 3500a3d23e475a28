/*
 * Stand-in for KJFrameForAndroid's @BindView (org.kymjs.kjframe.ui), written from this app's
 * uses: @BindView(id = R.id.x) and @BindView(id = R.id.x, click = true|false) on fields of
 * KJActivity and KJFragment subclasses. KJActivity/KJFragment bind them (see ViewBinder): the
 * field gets findViewById(id) and, with click = true, the activity or fragment as its
 * OnClickListener (so clicks reach widgetClick).
 */
package org.kymjs.kjframe.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface BindView {
	int id();

	boolean click() default false;
}
