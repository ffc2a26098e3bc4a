/*
 * Opens, closes and queries page databases, keeping each open handle in the shared
 * MDConstants.dbMap under a key built from name and path. openDatabase must succeed before
 * executeSql or selectSql, which look the handle up with the same name and path and throw
 * IllegalStateException when it is missing. closeDatabase removes the handle from the map and
 * closes it.
 */
package com.pelronor.hybird.md.engine.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 页面数据库：按名称打开并保存在 MDConstants.dbMap 中。path 为空时放在应用数据库目录下的 name.db，
 * 否则为 path 指向的文件（可用 fs://）
 */
public class SqliteDBControl {

    public static class DataBaseOpenFailException extends Exception {
        public DataBaseOpenFailException(String message) {
            super(message);
        }
    }

    /**
     * json 为 {name, path}；已打开时直接返回 true
     */
    public boolean openDatabase(Context context, String json) throws JSONException, DataBaseOpenFailException {
        JSONObject jsonObject = new JSONObject(json);
        String name = jsonObject.optString("name");
        // A missing or empty name gives false instead of throwing.
        if (MDTextUtil.isEmpty(name)) {
            return false;
        }
        String key = key(name, jsonObject.optString("path"));
        SQLiteDatabase db = MDConstants.dbMap.get(key);
        // A closed handle left in the map is reopened below and replaced.
        if (db != null && db.isOpen()) {
            return true;
        }
        File file = dbFile(context, name, jsonObject.optString("path"));
        File parent = file.getParentFile();
        // This only fails when the folder is absent and cannot be created.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new DataBaseOpenFailException("无法创建数据库目录：" + parent);
        }
        try {
            // Creates the file when it is missing; any SQLite open error becomes
            // DataBaseOpenFailException.
            db = SQLiteDatabase.openOrCreateDatabase(file, null);
        } catch (SQLiteException e) {
            throw new DataBaseOpenFailException(e.getMessage());
        }
        MDConstants.dbMap.put(key, db);
        return true;
    }

    public boolean closeDatabase(String name, String path, Context context) {
        // Gives false when nothing is open under that key; otherwise the handle leaves the map
        // before it is closed.
        SQLiteDatabase db = MDConstants.dbMap.remove(key(name, path));
        if (db == null) {
            return false;
        }
        db.close();
        return true;
    }

    /**
     * operation 为 begin、commit 或 rollback
     */
    public boolean transaction(String name, String path, String operation, Context context) {
        SQLiteDatabase db = MDConstants.dbMap.get(key(name, path));
        if (db == null || operation == null) {
            return false;
        }
        switch (operation) {
            case "begin":
                // SQLiteDatabase allows nested begins, and each one needs its own commit or
                // rollback.
                db.beginTransaction();
                return true;
            case "commit":
                // With no open transaction, commit and rollback return false instead of letting
                // endTransaction throw.
                if (!db.inTransaction()) {
                    return false;
                }
                db.setTransactionSuccessful();
                db.endTransaction();
                return true;
            case "rollback":
                if (!db.inTransaction()) {
                    return false;
                }
                // Ending without setTransactionSuccessful rolls the transaction back.
                db.endTransaction();
                return true;
            default:
                return false;
        }
    }

    public boolean executeSql(String name, String path, String sql, Context context) {
        // execSQL runs a single non-query statement and throws on error, so this method either
        // returns true or throws.
        open(name, path).execSQL(sql);
        return true;
    }

    /**
     * 每行为列名到值的 map，列的值按其类型取出
     */
    public List<Map<String, Object>> selectSql(String name, String path, String sql, Context context) {
        List<Map<String, Object>> rows = new ArrayList<>();
        // Try-with-resources closes the cursor even when reading a row fails.
        try (Cursor cursor = open(name, path).rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                // LinkedHashMap keeps the columns in the order the query selects them.
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Integers come back as Long and reals as Double; everything else goes through
                    // getString. Example: id 1, score 2.5 and a null name give {id=1L, score=2.5,
                    // name=null}.
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            row.put(cursor.getColumnName(i), cursor.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row.put(cursor.getColumnName(i), cursor.getDouble(i));
                            break;
                        case Cursor.FIELD_TYPE_NULL:
                            row.put(cursor.getColumnName(i), null);
                            break;
                        default:
                            row.put(cursor.getColumnName(i), cursor.getString(i));
                            break;
                    }
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private SQLiteDatabase open(String name, String path) {
        SQLiteDatabase db = MDConstants.dbMap.get(key(name, path));
        if (db == null) {
            throw new IllegalStateException("数据库未打开：" + name);
        }
        return db;
    }

    private static String key(String name, String path) {
        return MDTextUtil.isEmpty(path) ? name : name + "@" + path;
    }

    private static File dbFile(Context context, String name, String path) {
        if (MDTextUtil.isEmpty(path)) {
            return context.getDatabasePath(name + ".db");
        }
        File file = new File(MDModlueUtil.getRealFilePath(path, context));
        // A path that is an existing folder gets name.db inside it; any other path, existing or
        // not, is used as the database file itself.
        return file.isDirectory() ? new File(file, name + ".db") : file;
    }
}
