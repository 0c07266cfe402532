/*
 * Drives ChatActivity against a real ChatHistory table: rows for contact desk-7 are saved through
 * addMessage, the activity is opened for that contact, and the adapter's row views are inspected.
 * The tests cover date headers, times and the unread banner, marking messages read, search
 * filtering, refresh broadcasts, rating a message through the backend, and downloading an
 * attachment before opening it.
 */
package com.talmero.adnoteOTA;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.talmero.adnoteOTA.Tables.ChatHistory;
import com.talmero.adnoteOTA.Tables.GCMUsers;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import host.Backend;
import unnamed.AppConstants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatActivityTest extends AppTest {

    /**
     * Saves one incoming (type I) desk-7 message and returns the row id from ChatHistory.save; a
     * null read flag marks it unread, and the server time sets the time and date shown.
     */
    long addMessage(String text, String serverTime, String read, String file, long serverId) {
        ContentValues values = new ContentValues();
        values.put(ChatHistory.COLUMN_REG_ID, "desk-7");
        values.put(ChatHistory.COLUMN_MSG_TYPE, "I");
        values.put(ChatHistory.COLUMN_MESSAGE, text);
        values.put(ChatHistory.COLUMN_IS_READ, read);
        values.put(ChatHistory.COLUMN_FILE_LOCATION, file);
        values.put(ChatHistory.COLUMN_DATE, "16/12/2026");
        values.put("server_msg_id", serverId);
        values.put("server_msg_time", serverTime);
        return new ChatHistory(context).save(values);
    }

    ChatActivity open() {
        Intent intent = new Intent(context, ChatActivity.class)
                .putExtra(GCMUsers.COLUMN_DISPLAY_NAME, "Ignite Desk")
                .putExtra(ChatActivity.EXTRA_TO_REG_ID, "desk-7");
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    static View row(ChatActivity chat, int position) {
        // A null convertView makes the adapter inflate a fresh row for the position.
        return chat.adapter.getView(position, null, chat.listView);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsDatesTimesUnreadBannerAndMarksRead() {
        addMessage("Buy INFY", "2026-12-14 09:15:00", "Y", "", 1);
        addMessage("Book profit", "2026-12-15 10:30:00", "Y", "", 2);
        long sell = addMessage("Sell TCS", "2026-12-15 11:45:00", null, "", 3);
        ChatActivity chat = open();
        assertTrue(ChatActivity.activityRunning);
        assertEquals("Ignite Desk", ((TextView) chat.findViewById(R.id.tv_screenTitle)).getText().toString());
        assertEquals(3, chat.adapter.getCount());

        // A server time of 09:15:00 is shown as 09:15, and the first row carries a date header.
        View first = row(chat, 0);
        assertEquals("Buy INFY", text(first, R.id.tv_incomingMsg));
        assertEquals("09:15", text(first, R.id.tv_icTime));
        assertEquals("MON, 14 DEC'26", text(first, R.id.tv_date));
        assertEquals(View.VISIBLE, first.findViewById(R.id.ll_date).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.ll_unreadMsgs).getVisibility());
        assertEquals(View.VISIBLE, row(chat, 1).findViewById(R.id.ll_date).getVisibility());
        View third = row(chat, 2);
        // The third message falls on the same day as the second, so its date header is hidden,
        // while the unread banner above it counts the one message that was unread when the chat
        // opened.
        assertEquals(View.GONE, third.findViewById(R.id.ll_date).getVisibility());
        assertEquals(View.VISIBLE, third.findViewById(R.id.ll_unreadMsgs).getVisibility());
        assertEquals("1 UNREAD MESSAGE", text(third, R.id.tv_unreadTxt));
        // Opening the chat has marked the desk-7 messages read.
        assertEquals(0, new ChatHistory(context).getUnreadCount("desk-7"));
        // A later row for another contact must not be picked up by the desk-7 lookup below, which
        // still names the row that was unread at opening.
        ContentValues other = new ContentValues();
        other.put(ChatHistory.COLUMN_REG_ID, "res-8");
        new ChatHistory(context).save(other);
        assertEquals(sell, new ChatHistory(context).getFirstUnreadId("desk-7"));

        ((TextView) chat.findViewById(R.id.et_headersearch)).setText("profit");
        assertEquals(1, chat.adapter.getCount());
        assertEquals("Book profit", text(row(chat, 0), R.id.tv_incomingMsg));

        // The new row shows up once the search is cleared and the refresh broadcast is handled;
        // idling the main looper is what runs the activity's receiver.
        addMessage("New call", "2026-12-16 12:00:00", null, "", 4);
        ((TextView) chat.findViewById(R.id.et_headersearch)).setText("");
        context.sendBroadcast(new Intent("com.talmero.refresh_list"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, chat.adapter.getCount());
    }

    @Test
    public void ratingReachesTheBackend() throws Exception {
        // The user id stored under RegisterActivity's preferences becomes the rating's user_id on
        // the backend.
        Backend.start();
        context.getSharedPreferences("RegisterActivity", 0).edit().putString("user_id", "4242").commit();
        addMessage("Not me", "2026-12-15 09:30:00", "Y", "", 76);
        addMessage("Rate me", "2026-12-15 10:30:00", "Y", "", 77);
        ChatActivity chat = open();
        // Row 0's view is handed back as convertView for position 1, so the recycled row must show
        // and rate the second message, server id 77, not 76.
        View recycled = chat.adapter.getView(1, row(chat, 0), chat.listView);
        assertEquals("Rate me", text(recycled, R.id.tv_incomingMsg));
        recycled.findViewById(R.id.iv_like).performClick();
        AlertDialog sheet = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 5, the sixth sheet entry, is posted as msg_rating 6, one more than the
        // position.
        shadowOf(sheet.getListView()).performItemClick(5);
        // The test waits for the confirmation toast before reading backend state, since the post
        // completes later.
        waitUntil(() -> "Thanks for rating!".equals(ShadowToast.getTextOfLatestToast()));
        String state = Backend.admin("/admin/state");
        assertTrue(state, state.contains("{\"server_msg_id\":\"77\",\"user_id\":\"4242\",\"msg_rating\":\"6\"}"));

        // With the network gone, a double-click broadcast for row 0 opens a dialog distinct from
        // the rating sheet, and its first item reports no connection.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent("list.image.was.clicked").putExtra("clicked_position", 0)
                .putExtra("file_location", "").putExtra("double clicked", true));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(second == sheet);
        shadowOf(second.getListView()).performItemClick(0);
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapOnAFileNotStoredYetStoresItThenOpensIt() throws Exception {
        Backend.start();
        String name = "chart-" + newMobile() + ".png";
        Backend.admin("/admin/message", "mob_num", newMobile(), "reg_id_from", "desk-7", "text", "Chart",
                "silent", "1", "file_name", name, "file_text", "chart bytes");
        // The stored location starts as a remote URL; the wait below treats a path containing
        // SD_CARD_PATH as the stored copy.
        long id = addMessage("Chart", "2026-12-15 10:30:00", "Y", "http://www.host.example/adnote/101/fbase/files/" + name, 5);
        ChatActivity chat = open();
        row(chat, 0).findViewById(R.id.iv_image).performClick();
        // The first tap downloads the file, and the message's path switches to the local copy when
        // done.
        waitUntil(() -> chat.messages.get(0).getFilePath().contains(AppConstants.SD_CARD_PATH));
        String stored = chat.messages.get(0).getFilePath();
        assertEquals("chart bytes", new String(Files.readAllBytes(new File(stored).toPath())));
        Cursor cursor = new ChatHistory(context).getMessagesForRegId("desk-7");
        cursor.moveToFirst();
        // The same row, not a new one, now holds the local path.
        assertEquals(id, cursor.getLong(cursor.getColumnIndex("_id")));
        assertEquals(stored, cursor.getString(cursor.getColumnIndex(ChatHistory.COLUMN_FILE_LOCATION)));

        // With the file on disk, a second tap opens it with a view intent of type image/png.
        row(chat, 0).findViewById(R.id.iv_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());
        assertTrue(view.getDataString().endsWith(name));
    }
}
