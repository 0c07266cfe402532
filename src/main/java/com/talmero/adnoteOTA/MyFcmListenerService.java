/*
 * Handles incoming Firebase data messages and server-fetched backlog messages, and stores them
 * locally. onMessageReceived checks that the "msg" payload holds is_silent and headers, then
 * passes it to handleMessage. handleMessage either fetches the server backlog through
 * getAllOfflineMsgs or hands the message to receiveMsg. getAllOfflineMsgs posts to the server and
 * feeds each returned message into receiveMsg. receiveMsg either upserts contacts (msg_type 1) or
 * saves a chat row, deduplicated by server message id, and then refreshes screens or posts a
 * notification. The static fromRegId is the sender of the latest parsed message;
 * generateNotification reads it, so it must be set before a notification is built.
 */
package com.talmero.adnoteOTA;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.talmero.adnoteOTA.Tables.ChatHistory;
import com.talmero.adnoteOTA.Tables.GCMUsers;
import com.talmero.adnoteOTA.UI.DisplayUsers;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Logger;
import unnamed.MediaDownloader;
import unnamed.MessageBroadcaster;
import unnamed.PreferenceHelper;

public class MyFcmListenerService extends FirebaseMessagingService {

    /**
     * Static and overwritten by every parsed message, so it always names the most recent sender,
     * including across instances.
     */
    static String fromRegId;
    /**
     * Row id of the last chat row saved; it is written here but not read in this class.
     */
    long lastInsertId;
    SharedPreferences connectivityPrefs;
    SharedPreferences.Editor connectivityEditor;

