/*
 * On each token refresh, reads the current Firebase token, stores it under "fcm_token" in
 * preferences named after this class, and broadcasts it. The broadcast uses the
 * "registered.with.gcm" action with the token in the "reg_id" extra, and setPackage limits
 * delivery to this app's own receivers. A failure while broadcasting is only printed; the token
 * has already been saved.
 */
package com.talmero.adnoteOTA;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {
    Context context;
    @Override
    public void onTokenRefresh() {

        context = getApplicationContext();
        Log.v("", "in FirebaseInstanceIdService ");
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("MyInstanceIDLS", "Refreshed token received");
        SharedPreferences prefs = getSharedPreferences(MyInstanceIDListenerService.class.getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("fcm_token", refreshedToken);
        editor.commit();
        try {
            Intent broadcast_registered = new Intent("registered.with.gcm");
            broadcast_registered.setPackage(context.getPackageName());
            broadcast_registered.putExtra("reg_id", refreshedToken);
            context.sendBroadcast(broadcast_registered);
        } catch (Exception e) {e.printStackTrace();}
    }
}
