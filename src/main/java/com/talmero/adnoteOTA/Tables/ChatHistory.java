/*
 * Stores and queries chat messages in the chat_history SQLite table through the shared
 * DatabaseHelper instance. Each method gets the writable database, builds SQL from the column
 * constants and literal column names, and then writes rows, returns a single value, or returns an
 * open Cursor. Messages belong to a conversation through reg_id, and msg_type 'I' or 'O' splits
 * them into incoming and outgoing. markAllRead sets is_read to 'Y', while the unread count and the
 * first-unread lookup treat only a NULL is_read as unread. Methods that return a Cursor leave
 * closing it to the caller, and the other methods close their own cursors.
 */
package com.talmero.adnoteOTA.Tables;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import unnamed.DatabaseHelper;
import unnamed.Logger;
import unnamed.NetworkUtils;

public class ChatHistory extends Application {

    private static String TAG = "ChatHistory";

    /**
     * Most methods reassign both fields on every call, but updateFileLocation and hasServerMsgId
     * reuse a database that is already set and open one only while it is still null.
     */
    DatabaseHelper dbHelper;
    SQLiteDatabase database;

    Context context;
    /**
     * These are public so callers can build ContentValues with matching keys. Columns such as
     * server_msg_id, server_msg_time, product_id and order_status appear only as literals inside
     * the queries.
     */
    public static String TABLE_NAME = "chat_history";
    public static String COLUMN_ID = "_id";
    public static String COLUMN_REG_ID = "reg_id";
    public static String COLUMN_MSG_TYPE = "msg_type";
    public static String COLUMN_MESSAGE = "message";
    public static String COLUMN_FILE_LOCATION = "file_location";
    public static String COLUMN_IS_READ = "is_read";
    public static String COLUMN_DATE = "date";
    public static String COLUMN_TIME = "time";
    public static String COLUMN_DELIVERED = "delivered";

    public ChatHistory(Context context){
        this.context = context;
    }

    //INSERT / UPDATE
    public long save(ContentValues cv) {
        long lastInsertedId = -1;
        dbHelper = DatabaseHelper.getInstance(context);
        database = dbHelper.getWritableDatabase();
        // A positive _id in cv selects an update of that row. A zero or negative _id, or no _id at
        // all, leads to an insert instead.
        if (cv.containsKey(COLUMN_ID)) {
            long idValue = cv.getAsLong(COLUMN_ID);
            if (idValue > 0) {
                String where = COLUMN_ID+" = '"+idValue+"'";
                // The number of updated rows is not checked. For example, cv with _id 7 returns 7
                // whether or not row 7 exists.
                database.update(TABLE_NAME, cv, where, null);
                Logger.log(TAG, "In update at _id " + idValue);
                lastInsertedId = idValue;
            } else {
                // insert returns the new row id, or -1 if the insert fails.
                lastInsertedId = database.insert(TABLE_NAME, null, cv);
                Logger.log(TAG, "In insert ");
            }
        } else {
            lastInsertedId = database.insert(TABLE_NAME, null, cv);
            Logger.log(TAG, "In insert ");
        }
        return lastInsertedId;
    }

    public void updateFileLocation(long id, String location){
        if(database == null){
            dbHelper = DatabaseHelper.getInstance(context);
            database = dbHelper.getWritableDatabase();
        }
        // The id is concatenated into the statement while location is bound. String.valueOf turns
        // a null location into the text "null".
        String sql = "UPDATE "+TABLE_NAME+" SET "+COLUMN_FILE_LOCATION+" = ? WHERE "+COLUMN_ID+" = "+id;
        Logger.log(TAG, "Location update SQL: "+sql);
        database.execSQL(sql, new Object[]{String.valueOf(location)});
    }

    /**
     * The task takes no real parameters and doInBackground returns null. startSync is the only
     * caller shown.
     */
    final class BackgroundWorker extends AsyncTask<String, Void, String> {

        Context context;

        public BackgroundWorker(Context context) {
            this.context = context;
        }