    /**
     * Reads reg_id_from and msg_type from the JSON text; a malformed message or missing key ends
     * processing with a printed JSONException.
     */
    protected void handleMessage(Context context, String message, String serverMsgID, String servermsg_time, String sElapsedTime) {


        JSONObject data_jobj = new JSONObject();// store message in json object

        if (message != null) try {
            data_jobj = new JSONObject(message);
            fromRegId = data_jobj.getString("reg_id_from");
            int li_messageType = data_jobj.getInt("msg_type");
            Log.v("", "li_messageType : " + li_messageType);
            connectivityPrefs = context.getSharedPreferences("CONNECTIVITY_CHECK", Context.MODE_PRIVATE);
            connectivityEditor = connectivityPrefs.edit();
            if (li_messageType == 2) {
                String connectivity = connectivityPrefs.getString("CONNECTIVITY", "ON");



                // The stored count defaults to 1 and is incremented before the test, so with
                // nothing stored it becomes 2 and the message goes to receiveMsg; only a stored 0
                // makes it 1 and triggers a backlog fetch.
                int msgCount = connectivityPrefs.getInt("MSG_COUNT", 1);
                msgCount = msgCount + 1;
                connectivityEditor.putInt("MSG_COUNT", msgCount);
                connectivityEditor.commit();


                if (msgCount == 1) {
                    Log.v("", "offline msg : " + msgCount);
                    getAllOfflineMsgs("OFFLINE_MESSAGES", context);
                } else {
                    Log.v("", "normal msg : " + msgCount);
                    receiveMsg(data_jobj, fromRegId, context, serverMsgID, servermsg_time, sElapsedTime, "");
                }
            } else {
                receiveMsg(data_jobj, fromRegId, context, serverMsgID, servermsg_time, sElapsedTime, "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void generateNotification(Context context, String string) {
        //get notification manager to set notification
        long when = System.currentTimeMillis();
        // Every notification uses id 0, so a new one replaces the one already shown.
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        Intent notificationIntent;
        String title = context.getString(R.string.app_name);
        GCMUsers users = new GCMUsers(context);
        PreferenceHelper helper = new PreferenceHelper(context);
        // The sender is looked up by the static fromRegId, which was set while parsing the current
        // message.
        Cursor userCursor = users.getByRegId(fromRegId);
        Log.v("", "Message in fcm listener : " + string);
        if (userCursor.moveToFirst() && userCursor.getCount() > 0) {
            //there is a user with this regid so open chat activity when notification is clicked
            String fromRegId = helper.getRegId();
            String mobNum = userCursor.getString(userCursor.getColumnIndex(GCMUsers.COLUMN_MOBILE));
            String contactName = userCursor.getString(userCursor.getColumnIndex(GCMUsers.COLUMN_DISPLAY_NAME));
            notificationIntent = new Intent(context, ChatActivity.class);
            notificationIntent.putExtra(GCMUsers.COLUMN_MOBILE, mobNum);
            notificationIntent.putExtra(GCMUsers.COLUMN_DISPLAY_NAME, contactName);
            // From the chat screen's side, the sender is its "to" id and this device is its "from"
            // id.
            notificationIntent.putExtra(ChatActivity.EXTRA_FROM_REG_ID, fromRegId);
            notificationIntent.putExtra(ChatActivity.EXTRA_TO_REG_ID, MyFcmListenerService.fromRegId);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_UPDATE_CURRENT with request code 0 replaces the extras of any earlier pending
            // intent, so tapping opens the newest sender's chat.
            PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Notification notification = new Notification(R.drawable.ignite2, string, when);
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.defaults |= Notification.DEFAULT_SOUND;
                notification.defaults |= Notification.DEFAULT_VIBRATE;
                mNotificationManager.notify(0, notification);
            } else {
                Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ignite2);
                Notification notification = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ignite_notification)
                        .setLargeIcon(largeIcon)
                        .setContentTitle(title)
                        .setContentText(string)
                        .setColor(context.getResources().getColor(R.color.header_color))
                        .setContentIntent(intent)
                        .setWhen(when)
                        .setAutoCancel(true)
                        .setPriority(3)
                        .build();

                mNotificationManager.notify(0, notification);
            }
        } else {
            // An unknown sender gets a toast instead; the toast is posted to the main looper
            // because this method can run off the main thread.
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "From desktop" + "\nMessage: " + string, Toast.LENGTH_SHORT).show();
                }
            });
        }
        // The cursor is closed on both branches once the lookup is done.
        userCursor.close();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);


        String from = message.getFrom();
        Map<String, String> data = message.getData();

        Log.v("","message in fcm : from = "+from + " data : "+ data );

        // String.valueOf turns a missing key into the text "null", which then fails JSON parsing
        // and lands in the catch.
        String msg = String.valueOf(data.get("msg"));
        String serverMsgID = String.valueOf(data.get("msg_id"));
        String servermsg_time = String.valueOf(data.get("server_msg_time"));

        Log.v("","message in fcm : msg = "+msg );

        try {

                // These parses only check that is_silent and headers.header_message exist; if
                // either is missing, an exception skips handleMessage and the message is dropped.
                JSONObject messageJson = new JSONObject(msg);

                Log.v("","message in fcm : message array = "+ messageJson);

                String is_silent = messageJson.getString("is_silent");
                String headers = messageJson.getString("headers");
                Log.v("","message in fcm : is_silent = "+is_silent+ " headers = "+headers);
                JSONObject headerObject = new JSONObject(headers);
                String headermessage = headerObject.getString("header_message");
                Log.v("","message in fcm : header_message = "+headermessage);

        // Passes the raw "msg" text, not the parsed object, so handleMessage parses it again.
        handleMessage(getApplicationContext(), msg, serverMsgID, servermsg_time,"");

        } catch (Exception e) {

            e.printStackTrace();

        }


    }

    /**
     * Fetches messages held on the server above the highest known server message id and replays
     * them through receiveMsg. The call type decides the starting id: "MESSAGE_HISTORY_YES" asks
     * from 0 for the full history. "MESSAGE_HISTORY_NO" sends -1 with server_msg_condition 1 and
     * only records the server's max_msg_id. Any other type uses the local maximum.
     */
    public void getAllOfflineMsgs(String messageCallType, final Context context) {
        Log.v("", "In getAllOflineMsgs " + messageCallType);

        JSONObject messageObject = null;
        ChatHistory chatHistory = new ChatHistory(context);
        PreferenceHelper helper = new PreferenceHelper(context);
        SharedPreferences prefs = context.getSharedPreferences("MAX_MSG_ID", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        String mobNum;
        String call_type = "GCUM";
        int server_msg_condition = 0;
        String maxMsgId = null;

        mobNum = helper.getUserDetails().getString("mob_num");
        maxMsgId = chatHistory.getMaxServerMsgId();

        // Falls back to the last id stored from a MESSAGE_HISTORY_NO call, or "0" when none was
        // stored.
        if (maxMsgId == null)
            maxMsgId = prefs.getString("max_msg_id", "0");
        if (messageCallType.equals("MESSAGE_HISTORY_YES"))
            maxMsgId = "0";
        if (messageCallType.equals("MESSAGE_HISTORY_NO")) {
            server_msg_condition = 1;
            maxMsgId = "-1";
        }

        Log.v("", "max_msgId : " + maxMsgId);

        FormBody formBody = new FormBody.Builder()
                .add("app_id", String.valueOf(10001))
                .add("mob_num", mobNum)
                .add("max_msg_id", maxMsgId)
                .add("call_type", call_type)
                .add("server_msg_condition", String.valueOf(server_msg_condition))
                .build();

        //for long poll check if there is a message
        if (!messageCallType.equals("LONG_POLLING") || maxMsgId != null) {
            // OkHttp's execute() is synchronous, so this blocks the calling thread until the
            // response arrives or fails; any failure leaves messageObject null, and nothing is
            // processed.
            try {
                    OkHttpClient client = new OkHttpClient();
                    Request request = new Request.Builder()
                            .url("https://www.host.example/adnote/101/fbase/update_reg_id.php")
                            .post(formBody)
                            .build();
                    Response response = client.newCall(request).execute();
                    String responseString = response.body().string();
                    if (!TextUtils.isEmpty(responseString))
                        messageObject = new JSONObject(responseString);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // Messages are processed only when both success and conn_success are 1.
            if (messageObject != null && messageObject.has("success") &&
                    (messageObject.getInt("success") == 1) &&
                    messageObject.has("conn_success") &&
                    messageObject.getInt("conn_success") == 1) {
                //got active connection with the server
                if (server_msg_condition == 0) {
                    JSONArray messageDetails = messageObject.getJSONArray("messageDetails");

                    for (int i = 0; i < messageDetails.length(); i++) {
                        JSONObject jsonObject = messageDetails.getJSONObject(i);
                        Log.v("", "msg_details : " + jsonObject.toString());
                        String msg = jsonObject.getString("msg");
                        String serverMsgID = jsonObject.getString("msg_id");
                        String servermsg_time = jsonObject.getString("server_msg_time");
                        String orderStatus = jsonObject.getString("order_status");
                        Logger.log("", "Message: " + msg + " AND ID " + serverMsgID + " Message Time " + servermsg_time);
                        JSONObject data_jobj = new JSONObject();// store message in json object
                        // Each item's msg text is parsed on its own, so one bad item prints its
                        // error and the loop moves on to the next.
                        if (msg != null) try {
                            data_jobj = new JSONObject(msg);
                            fromRegId = data_jobj.getString("reg_id_from");
                            Logger.log("", "regIdFrom : " + fromRegId);
                            receiveMsg(data_jobj, fromRegId, context, serverMsgID, servermsg_time, orderStatus, messageCallType);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Log.v("", "Message after removing reg id: " + msg);

                        // Broadcasts the raw text for every item, whether or not its parse and
                        // save succeeded.
                        MessageBroadcaster.sendDisplayMessage(context, msg);
                    }
                } else {
                    // Stores an empty string when the server omits max_msg_id, and that string
                    // then becomes the next starting id.
                    editor.putString("max_msg_id", messageObject.has("max_msg_id") ? messageObject.getString("max_msg_id") : "");
                    editor.commit();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * calledFor is the call type passed to getAllOfflineMsgs, or "" for live messages, which means
     * live messages always take the save-and-notify path.
     */
    public void receiveMsg(JSONObject messageObject, String regIdFrom, Context context, String msgID, String message_time, String orderStatus, String calledFor) throws JSONException {
        // regIdFrom is reg id of user sending msg
        Log.v("", "receiveMsg calledFor : " + calledFor );
        boolean isSilent = messageObject.getBoolean("is_silent");//check if message object has is_silent
        String message = "";
        String[] files = {""};
        String message_type = messageObject.getInt("msg_type") + "";
        // Type 1 messages change the contacts table and create no chat row.
        if (message_type.equals("1")) {
            int cust_id = messageObject.getInt("cust_id");
            String operation = messageObject.getString("operation");

            GCMUsers contacts = new GCMUsers(context);
            if (operation.equals("I")) {
                ContentValues[] contentValues = RegisterActivity.toContentValues(messageObject.getJSONArray("app_cust_details"));
                // Upserts by cust_id: an existing row is updated and a new one is inserted, so
                // repeated deliveries don't duplicate contacts.
                for (int i=0; i< contentValues.length; i++){
                        int id = contentValues[i].getAsInteger("cust_id");
                    if (contacts.hasCustId(id)) {
                        String whereClause = GCMUsers.COLUMN_CUST_ID + " = " + id;
                        contacts.updateUser(contentValues[i], whereClause);
                    } else {
                        contacts.insertUser(contentValues[i]);
                    }
                }
            } else
                contacts.updateStatus(cust_id, "I");
        } else {
            JSONObject headerObject = messageObject.getJSONObject("headers");
            String header_message = headerObject.getString("header_message");
            // Silent messages carry media: the downloader supplies both the saved file paths and
            // the text. A download IOException is only printed, and whatever the downloader then
            // reports is still used.
            if (isSilent) {
                //download message
                MediaDownloader mediaDownloader = new MediaDownloader(context, messageObject);
                try {
                    mediaDownloader.download();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                files = mediaDownloader.getFiles();
                message = mediaDownloader.getMessage();
            } else {
                message = header_message;
            }
            // Without media, files stays {""}, so the stored file location is an empty string.
            String file_location = files[0];
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            Date date = new Date();
            String date_save = dateFormat.format(date);

            Calendar cal = Calendar.getInstance();
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);
            String minute_save = String.valueOf(cal.get(Calendar.MINUTE));

            // Only the minute is zero-padded, so 9:05 is stored as "9:05" and 14:07 as "14:07".
            if (minute >= 0 && minute <= 9) {
                minute_save = "0" + minute;
            }
            // hour in 24:00 format


            ContentValues values = new ContentValues();
            // "I" marks the row as incoming.
            values.put(ChatHistory.COLUMN_MSG_TYPE, "I");
            values.put(ChatHistory.COLUMN_REG_ID, regIdFrom);
            values.put(ChatHistory.COLUMN_MESSAGE, message);
            values.put(ChatHistory.COLUMN_FILE_LOCATION, file_location);
            values.put(ChatHistory.COLUMN_DATE, date_save);
            values.put(ChatHistory.COLUMN_TIME, hour + ":" + minute_save);
            values.put("server_msg_id", msgID);
            values.put("server_msg_time", message_time);
            values.put("order_status", orderStatus);

            ChatHistory chatHistory = new ChatHistory(context);
            boolean isMsgExist = chatHistory.hasServerMsgId(msgID);
            Log.v("", "isMsgExist : " + isMsgExist);
            // Deduplicates by server message id, so a message delivered both live and through a
            // backlog fetch is stored once.
            if (!isMsgExist) {
                //not fetched yet so insert into chat history table
                 if (calledFor.equals("MESSAGE_HISTORY_YES")) {
                     Log.v("", "MESSAGE_HISTORY " + calledFor);
                     //Only if message history is yes then we will set all msgs as read
                     lastInsertId = chatHistory.save(values);
                     // Full-history loads mark the sender's messages as read and raise no
                     // notification.
                     chatHistory.markAllRead(regIdFrom);
                } else {
                     Log.v("", "MESSAGE_HISTORY " + calledFor);
                     lastInsertId = chatHistory.save(values);
                    String ringMe = new PreferenceHelper(context).getRingMe();
                    // A missing ring-me setting counts as "N", which stores the message silently.
                    ringMe = ringMe  != null ? ringMe :"N";
                    if (ringMe .equals("Y")) {
                        //turn on notification
                        if (DisplayUsers.resumed) {
                            Log.v("", "DisplayUsers.activityRunning");
                            context.sendBroadcast(new Intent("please.refresh.users.list"));
                        }
                        if (ChatActivity.activityRunning) {
                            Log.v("", "ChatActivity.activityRunning");
                            context.sendBroadcast(new Intent("com.talmero.refresh_list"));
                        } else {
                            // A set messageHandled flag consumes one notification: it is cleared
                            // and no notification is shown for this message.
                            if (AdnoteLanding.messageHandled)
                            {
                                Log.v("", "AdnoteLanding.fromFCM");
                                AdnoteLanding.messageHandled = false;
                            }else {
                                Log.v("", "generateNotification");
                                generateNotification(context, getNotificationText(context, message, regIdFrom));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces the message text with a count once more than one message is unread, for example 3
     * unread gives "3 New Messages"; with 0 or 1 unread, the text itself is shown.
     */
    private String getNotificationText(Context context, String def, String fromRegId) {
        String msg = def;
        ChatHistory chatHistory = new ChatHistory(context);
        int unReadCount = chatHistory.getUnreadCount(fromRegId);
        if (unReadCount > 1) {
            msg = unReadCount + " New Messages";
        }
        return msg;
    }
}
