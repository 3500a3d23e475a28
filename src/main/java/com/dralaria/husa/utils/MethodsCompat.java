package com.dralaria.husa.utils;

import android.content.Context;

import java.io.File;

/**
 * 各版本系统方法的兼容写法.
 */
public class MethodsCompat {

    /** 外部存储上的应用缓存目录 (没有外部存储时为 null) */
    public static File getExternalCacheDir(Context context) {
        return context.getExternalCacheDir();
    }
}
