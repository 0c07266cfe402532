/*
 * Redirects each received broadcast to GCMIntentServiceNew by setting an explicit component on the
 * same intent, and starts that service through startWakefulService so a wake lock is held while it
 * starts.
 */
package com.talmero.adnoteOTA;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName comp = new ComponentName(context.getPackageName(), GCMIntentServiceNew.class.getName());
        Intent i = intent.setComponent(comp);
        startWakefulService(context, i);
    }
}
