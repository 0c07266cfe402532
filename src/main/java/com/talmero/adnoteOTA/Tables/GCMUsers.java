/*
 * Reads and writes user rows in the gcm_users SQLite table through the shared DatabaseHelper
 * instance. A user row is found by _id, cust_id or reg_id. Several queries GROUP BY cust_id so
 * that each customer appears once even when several rows share the value. Active means status 'A',
 * and both active-user queries drop one fixed reg_id whenever more than one active customer
 * exists. Methods that return a Cursor leave closing it to the caller.
 */
package com.talmero.adnoteOTA.Tables;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import unnamed.DatabaseHelper;
import unnamed.Logger;

public class GCMUsers extends Application {

    private static String TAG = "GCMUsers";

    DatabaseHelper dbHelper;
    SQLiteDatabase database;

    Context context;
    public static String TABLE_NAME = "gcm_users";
    public static String COLUMN_ID = "_id";
    public static String COLUMN_DISPLAY_NAME = "display_name";
    public static String COLUMN_CUST_ID = "cust_id";
    public static String COLUMN_MOBILE = "mobile";
    public static String COLUMN_OD_ID = "od_id";
    public static String COLUMN_EXP_DATE = "exp_date";
    public static String COLUMN_REG_ID = "reg_id";
    public static String COLUMN_STATUS = "status";

    public GCMUsers(Context context) {
        this.context = context;
    }

    public Cursor getUserById(long id){
        dbHelper = DatabaseHelper.getInstance(context);
        database = dbHelper.getWritableDatabase();
        // The id is a long, so only digits can enter the concatenated SQL.
        String sql = "SELECT * FROM "+TABLE_NAME+" WHERE "+ COLUMN_ID +" = "+id;
        return database.rawQuery(sql, null);
    }

    public Cursor searchByName(String query){
        dbHelper = DatabaseHelper.getInstance(context);
        database = dbHelper.getWritableDatabase();
        // The name matches anywhere as a substring, ignoring case for ASCII letters. GROUP BY
        // cust_id returns one row per customer, and SQLite picks which row from the group's bare
        // columns.
        String sql = "SELECT * FROM " + TABLE_NAME + " WHERE "+ COLUMN_DISPLAY_NAME+" LIKE '%' || ? || '%'" +
                " GROUP BY " + COLUMN_CUST_ID + " ORDER BY "+ COLUMN_DISPLAY_NAME+" ASC ";
        return database.rawQuery(sql, new String[]{String.valueOf(query)});
    }

    public Cursor getActiveUsers(String sortBy, String order){
        dbHelper = DatabaseHelper.getInstance(context);
        database = dbHelper.getWritableDatabase();
        // sortBy and order are pasted into ORDER BY as raw text, so they must be a column name and
        // ASC or DESC.
        String sql = " SELECT  * FROM " + TABLE_NAME + " WHERE " + COLUMN_STATUS + " = 'A' " +
                " GROUP BY "+COLUMN_CUST_ID+" ORDER BY " + sortBy + " " + order;
        Cursor cursor = database.rawQuery(sql, null);

        int cursorCount = cursor.getCount();
        Log.v(TAG, "cursorCount before  : " + cursorCount);

        // The fixed reg_id is removed only when the first query returns two or more grouped rows.
        // For example, customers {fixed, A, B} become {A, B}, while {fixed} alone stays {fixed}.
        if(cursorCount > 1){
            sql = " SELECT  * FROM " + TABLE_NAME + " WHERE " + COLUMN_STATUS + " = 'A' " +
                    " AND reg_id != '1010ad10001no2te' GROUP BY "+COLUMN_CUST_ID+" ORDER BY " + sortBy + " " + order;
            cursor.close();
            cursor = database.rawQuery(sql, null);
        }

        Log.v(TAG, "cursorCount after filter : " + cursor.getCount());
        return cursor;
    }

