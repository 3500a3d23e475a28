package com.dralaria.husa.utils;

import android.content.Context;

import java.io.File;

/**
 * 清除本应用的数据: 数据库、内部缓存、指定目录; 只删目录里的文件和子目录, 目录本身保留.
 */
public class DataCleanManager {

    /** 清除 databases 目录下的所有数据库 */
    public static void cleanDatabases(Context context) {
        deleteFilesIn(context.getDatabasePath("x").getParentFile());
    }

    /** 清除内部缓存 (cache 目录) */
    public static void cleanInternalCache(Context context) {
        deleteFilesIn(context.getCacheDir());
    }

    /** 清除数据库、内部缓存和外部缓存 */
    public static void cleanApplicationData(Context context) {
        cleanInternalCache(context);
        cleanDatabases(context);
        deleteFilesIn(MethodsCompat.getExternalCacheDir(context));
    }

    /** 清除指定目录下的文件 */
    public static void cleanCustomCache(String filePath) {
        deleteFilesIn(new File(filePath));
    }

    private static void deleteFilesIn(File directory) {
        File[] files = directory == null ? null : directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteFilesIn(file);
            }
            file.delete();
        }
    }
}
