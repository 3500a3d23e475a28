package com.dralaria.husa.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 地区数据库: 随应用带的 assets/husa_address.csv (code,parent_code,address, 按显示顺序) 在
 * databases/husa_address.db 不存在时建成表 husa_address; "清除缓存"删掉数据库后下次打开再建.
 */
public class DBManager {

    private static final String DB_NAME = "husa_address.db";
    private static final String ASSET = "husa_address.csv";

    private static DBManager mDBManager;

    private Context context;
    private SQLiteDatabase database;

    private DBManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized DBManager getInstence(Context context) {
        if (mDBManager == null || mDBManager.context != context.getApplicationContext()) {
            mDBManager = new DBManager(context);
        }
        return mDBManager;
    }

    public void openDatabase() {
        File file = context.getDatabasePath(DB_NAME);
        if (database != null && database.isOpen() && file.exists()) {
            return;
        }
        boolean exists = file.exists();
        if (database != null && database.isOpen()) {
            database.close();
        }
        file.getParentFile().mkdirs();
        database = SQLiteDatabase.openOrCreateDatabase(file, null);
        if (!exists) {
            fill();
        }
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    private void fill() {
        database.beginTransaction();
        try {
            database.execSQL("CREATE TABLE husa_address (code TEXT, parent_code TEXT, address TEXT)");
            database.execSQL("CREATE INDEX husa_address_parent ON husa_address (parent_code)");
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(ASSET), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] row = line.split(",");
                    if (row.length < 3 || "code".equals(row[0])) {
                        continue;
                    }
                    ContentValues values = new ContentValues();
                    values.put("code", row[0]);
                    values.put("parent_code", row[1]);
                    values.put("address", row[2]);
                    database.insert("husa_address", null, values);
                }
            } finally {
                reader.close();
            }
            database.setTransactionSuccessful();
        } catch (IOException e) {
            throw new IllegalStateException("region data " + ASSET, e);
        } finally {
            database.endTransaction();
        }
    }
}