    public void clearCustomers(){
        dbHelper = DatabaseHelper.getInstance(context);
        database = dbHelper.getWritableDatabase();
        // This deletes every row with a non-null cust_id. Rows whose cust_id is NULL remain.
        String sql = "DELETE FROM "+TABLE_NAME+" WHERE "+ COLUMN_CUST_ID +" NOT NULL";
        database.execSQL(sql);
    }

    public void updateStatus(int userId, String status){
        if(database == null){
            dbHelper = DatabaseHelper.getInstance(context);
            database = dbHelper.getWritableDatabase();
        }
        // The status changes on every row whose cust_id equals userId, not on the row whose _id
        // equals it.
        String sql = "UPDATE " + TABLE_NAME + " SET " + COLUMN_STATUS + " = ? WHERE " + COLUMN_CUST_ID + " = " + userId ;
        Logger.log(TAG, "SQL: " + sql);
        database.execSQL(sql, new Object[]{String.valueOf(status)});
    }

    public void insertUser(ContentValues values){
        dbHelper = DatabaseHelper.getInstance(context);
        database = dbHelper.getWritableDatabase();
        database.insert(TABLE_NAME, null, values);
    }

    public void updateUser(ContentValues values, String where){
        dbHelper = DatabaseHelper.getInstance(context);
        database = dbHelper.getWritableDatabase();
        // The where text is used as given, with no bound arguments. A null where makes
        // SQLiteDatabase.update change every row.
        database.update(TABLE_NAME, values, where, null);
    }

    public void insertUsers(ContentValues[] values){
        dbHelper = DatabaseHelper.getInstance(context);
        database = dbHelper.getWritableDatabase();
        // Each row is inserted on its own with no transaction. A failed insert returns -1, which
        // is ignored, and the loop carries on.
        for(int i = 0; i < values.length; i++) {
            Logger.log(TAG, "In CRUD, values@ " + i + ": " + values[i].toString());
            database.insert(TABLE_NAME, null, values[i]);
        }
    }

    public boolean hasCustId(int custId){
        if(database == null){
            dbHelper = DatabaseHelper.getInstance(context);
            database = dbHelper.getWritableDatabase();
        }
        String sql = "SELECT " + COLUMN_CUST_ID + " FROM " + TABLE_NAME +
                " WHERE " + COLUMN_CUST_ID + " = " + custId ;
        Cursor cursor = database.rawQuery(sql, null);
        if(cursor.getCount() > 0){
            cursor.close();
            return true;
        }else{
            cursor.close();
            return false;
        }
    }

    public int countActiveUsers(){
        if(database == null){
            dbHelper = DatabaseHelper.getInstance(context);
            database = dbHelper.getWritableDatabase();
        }
        String sql = "SELECT DISTINCT " + COLUMN_CUST_ID + " FROM " + TABLE_NAME +
                " WHERE " + COLUMN_STATUS + " = 'A'";
        Cursor cursor = database.rawQuery(sql, null);
        int cursorCount = cursor.getCount();
        Log.v(TAG, "cursorCount after filter11 : " + cursor.getCount());
        // This uses the same exclusion rule as getActiveUsers, applied to distinct cust_id values:
        // the fixed reg_id is dropped only when at least two active customers exist.
        if(cursorCount > 1){
            sql = "SELECT DISTINCT " + COLUMN_CUST_ID + " FROM " + TABLE_NAME +
                    " WHERE " + COLUMN_STATUS + " = 'A' AND reg_id != '1010ad10001no2te'";
            cursor.close();
            cursor = database.rawQuery(sql, null);
            cursorCount = cursor.getCount();
        }
        Log.v(TAG, "cursorCount after filter22 : " + cursor.getCount());
        cursor.close();
        return cursorCount;
    }

    public Cursor getByRegId(String regId){
        dbHelper = DatabaseHelper.getInstance(context);
        database = dbHelper.getWritableDatabase();
        String sql = "SELECT * FROM "+TABLE_NAME+" WHERE "+ COLUMN_REG_ID +" = ?";
        // Several rows can share a reg_id, so the Cursor may hold more than one row.
        return database.rawQuery(sql, new String[]{String.valueOf(regId)});
    }
}
