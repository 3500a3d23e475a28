package com.dralaria.husa.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * 应用配置: 存在 files/config 里的键值 (Properties).
 */
public class AppConfig {

    private final File file;

    private AppConfig(Context context) {
        file = new File(context.getFilesDir(), "config");
    }

    public static AppConfig getAppConfig(Context context) {
        return new AppConfig(context);
    }

    /** 删除这些键并写回 */
    public void remove(String... keys) {
        Properties props = new Properties();
        try {
            if (file.exists()) {
                FileInputStream in = new FileInputStream(file);
                try {
                    props.load(in);
                } finally {
                    in.close();
                }
            }
            for (String key : keys) {
                props.remove(key);
            }
            FileOutputStream out = new FileOutputStream(file);
            try {
                props.store(out, null);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
