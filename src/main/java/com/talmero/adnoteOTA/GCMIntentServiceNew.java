/*
 * Runs each push intent on the IntentService worker thread. The extras' msg, msg_id and
 * server_msg_time go to MyFcmListenerService.handleMessage, with "" as the last argument.
 */
package com.talmero.adnoteOTA;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

/**
 * Handles a push message that GcmBroadcastReceiver hands on, then releases its wake lock.
 */
public class GCMIntentServiceNew extends IntentService {

    public GCMIntentServiceNew() {
        super("GCMIntentServiceNew");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // String.valueOf turns a missing id or time into the text "null", not a null
            // reference.
            new MyFcmListenerService().handleMessage(this, extras.getString("msg"), String.valueOf(extras.get("msg_id")),
                    String.valueOf(extras.get("server_msg_time")), "");
        }
        // Sits outside the null check, so the wake lock is released even when there are no extras.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
