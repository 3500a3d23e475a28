package com.dralaria.husa.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * 帖子图片: 按给定宽度加载网络图片(不放大).
 */
public class CustomImageView extends ImageView {

    public CustomImageView(Context context) {
        super(context);
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 用 Picasso 把 url 的图片按 width 像素宽(保持比例, 只缩小)加载进来; url 为空时清空.
     */
    public void setImageUrl(String url, int width) {
        if (TextUtils.isEmpty(url) || "null".equals(url)) {
            Picasso.with(getContext()).cancelRequest(this);
            setImageDrawable(null);
            return;
        }
        if (width > 0) {
            Picasso.with(getContext()).load(url).resize(width, 0).onlyScaleDown().into(this);
        } else {
            Picasso.with(getContext()).load(url).into(this);
        }
    }
}