        // Does no work
        protected String doInBackground(String... params) {
            return null;
        }

    }

    /**
     * Starts the background worker when the NetworkUtils check passes
     * @param context
     */
    public void startSync(Context context) {
        // When NetworkUtils.isConnected reports false, nothing runs and nothing is queued for
        // later.
        if(NetworkUtils.isConnected(context)){
            new BackgroundWorker(context).execute();
        }
    }

    /**
     * Function to update delivered flag
     */
    public void markDelivered(String status, String regId, long msgId){
        dbHelper = DatabaseHelper.getInstance(context);
        database = dbHelper.getWritableDatabase();
        // Only the row that matches both reg_id and _id changes. A message id stored under a
        // different reg_id leaves the table unchanged.
        String sql = "UPDATE "+ TABLE_NAME +" SET "+COLUMN_DELIVERED+" = ?  WHERE " +
                COLUMN_REG_ID +" = ? AND "+COLUMN_ID+" = "+msgId;
        Logger.log(TAG, "sql delivered: " + sql);
        Logger.log(TAG, "delivered: " + status + " for regid: " + regId);
        database.execSQL(sql, new Object[]{String.valueOf(status), String.valueOf(regId)});
    }

    /**
     * Function to get last server message id from chat_history table
     * @return max(server_msg_id)
     */
    public String getMaxServerMsgId(){
        dbHelper = DatabaseHelper.getInstance(context);
        database = dbHelper.getWritableDatabase();
        // MAX over an empty table still yields one row holding NULL. moveToFirst then succeeds and
        // getString returns null, so the method returns null rather than "".
        String sql = "SELECT MAX(server_msg_id) as msg_id FROM "+TABLE_NAME ;
        Logger.log(TAG, "sql: " + sql);
        String maxMsgId = "";
        Cursor cursor = database.rawQuery(sql, null);
        Log.v(TAG, "cursor count :"+cursor.getCount());
        if(cursor.moveToFirst()){//If cursor is not empty
            maxMsgId = cursor.getString(cursor.getColumnIndex("msg_id"));
            Log.v(TAG, "Max msg ID is:"+maxMsgId);
        }
        cursor.close();
        return maxMsgId;
    }

