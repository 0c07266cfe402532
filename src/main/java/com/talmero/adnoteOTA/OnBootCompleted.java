/*
 * Starts StickyService whenever this receiver gets a broadcast; the intent's action isn't checked,
 * and any failure to start is only printed.
 */
package com.talmero.adnoteOTA;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class OnBootCompleted extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Log.e("OnBootCompleted","sam onReceive : "+"OnBootCompleted");
            Intent startserv = new Intent(context, StickyService.class);
            context.startService(startserv);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
