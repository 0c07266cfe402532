/*
 * Acts as a short-lived entry screen. It either shows a connectivity alert or, when online, stores
 * the caller's name and email in static fields, starts and verifies registration through
 * RegistrationHelper, and registers a receiver for the display-message action. It then finishes
 * right away with RESULT_OK. That receiver refreshes the user list whenever a display-message
 * broadcast arrives while the activity is alive.
 */
package com.talmero.adnoteOTA;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;

import unnamed.AlertHelper;
import unnamed.NetworkUtils;
import unnamed.Logger;
import unnamed.RegistrationHelper;
import unnamed.UserListRefresher;

public class MainActivity extends Activity
{

    /**
     * Static, so other classes can read the caller's name and email after this activity has
     * finished.
     */
    static public String userName;
    static public String userEmail;
    public static String statusText = "";
    public static String tag = MainActivity.class.getSimpleName();
    AsyncTask<Void, Void, Void> task;
    Context context;
    AlertHelper alertHelper = new AlertHelper();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = this;

        // When offline, the activity stays open behind the alert and registers no receiver.
        if(!NetworkUtils.isConnected(getApplicationContext())){
           alertHelper.showAlert(this, "Internet Connection Error",
                    "Please connect to working Internet connection", false);
        } else {

            Intent intent = getIntent();
            userName=intent.getStringExtra("name");
            userEmail=intent.getStringExtra("email");
            RegistrationHelper.start(this);
            RegistrationHelper.verify(this);
            registerReceiver(displayReceiver, new IntentFilter(
                    "com.talmero.adnoteOTA.DISPLAY_MESSAGE"));

            String regid = RegistrationHelper.getRegId(this);
            // Only logs whether a registration id is present, not its value.
            Logger.log(tag, "Reg id is " + (regid != null && !regid.isEmpty() ? "set" : "not set"));

            setResult(RESULT_OK);
            // Finishing here triggers onDestroy soon after, which unregisters the receiver that
            // was just registered.
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        if (task != null) {
            task.cancel(true);
        }
        // On the offline path the receiver was never registered, so unregisterReceiver throws
        // there; the empty catch swallows that, and it also skips RegistrationHelper.unregister.
        try {
            unregisterReceiver(displayReceiver);
            RegistrationHelper.unregister(this);
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    /**
     * Re-initialises UserListRefresher with the application context on every broadcast before
     * refreshing.
     */
    private final BroadcastReceiver displayReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getExtras().getString("message");
            UserListRefresher.init(getApplicationContext());
            UserListRefresher.refresh();
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