    /**
     * Function to get delivered status
     * @param regId
     * @param msgId
     * @return delivered_flag
     */
    public String getDeliveredStatus(String regId, String msgId){
        dbHelper = DatabaseHelper.getInstance(context);
        database = dbHelper.getWritableDatabase();
        String sql = "SELECT * FROM "+TABLE_NAME+" WHERE "+COLUMN_REG_ID+" = ? AND " +
                COLUMN_ID +" = ?";
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(regId), String.valueOf(msgId)});
        // The method returns "N" when no row matches or when delivered is NULL. Otherwise it
        // returns the stored text unchanged.
        String status = "N";
        if(cursor.moveToFirst()){//If cursor is not empty
            status = cursor.getString(cursor.getColumnIndex(COLUMN_DELIVERED));
            if(status == null){
                status = "N";
            }
        }
        cursor.close();
        return status;
    }

    /**
     * This method gets all messages for a regId from SQL
     * @param regId
     * @return All messages along with date & time
     */
    public Cursor getMessagesForRegId(String regId) {
        dbHelper = DatabaseHelper.getInstance(context);
        database = dbHelper.getWritableDatabase();
        // substr(date,0,11) yields the first 10 characters. server_date rebuilds server_msg_time
        // characters 9-10, 6-7 and 1-4 as dd/MM/yyyy, and falls back to the raw date column when
        // server_msg_time is NULL. incomingTime takes characters 12-16 of server_msg_time for 'I'
        // rows. The incoming and outgoing columns hold the message for their own msg_type and
        // '*NO_MSG' otherwise. The ORDER BY reads server_date positions 7-10, 4-5 and 1-2 back as
        // yyyy/MM/dd, so rows sort by day only if date is also stored as dd/MM/yyyy.
        String sql = " SELECT " +
                " substr(date,0,11) DATE,_id,product_id,order_status,reg_id,server_msg_id,message,time, "
                + COLUMN_FILE_LOCATION
                + ", " +
                " CASE WHEN server_msg_time ISNULL THEN " +
                "  date " +
                " ELSE " +
                " substr(server_msg_time ,9,2)||'/'||substr(server_msg_time ,6,2)||'/'||substr(server_msg_time ,0,5) " +
                " END  as server_date, " +
                " server_msg_time, " +
                "case when msg_type = 'I' THEN  message ELSE '*NO_MSG' END incoming ," +
                " CASE WHEN server_msg_time ISNULL THEN " +
                " time " +
                " ELSE " +
                " case when msg_type = 'I' " +
                " THEN " +
                " substr(server_msg_time,12,5) ELSE '' END " +
                " END " +
                "AS  " +
                " incomingTime, " +
                " case when msg_type = 'O' THEN  message ELSE '*NO_MSG' END outgoing , " +
                "case when msg_type = 'O' THEN  time ELSE '' END outgoingTime " +
                " FROM chat_history " +
                " WHERE " + COLUMN_REG_ID + " = ? ORDER BY " +
                "(substr(server_date,7,4))||'/'||substr(server_date,4,2)" +
                "||'/'||substr(server_date,1,2) ,incomingtime" ;

        Logger.log(TAG, "sql: " + sql);
        // The caller owns the returned Cursor and must close it.
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(regId)});
        return cursor;
    }

    /**
     * Function to get date, server msg id and server msg time of each message for a regId
     * @param regId
     * @return Cursor
     */
    public Cursor getServerMessageTimes(String regId){
        dbHelper = DatabaseHelper.getInstance(context);
        database = dbHelper.getWritableDatabase();
        // The tabs and trailing semicolon are whitespace and a statement terminator, which
        // rawQuery accepts.
        String sql = "" +
                "\tSELECT substr(date,0,11) as DATE," +
                "server_msg_id ," +
                "server_msg_time\t" +
                "FROM "+ TABLE_NAME+" " +
                "\tWHERE " + COLUMN_REG_ID + " = ?;";

        Logger.log(TAG, "sql: " + sql);
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(regId)});
        return cursor;
    }

    /**
     * Gets the messages for a regId, filtered by the search string when one is given
     * @param regId
     * @param searchString
     * @return Cursor
     */
    public Cursor searchMessages(String regId, String searchString){
        dbHelper = DatabaseHelper.getInstance(context);
        database = dbHelper.getWritableDatabase();
        String sql = " SELECT " +
                " substr(date,0,11) DATE,_id,product_id,order_status,reg_id,server_msg_id,message,time, "
                + COLUMN_FILE_LOCATION
                + ", " +
                " CASE WHEN server_msg_time ISNULL THEN " +
                "  date " +
                " ELSE " +
                " substr(server_msg_time ,9,2)||'/'||substr(server_msg_time ,6,2)||'/'||substr(server_msg_time ,0,5) " +
                " END  as server_date, " +
                " server_msg_time, " +
                "case when msg_type = 'I' THEN  message ELSE '*NO_MSG' END incoming ," +
                " CASE WHEN server_msg_time ISNULL THEN " +
                " time " +
                " ELSE " +
                " case when msg_type = 'I' " +
                " THEN " +
                " substr(server_msg_time,12,5) ELSE '' END " +
                " END " +
                "AS  " +
                " incomingTime, " +
                " case when msg_type = 'O' THEN  message ELSE '*NO_MSG' END outgoing , " +
                "case when msg_type = 'O' THEN  time ELSE '' END outgoingTime " +
                " FROM chat_history " +
                " WHERE " + COLUMN_REG_ID + " = ? ";
        String[] args;
        // A null or empty search string adds no filter, giving the same rows as
        // getMessagesForRegId. A given string is bound into LIKE, so % and _ inside it still act
        // as wildcards, and ASCII letters match regardless of case.
        if(searchString != null && !searchString.equals("")){
            sql += "  AND message LIKE '%' || ? || '%' ";
            args = new String[]{String.valueOf(regId), searchString};
        } else {
            args = new String[]{String.valueOf(regId)};
        }
        // ORDER BY is appended after the optional filter so that it stays the last clause.
        sql    +=   "  ORDER BY " +
                "(substr(server_date,7,4))||'/'||substr(server_date,4,2)" +
                "||'/'||substr(server_date,1,2) ,incomingtime " ;

        Cursor cursor = database.rawQuery(sql, args);
        return cursor;
    }

    /**
     * Function to mark all messages of a regId as read
     */
    public void markAllRead(String regId){
        dbHelper = DatabaseHelper.getInstance(context);
        database = dbHelper.getWritableDatabase();
        // Only rows whose is_read is empty or NULL are set to 'Y'. Rows holding any other value
        // keep it.
        String sql = "UPDATE "+ TABLE_NAME +" SET "+COLUMN_IS_READ+" = 'Y'  WHERE (" +
                COLUMN_IS_READ +" = '' OR " +
                COLUMN_IS_READ +" IS NULL) AND "+ COLUMN_REG_ID +" = ?";
        Logger.log(TAG, "All msgs read sql: " + sql);
        database.execSQL(sql, new Object[]{String.valueOf(regId)});
    }

    /**
     * Function to get first msg ID of unread message, or the max msg ID if there is none
     */
    public int getFirstUnreadId(String regId){
        dbHelper = DatabaseHelper.getInstance(context);
        database = dbHelper.getWritableDatabase();
        // The first branch yields MIN(_id) of the unread rows, or NULL if there are none. The
        // second branch yields MAX(_id) of all rows for the reg_id. The labels 'M' and 'X' keep
        // the two rows distinct under UNION.
        String sql = "SELECT 'M' cursor_count, MIN(_id) FROM chat_history WHERE is_read IS NULL " +
                "AND "+ COLUMN_REG_ID +" = ? " +
                "UNION " +
                " SELECT 'X', MAX(_id) FROM chat_history WHERE "+ COLUMN_REG_ID +" = ?" ;
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(regId), String.valueOf(regId)});
        cursor.moveToFirst();
        // getInt reads NULL as 0, so having no unread rows falls through to the second row. For
        // example, with unread ids 5 and 8 and a maximum of 12 the result is 5. With nothing
        // unread it is 12, and with no rows at all it is 0.
        int firstMsgId = cursor.getInt(1);
        if(firstMsgId == 0){
            cursor.moveToNext();
            firstMsgId = cursor.getInt(1);
        }
        cursor.close();
        Logger.log(TAG, "First msg id: " + firstMsgId);
        return firstMsgId;
    }

    public int getUnreadCount(String regId){
        dbHelper = DatabaseHelper.getInstance(context);
        database = dbHelper.getWritableDatabase();
        // Only NULL counts as unread here. Rows whose is_read is an empty string are not counted.
        String sql = "SELECT COUNT(1) unread_count FROM "+ TABLE_NAME +" WHERE "+ COLUMN_IS_READ +" IS NULL" +
                " AND "+ COLUMN_REG_ID +" = ?";
        Logger.log(TAG, "Unread SQL: "+sql);
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(regId)});
        cursor.moveToFirst();
        int unreadMsgCount = cursor.getInt(0);
        cursor.close();
        Logger.log(TAG, "Unread messages count: " + unreadMsgCount);
        return unreadMsgCount;
    }

    public boolean hasServerMsgId(String serverMsgId){
        if(database == null){
            dbHelper = DatabaseHelper.getInstance(context);
            database = dbHelper.getWritableDatabase();
        }
        String sql = "SELECT server_msg_id FROM " + TABLE_NAME +
                    " WHERE server_msg_id = ?";
        // The lookup covers every reg_id, not a single conversation.
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(serverMsgId)});
        if(cursor.getCount() > 0){
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }
}
