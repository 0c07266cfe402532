/*
 * Runs a polling pass each time the service is started, and then schedules its own next start
 * through AlarmManager. It first pulls offline messages through
 * MyFcmListenerService.getAllOfflineMsgs. It then reads a message count and a last-message time
 * from the "MESSAGE_COUNT" preferences and appends a status line to a log file. Between 8:00 and
 * 17:00 on a weekday it syncs chat history and sets an alarm for 30 minutes later. Outside that
 * window it sets an alarm for 8:30 the next morning and resets the count.
 */
package com.talmero.adnoteOTA;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.talmero.adnoteOTA.Tables.ChatHistory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;

public class LongPollingService extends Service {

    /**
     * All five fields are reassigned at the start of every onStartCommand, so nothing carries over
     * between passes.
     */
    MyFcmListenerService fcmListener;
    Context context;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    ChatHistory chatHistory;
    String logTag = "LongPollingService";

    public LongPollingService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only ever started, so any attempt to bind to it gets this exception.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {

            context = getApplicationContext();
            fcmListener = new MyFcmListenerService();
            chatHistory = new ChatHistory(context);

            Calendar cal = Calendar.getInstance();
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int min = cal.get(Calendar.MINUTE);
            int day = cal.get(Calendar.DAY_OF_WEEK);
            // Both day and weekDay hold DAY_OF_WEEK, where Sunday is 1, so Monday to Friday are 2
            // to 6.
            int weekDay = cal.get(Calendar.DAY_OF_WEEK); // if it is monday week_day = 2

            // Runs synchronously inside this call, before the counters below are read.
            fcmListener.getAllOfflineMsgs("OFFLINE_MESSAGES",context);


            prefs = context.getSharedPreferences("MESSAGE_COUNT",MODE_PRIVATE);
            prefsEditor = prefs.edit();

            int onMsg = prefs.getInt("ON_MSGCOUNT",0); // onMsg is 0 if there is no msg

            // check if last msg is more than 30 min old
            long toMillisec = cal.getTimeInMillis();
            // When MSG_TIME was never stored, the default is now minus 31 minutes (16 + 15), so
            // diff below is true on a first run.
            long tm = prefs.getLong("MSG_TIME",(toMillisec - (16 * 60 * 1000) - (15 * 60 * 1000)));
            Log.v(logTag,"current_tm : "+toMillisec/60000);
            Log.v(logTag,"tm : "+tm/60000);
            // For example, with a last message at 10:00 and now 10:31, the gap is 31 minutes,
            // which is over 30, so diff is true.
            boolean diff = ((toMillisec - tm) > (30 * 60 * 1000));
            Log.v(logTag,"diff : "+diff);
            /*write it to a file*/

            try {
                // Appends one line per pass to a file on external storage; any failure is only
                // printed, and the scheduling below still runs.
                String baseDir = Environment.getExternalStorageDirectory().toString() + "/Ignite Messenger/";
                File logFile = new File(baseDir + "/longpoll.txt");

                if (!logFile.exists()) {
                    logFile.createNewFile();
                }
                //BufferedWriter for performance, true to set append to file flag
                BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true), 1024);
                String line = "day :- " + day + ", time :-" + hour + ":" + min + "msg_count :-" + onMsg + "\n";
                buf.write(line);
                buf.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // current time tm
            long curr_tm = (System.currentTimeMillis())/(1000);
            // from time tm
            Calendar windowStart = Calendar.getInstance();
            // The window is today from 8:00:00 to 17:00:00 in local time, and both ends are
            // inclusive in the test below.
            windowStart.set(Calendar.HOUR_OF_DAY, 8);
            windowStart.set(Calendar.MINUTE, 00);
            windowStart.set(Calendar.SECOND, 00);
            long from_tm = (windowStart.getTimeInMillis())/(1000);
            // till  tm
            Calendar windowEnd = Calendar.getInstance();
            windowEnd.set(Calendar.HOUR_OF_DAY, 17);
            windowEnd.set(Calendar.MINUTE, 00);
            windowEnd.set(Calendar.SECOND, 00);
            long till_tm = (windowEnd.getTimeInMillis())/(1000);


            Log.v(logTag,"now : "+curr_tm/60);
            Log.v(logTag,"start : "+from_tm/60);
            Log.v(logTag,"end : "+till_tm/60);
                Log.v(logTag,"onMsg : "+onMsg);



            // When either condition fails, this call sets no new alarm and leaves the count
            // unchanged.
            if (diff && onMsg < 6) { //check if fewer than 6 msgs were counted


                Intent intentAlarm = new Intent(context, LongPollingService.class);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
                // Using the same request code and intent lets the cancel calls below match an
                // alarm set by an earlier pass, so only one stays pending.
                PendingIntent pendingIntent = PendingIntent.getService(context, 1, intentAlarm, 0);

                // check the time
                if ((from_tm <= curr_tm && curr_tm <= till_tm)&&(weekDay >= 2 && weekDay <= 6)) { //check if it is between 8AM and 5PM on a weekday



                    chatHistory.startSync(context);
                    // set an alarm for 30 minutes from now

                    alarmManager.cancel(pendingIntent);

                    Log.v(logTag,"In if :");

                    // For example, a pass at 10:00 schedules the next start for 10:30.
                    alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + (30 * 60 * 1000), pendingIntent);

                } else { // (should start at 8 am)
                    // 2 is monday & 6 is friday in java since sunday is 1
                    Calendar nextMorning = Calendar.getInstance();
                    nextMorning.set(Calendar.HOUR_OF_DAY, 8);
                    nextMorning.set(Calendar.MINUTE, 00);
                    nextMorning.set(Calendar.SECOND, 00);
                    // before 8 am the window still lies ahead today
                    if (curr_tm >= from_tm)
                        nextMorning.add(Calendar.DATE, 1);

                    alarmManager.cancel(pendingIntent);

                    Log.v(logTag,"In else :"+nextMorning);
                    alarmManager.set(AlarmManager.RTC_WAKEUP, nextMorning.getTimeInMillis() + (30 * 60 * 1000), pendingIntent);

                        // The count is reset only outside the window, so the next day starts from
                        // 0.
                        prefsEditor.putInt("ON_MSGCOUNT", 0);
                }

            }
            // This commits only the reset above, if it happened, and runs whichever branch was
            // taken.
            prefsEditor.commit();

        }catch (Exception e){e.printStackTrace();}
        // START_STICKY lets the system recreate the service after it is killed.
        return START_STICKY;
    }


}
