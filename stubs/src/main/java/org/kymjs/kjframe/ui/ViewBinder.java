/*
 * Part of the stand-in for KJFrameForAndroid (org.kymjs.kjframe.ui): the @BindView binding that
 * KJActivity and KJFragment run; not called by the app. Public only because KJActivity lives in
 * another package.
 * For every field marked @BindView in the target's class and its superclasses (up to, not
 * including, stopClass): the field is set to root.findViewById(id) (null when the layout lacks
 * the id); with click = true and a view found, the view gets listener as OnClickListener.
 * A view whose type does not fit the field throws IllegalStateException naming the field.
 */
package org.kymjs.kjframe.ui;

import android.view.View;

import java.lang.reflect.Field;

public final class ViewBinder {

	private ViewBinder() {
	}

	public static void bind(Object target, Class<?> stopClass, View root,
			View.OnClickListener listener) {
		for (Class<?> c = target.getClass(); c != null && c != stopClass
				&& c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				BindView bind = field.getAnnotation(BindView.class);
				if (bind == null) {
					continue;
				}
				View view = root == null ? null : root.findViewById(bind.id());
				try {
					field.setAccessible(true);
					field.set(target, view);
				} catch (IllegalArgumentException e) {
					throw new IllegalStateException("@BindView " + c.getName() + "." + field.getName()
							+ ": view " + view.getClass().getName() + " does not fit "
							+ field.getType().getName(), e);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException("@BindView " + c.getName() + "." + field.getName(), e);
				}
				if (bind.click() && view != null) {
					view.setOnClickListener(listener);
				}
			}
		}
	}
}
