/*
 * Stand-in for Fresco's SimpleDraweeView (com.facebook.drawee.view), written from this app's use:
 * the app only declares views of this type in its layouts and hands them to
 * HuSaUtils.useFrescoLoadImage2View, which loads the picture with Picasso. So it is a plain
 * ImageView; Fresco itself (native image pipeline) is not brought in. setController(null), which
 * the app calls to clear a recycled row's picture, cancels the view's Picasso load and clears it.
 */
package com.facebook.drawee.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.facebook.drawee.interfaces.DraweeController;
import com.squareup.picasso.Picasso;

public class SimpleDraweeView extends ImageView {

	public SimpleDraweeView(Context context) {
		super(context);
	}

	public SimpleDraweeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setController(DraweeController controller) {
		Picasso.with(getContext()).cancelRequest(this);
		setImageDrawable(null);
	}
}
