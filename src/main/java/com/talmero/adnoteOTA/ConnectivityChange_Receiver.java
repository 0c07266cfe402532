/*
 * Broadcast receiver for connectivity changes that restarts StickyService and keeps a small
 * connectivity record in shared preferences. If an upgrade flag stored under the
 * MyFcmListenerService preferences is set and the device is online, it sends device info once,
 * disables its own manifest component and clears the flag, so the one-off send is not repeated. It
 * then writes "ON" or "OFF" under CONNECTIVITY_CHECK, and going offline also resets MSG_COUNT to
 * 0.
 */
package com.talmero.adnoteOTA;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.util.Log;

import unnamed.NetworkUtils;

public class ConnectivityChange_Receiver extends BroadcastReceiver {
    static String logTag = "ConnectivityChange_Receiver";

    RegisterActivity registerActivity;
    boolean receiverRegistered = false;

    SharedPreferences connectivityPrefs;
    Editor connectivityEditor;

    /**
     * Disabling the component stops the system delivering further broadcasts to this receiver
     * until it is re-enabled; DONT_KILL_APP keeps the running process alive while the setting
     * changes.
     */
    public static void disableReceiver(Context ctx) {
        Log.v(logTag, "In disableReceiver");
        ComponentName receiver = new ComponentName(ctx, ConnectivityChange_Receiver.class);
        PackageManager pm = ctx.getPackageManager();
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        registerActivity = new RegisterActivity();
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

            try {
                Intent stickyService = new Intent(context, StickyService.class);
                context.startService(stickyService);
            } catch (Exception e) {
                e.printStackTrace();
            }
            SharedPreferences preferences = context.getSharedPreferences(MyFcmListenerService.class.getSimpleName(),
                    Context.MODE_PRIVATE);
            receiverRegistered = preferences.getBoolean("IsReceiverRegistered_OnUpgrade", false);

            // Both the flag and online state must hold; when offline the flag stays set, so a
            // later connectivity broadcast retries the send.
            if (receiverRegistered) {
                if (NetworkUtils.isOnline(context)) {
                    registerActivity.sendDeviceInfo(context);
                    disableReceiver(context);

                    // Cleared and committed only after sendDeviceInfo returns, so an exception
                    // there leaves the flag set.
                    receiverRegistered = false;
                    Editor editor = preferences.edit();
                    editor.putBoolean("IsReceiverRegistered_OnUpgrade", receiverRegistered);
                    editor.commit();
                }
            }
            try {
                connectivityPrefs = context.getSharedPreferences("CONNECTIVITY_CHECK", Context.MODE_PRIVATE);
                connectivityEditor = connectivityPrefs.edit();

                if (NetworkUtils.isOnline(context)) {
                    connectivityEditor.putString("CONNECTIVITY", "ON");
                } else {
                    connectivityEditor.putString("CONNECTIVITY", "OFF");
                    // A disconnect zeroes the stored message count, while a reconnect leaves it
                    // unchanged.
                    connectivityEditor.putInt("MSG_COUNT", 0);
                }
                connectivityEditor.commit();
            } catch (Exception e) {

            }
        }
    }
}
