package com.dralaria.husa.utils;

import java.io.File;
import java.text.DecimalFormat;

/**
 * 目录大小与文件大小的显示.
 */
public class FileUtil {

    /** 目录下所有文件的字节数 (含子目录); 不存在时为 0 */
    public static long getDirSize(File dir) {
        if (dir == null || !dir.exists()) {
            return 0;
        }
        if (dir.isFile()) {
            return dir.length();
        }
        long size = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                size += getDirSize(file);
            }
        }
        return size;
    }

    /** 例如 512 -> "512B", 2048 -> "2.00KB", 3145728 -> "3.00MB" */
    public static String formatFileSize(long fileS) {
        DecimalFormat df = new DecimalFormat("#0.00");
        if (fileS < 1024) {
            return fileS + "B";
        } else if (fileS < 1048576) {
            return df.format((double) fileS / 1024) + "KB";
        } else if (fileS < 1073741824) {
            return df.format((double) fileS / 1048576) + "MB";
        }
        return df.format((double) fileS / 1073741824) + "GB";
    }
}
