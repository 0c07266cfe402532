/*
 * One shared SQLiteOpenHelper for "adnote.db" at version 1. On first open it creates chat_history
 * and gcm_users, each with an autoincrement _id.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database with the tables chat_history and gcm_users.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * The single shared helper. AppTest clears it through reflection before each test.
     */
    private static DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        super(context, "adnote.db", null, 1);
    }

    /**
     * Synchronized so two threads cannot each create a helper.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // Holds the application context, so the shared instance keeps no activity alive.
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE chat_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, reg_id TEXT, msg_type TEXT,"
                + " message TEXT, file_location TEXT, is_read TEXT, date TEXT, time TEXT, delivered TEXT,"
                + " product_id TEXT, server_msg_id INTEGER, server_msg_time TEXT, order_status TEXT)");
        db.execSQL("CREATE TABLE gcm_users (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, cust_id INTEGER,"
                + " mobile TEXT, od_id INTEGER, exp_date TEXT, reg_id TEXT, status TEXT)");
    }

    /**
     * The version passed to super is fixed at 1, so this runs only if that number is raised.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
