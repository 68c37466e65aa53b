/*
 * Stores named long settings in the TBL_SYS_CONF table through DatabaseManager, one row per KEY
 * with its value in iVALUE. Reads look up the row id by key and then the value by id. Writes
 * insert a new row when no id is found and update the existing row otherwise.
 */
package com.brivilin.magnifier;

import android.content.Context;
import android.database.Cursor;

public class SysConfig {
    private DatabaseManager dbHelper = null;

    SysConfig(Context context) {
        dbHelper = DatabaseManager.getInstance(context);
    }

    // 문자열을 '값' 형식에 맞게 변환 (작은따옴표는 이스케이프한다.)
    private String sqlQuote(String str, boolean comma) {
        // Doubles embedded single quotes so the name stays one SQL string literal: O'Neil becomes
        // 'O''Neil'. Null becomes the bare null literal, and comma adds the separator for a VALUES
        // list.
        if (comma == true) {
            return str == null ? "null, " : "'" + str.replace("'", "''") + "', ";
        } else {
            return str == null ? "null" : "'" + str.replace("'", "''") + "' ";
        }
    }

    private void log(String mesg) {
    }

    // 환경변수의 ID를 읽는다.
    private long findConfigId(String name) {
        if (name == null) {
            return -1;
        }
        // A null, empty or whitespace-only name never reaches the database and counts as not
        // found.
        if (name.trim().length() < 1) {
            return -1;
        }

        long confId = -1;
        String query = "SELECT _id FROM TBL_SYS_CONF WHERE KEY=" + sqlQuote(name, false);
        Cursor cursor = dbHelper.query(query);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                confId = cursor.getLong(0);
            }
            cursor.close();
        }
        return confId;
    }

    // 환경변수를 읽는다.
    public long getConf(String name, long defaultValue) {
        long confId = findConfigId(name);
        if (confId < 0) {
            return defaultValue;
        }

        long value = defaultValue;
        String query = "SELECT iVALUE FROM TBL_SYS_CONF WHERE _id=" + confId;
        Cursor cursor = dbHelper.query(query);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                value = cursor.getLong(0);
            }
            cursor.close();
        }

        log("[Config] readConf:: [" + name + "] = " + value);
        return value;
    }

    // 개별 설정값을 저장한다.
    int setConf(String name, long value) {
        if (name == null) {
            return 0;
        }
        if (name.trim().length() < 1) {
            return 0;
        }

        log("[Config] updateConf:: [" + name + "] = " + value);

        String query = "";
        long confId = findConfigId(name);
        if (confId < 0) {
            // Values are written as plain numbers, so zoom and 3 give INSERT INTO TBL_SYS_CONF
            // (KEY, iVALUE) Values ('zoom', 3); the method returns 1 whenever a statement was
            // issued.
            query = "INSERT INTO TBL_SYS_CONF (KEY, iVALUE) Values (" + sqlQuote(name, true) + value + ");";
        } else {
            query = "UPDATE TBL_SYS_CONF SET iVALUE = " + value + " WHERE _id=" + confId;
        }

        dbHelper.execSql(query);
        return 1;
    }
}
