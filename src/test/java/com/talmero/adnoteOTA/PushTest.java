/*
 * Tests push handling end to end: each test asks the backend to queue a message or contact change
 * for the current user, turns the backend's answer into push data, delivers it through
 * MyFcmListenerService, the legacy GCM receiver or the landing activity, then checks the chat
 * table, contact table, notifications and broadcasts. The backend is started once per class, and
 * before each test a fresh mobile number is stored and desk-7 is inserted as the only active
 * contact. Whether a notification appears depends on the ring-me preference and on whether a chat
 * screen is open.
 */
package com.talmero.adnoteOTA;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.talmero.adnoteOTA.Tables.ChatHistory;
import com.talmero.adnoteOTA.Tables.GCMUsers;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import host.Backend;
import unnamed.AppConstants;
import unnamed.PreferenceHelper;
import unnamed.RegistrationHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTest {

    /**
     * The current test's mobile number, placed at the front of every request that send makes.
     */
    String mobile;

    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    @Before
    public void registeredUser() throws Exception {
        mobile = newMobile();
        new PreferenceHelper(context).setMobileNumber(mobile);
        // The JSON contact list is converted with RegisterActivity.toContentValues before
        // insertion.
        new GCMUsers(context).insertUsers(RegisterActivity.toContentValues(new JSONArray(
                "[{\"cust_id\":7,\"disp_name\":\"Ignite Desk\",\"reg_id\":\"desk-7\",\"od_id\":1,\"exp_date\":\"31/12/2027\"}]")));
    }

    /** Sends through the backend stand-in; gives the push data the push host delivers. */
    Map<String, String> send(String... form) throws Exception {
        // Two extra slots hold the mob_num pair ahead of the caller's pairs, so send("text", "x")
        // posts mob_num, the number, text, x.
        String[] all = new String[form.length + 2];
        all[0] = "mob_num";
        all[1] = mobile;
        System.arraycopy(form, 0, all, 2, form.length);
        // A form whose first key is cust_id is a contact change for /admin/contact; any other form
        // is a chat message for /admin/message.
        JSONObject answer = new JSONObject(Backend.admin(form[0].equals("cust_id") ? "/admin/contact" : "/admin/message", all));
        Map<String, String> data = new HashMap<>();
        // Each JSON value is read as a string, because push data is a string-to-string map.
        for (Iterator<String> keys = answer.keys(); keys.hasNext(); ) {
            String key = keys.next();
            data.put(key, answer.getString(key));
        }
        return data;
    }

    void deliver(Map<String, String> data) {
        // A new service instance is created for every delivery.
        Robolectric.buildService(MyFcmListenerService.class).create().get().onMessageReceived(new RemoteMessage("push", data));
    }

    List<Notification> notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    List<String> incoming() {
        Cursor cursor = new ChatHistory(context).getMessagesForRegId("desk-7");
        List<String> texts = new ArrayList<>();
        while (cursor.moveToNext()) {
            texts.add(cursor.getString(cursor.getColumnIndex("incoming")));
        }
        return texts;
    }

    @Test
    public void textMessageIsStoredNotifiedAndOpensTheChat() throws Exception {
        new PreferenceHelper(context).setRingMe("Y");
        Map<String, String> data = send("reg_id_from", "desk-7", "text", "Buy INFY above 1500");
        deliver(data);
        // Delivering the same push twice must store one row, since its server message id is
        // already present.
        deliver(data);
        assertEquals(List.of("Buy INFY above 1500"), incoming());
        Notification notification = notifications().get(0);
        assertEquals("Buy INFY above 1500", shadowOf(notification).getContentText().toString());

        deliver(send("reg_id_from", "desk-7", "text", "Book profit"));
        // A second unread message from the same contact replaces the message text with a count.
        assertEquals("2 New Messages", shadowOf(notifications().get(0)).getContentText().toString());

        // The notification's saved intent carries the sender's reg id, and building ChatActivity
        // from it shows both messages.
        Intent open = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals("desk-7", open.getStringExtra(ChatActivity.EXTRA_TO_REG_ID));
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, open).setup();
        assertEquals("Book profit", chat.get().messages.get(1).getIncoming());
        // Pausing leaves the chat screen, so the next pushes are handled as if no chat were
        // showing.
        chat.pause();

        // A contact insert adds res-8 first; its message must then retarget the notification at
        // res-8.
        deliver(send("cust_id", "8", "operation", "I", "disp_name", "Research", "reg_id", "res-8"));
        deliver(send("reg_id_from", "res-8", "text", "Sell TCS"));
        open = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals("res-8", open.getStringExtra(ChatActivity.EXTRA_TO_REG_ID));
    }

    @Test
    public void tappedPushOpensTheAppAndStoresWithoutNotifying() throws Exception {
        new PreferenceHelper(context).setRingMe("Y");
        Intent launch = new Intent(context, AdnoteLanding.class);
        // The push data go in as launch extras, the shape a tapped push gives the landing
        // activity.
        for (Map.Entry<String, String> e : send("reg_id_from", "desk-7", "text", "Tapped tip").entrySet()) {
            launch.putExtra(e.getKey(), e.getValue());
        }
        Robolectric.buildActivity(AdnoteLanding.class, launch).setup();
        assertEquals(List.of("Tapped tip"), incoming());
        // Arriving this way stores the message but raises no notification, even with ring-me set.
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void openScreensAreRefreshedAndRingMeUnsetStaysQuiet() throws Exception {
        // Ring-me is unset here, so the message is stored silently.
        deliver(send("reg_id_from", "desk-7", "text", "Quiet"));
        assertEquals(List.of("Quiet"), incoming());
        assertTrue(notifications().isEmpty());

        new PreferenceHelper(context).setRingMe("Y");
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent().putExtra(ChatActivity.EXTRA_TO_REG_ID, "desk-7")).setup();
        // With ChatActivity open on desk-7 the push raises no notification, and once the main
        // looper runs the refresh the message is the chat's second entry.
        deliver(send("reg_id_from", "desk-7", "text", "While reading"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notifications().isEmpty());
        assertEquals("While reading", chat.get().messages.get(1).getIncoming());
        chat.pause();
    }

    @Test
    public void silentMessageStoresItsTextAndAttachment() throws Exception {
        String name = "note-" + mobile + ".pdf";
        deliver(send("reg_id_from", "desk-7", "text", "Research note", "silent", "1", "file_name", name, "file_text", "%PDF note"));
        Cursor cursor = new ChatHistory(context).getMessagesForRegId("desk-7");
        assertTrue(cursor.moveToFirst());
        assertEquals("Research note", cursor.getString(cursor.getColumnIndex("incoming")));
        File file = new File(cursor.getString(cursor.getColumnIndex(ChatHistory.COLUMN_FILE_LOCATION)));
        // The file is written under SD_CARD_PATH with the pushed name; its length of 9 is the byte
        // count of the text %PDF note.
        assertEquals(new File(AppConstants.SD_CARD_PATH, name), file);
        assertEquals(9, file.length());
    }

    @Test
    public void contactMessagesInsertAndDeactivate() throws Exception {
        deliver(send("cust_id", "8", "operation", "I", "disp_name", "Research", "reg_id", "res-8"));
        GCMUsers users = new GCMUsers(context);
        // Two active contacts: desk-7 from setup and res-8 just inserted.
        assertEquals(2, users.countActiveUsers());
        // Operation D for cust_id 7 deactivates desk-7, leaving Research as the one active
        // contact.
        deliver(send("cust_id", "7", "operation", "D"));
        Cursor active = users.getActiveUsers(GCMUsers.COLUMN_DISPLAY_NAME, "ASC");
        assertEquals(1, active.getCount());
        active.moveToFirst();
        assertEquals("Research", active.getString(active.getColumnIndex(GCMUsers.COLUMN_DISPLAY_NAME)));
    }

    @Test
    public void messageAfterReconnectFetchesWhatWasMissed() throws Exception {
        // This message is only queued on the backend and never delivered as a push.
        send("reg_id_from", "desk-7", "text", "Missed while offline");
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // The connectivity receiver records OFF when no network is active.
        new ConnectivityChange_Receiver().onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("OFF", context.getSharedPreferences("CONNECTIVITY_CHECK", 0).getString("CONNECTIVITY", ""));
        shadowOf(cm).setActiveNetworkInfo(online);
        // The first push after reconnecting also fetches the missed message, stored ahead of the
        // new one.
        deliver(send("reg_id_from", "desk-7", "text", "Back online"));
        assertEquals(List.of("Missed while offline", "Back online"), incoming());
    }

    @Test
    public void offlineFetchWithoutAServiceContextNotifies() throws Exception {
        new PreferenceHelper(context).setRingMe("Y");
        send("reg_id_from", "desk-7", "text", "Fetched by polling");
        // Called directly with the test context rather than from a running service, the fetch
        // still stores, notifies and broadcasts DISPLAY_MESSAGE.
        new MyFcmListenerService().getAllOfflineMsgs("OFFLINE_MESSAGES", context);
        assertEquals(List.of("Fetched by polling"), incoming());
        assertEquals("Fetched by polling", shadowOf(notifications().get(0)).getContentText().toString());
        assertTrue(shadowOf(context).getBroadcastIntents().stream()
                .anyMatch(i -> "com.talmero.adnoteOTA.DISPLAY_MESSAGE".equals(i.getAction())));
    }

    @Test
    public void tokenRefreshStoresAndAnnouncesTheToken() {
        // Running the service stores a new token where PreferenceHelper.getRegId reads it.
        Robolectric.buildService(MyInstanceIDListenerService.class).create().startCommand(0, 1);
        String token = new PreferenceHelper(context).getRegId();
        assertTrue(token.startsWith("fcm-"));
        // The announcement is the first broadcast sent, carrying the token under reg_id.
        Intent announced = shadowOf(context).getBroadcastIntents().get(0);
        assertEquals("registered.with.gcm", announced.getAction());
        assertEquals(token, announced.getStringExtra("reg_id"));
    }

    @Test
    public void legacyPushIsHandedToTheIntentService() throws Exception {
        Map<String, String> data = send("reg_id_from", "desk-7", "text", "Via GCM");
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (Map.Entry<String, String> e : data.entrySet()) {
            push.putExtra(e.getKey(), e.getValue());
        }
        // The receiver starts GCMIntentServiceNew; the test then builds that service and runs it
        // with the started intent.
        new GcmBroadcastReceiver().onReceive(context, push);
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(GCMIntentServiceNew.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(GCMIntentServiceNew.class, started).create().get().onHandleIntent(started);
        assertEquals(List.of("Via GCM"), incoming());
        assertTrue(List.of(context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS)
                .requestedPermissions).contains("com.google.android.c2dm.permission.RECEIVE"));
    }

    @Test
    public void mainActivityRegistersWithThePushService() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // Offline, creating MainActivity shows the Internet Connection Error dialog.
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildActivity(MainActivity.class).create();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Internet Connection Error", shadowOf(alert).getTitle().toString());

        shadowOf(cm).setActiveNetworkInfo(online);
        // Online, it starts the token service, returns RESULT_OK and finishes; running that
        // service yields a token starting with fcm-.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        Intent tokenService = shadowOf(main).getNextStartedService();
        assertEquals(MyInstanceIDListenerService.class.getName(), tokenService.getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        assertTrue(main.isFinishing());
        Robolectric.buildService(MyInstanceIDListenerService.class, tokenService).create().startCommand(0, 1);
        assertTrue(RegistrationHelper.getRegId(main).startsWith("fcm-"));

        // A DISPLAY_MESSAGE broadcast is answered with please.refresh.users.list once the main
        // looper has run the receiver.
        context.sendBroadcast(new Intent("com.talmero.adnoteOTA.DISPLAY_MESSAGE").putExtra("message", "m"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(context).getBroadcastIntents().stream()
                .anyMatch(i -> "please.refresh.users.list".equals(i.getAction())));
    }
}
