/*
 * A started service that returns START_STICKY so the system restarts it after it is killed. When
 * its task is removed or it is destroyed, it launches DummyActivity in a new task with a "service"
 * extra of "0". onStartCommand forwards a chain of launches: it reads a decimal counter from the
 * "DummyActivity" extra, adds one, and starts DummyActivity again with the new value only while
 * that value stays below 5. On task removal it also posts a notification, through
 * showNotification, that opens AdnoteLanding. Binding is not supported.
 */
package com.talmero.adnoteOTA;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

public class StickyService extends Service
{


    @Override
    public IBinder onBind(Intent arg0)
    {
     return null;
    }




    /**
     * Builds one of two notifications depending on API level; the Lollipop-and-later one
     * auto-cancels, plays the default sound and vibration, and opens AdnoteLanding through a
     * PendingIntent with request code 0. Posting again with the same id (0 before Lollipop, 11
     * after) replaces the earlier notification instead of adding another. Any failure, such as a
     * missing resource, is printed and nothing is shown.
     */
    public void showNotification(Context context, String message) {
        try {
            String title = context.getString(R.string.app_name);
            Intent notificationIntent = new Intent(context, AdnoteLanding.class);
            PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                long when = System.currentTimeMillis();
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The legacy constructor sets only the icon, ticker text and time; this path also
                // sets auto-cancel, sound and vibration, but no title or content intent.
                Notification notification = new Notification(R.drawable.ignite2, message, when);
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.defaults |= Notification.DEFAULT_SOUND;
                notification.defaults |= Notification.DEFAULT_VIBRATE;
                notificationManager.notify(0, notification);
            } else {
                Notification.Builder builder = new Notification.Builder(context);
                builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ignite2))
                        .setSmallIcon(R.drawable.ignite_notification)
                        .setColor(context.getResources().getColor(R.color.header_color))
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setStyle(new Notification.BigTextStyle().bigText(message))
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                builder.setContentIntent(intent);
                // The action reuses the content intent, so tapping the action or the notification
                // body both open AdnoteLanding.
                builder.addAction(0, "open app", intent);
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(11, builder.build());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {

        try
        {
            Log.e("StickyService","jordan onStartCommand : "+"StickyService");
            // When the system restarts a sticky service it may pass a null intent; the exception
            // that follows is caught below, as is a counter that is not a number.
            if(intent.hasExtra("DummyActivity"))
            {
                String counterExtra=intent.getStringExtra("DummyActivity");

                // Example: extra "3" becomes 4, and DummyActivity starts with service "4"; extra
                // "4" becomes 5, and the chain stops. FLAG_ACTIVITY_NEW_TASK is needed to start an
                // activity from a service context.
                int counter =Integer.parseInt(counterExtra);

                counter++;
                Log.e("StickyService","jordan z : "+counter);

                if(counter<5)
                {
                    String service = String.valueOf(counter);
                    Intent dummyIntent = new Intent(this,DummyActivity.class);
                    dummyIntent.putExtra("service",service);
                    dummyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(dummyIntent);
                }

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


        // Returned even when the intent was null or unreadable, so the service still asks to be
        // restarted.
        return START_STICKY;
    }





    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);

        try
        {
            // Because the notification is posted first, it still appears if launching
            // DummyActivity throws.
            showNotification(getApplicationContext(),"Looks like you just killed Ignite Messenger. This may cause problems in receiving notifications. Please open the app once to continue receiving messages.");

            Log.e("StickyService","jordan onTaskRemoved : "+"StickyService");
            Intent dummyIntent = new Intent(StickyService.this,DummyActivity.class);
            dummyIntent.putExtra("service","0");
            dummyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(dummyIntent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }






    @Override
    public void onDestroy()
    {
        // Launches DummyActivity with service "0" the same way onTaskRemoved does, but without
        // posting a notification.
        super.onDestroy();
        try
        {
            Log.e("StickyService","jordan onDestroy : "+"StickyService");
            Intent dummyIntent = new Intent(this,DummyActivity.class);
            dummyIntent.putExtra("service","0");
            dummyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(dummyIntent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }


}
