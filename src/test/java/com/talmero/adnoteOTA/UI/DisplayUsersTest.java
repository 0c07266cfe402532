/*
 * Robolectric tests of the contacts screen. An unregistered start must send the user to
 * registration and close when that is cancelled. A registered start, seeded with contacts and
 * messages through the app's own table helpers, must list the contacts with unread counts, filter
 * them by name, open a chat with the tapped contact and the device's own token, reload on a
 * broadcast, and clear the static resumed flag on pause. The last test pins down how the custom
 * list view separates single from double taps.
 */
package com.talmero.adnoteOTA.UI;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.talmero.adnoteOTA.AppTest;
import com.talmero.adnoteOTA.ChatActivity;
import com.talmero.adnoteOTA.LongPollingService;
import com.talmero.adnoteOTA.R;
import com.talmero.adnoteOTA.RegisterActivity;
import com.talmero.adnoteOTA.Services.TalmeroListView;
import com.talmero.adnoteOTA.Tables.ChatHistory;
import com.talmero.adnoteOTA.Tables.GCMUsers;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.PreferenceHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DisplayUsersTest extends AppTest {

    /**
     * Builds a one-row JSON array in the registration reply's shape, with a fixed od_id and
     * expiry, and stores it through RegisterActivity.toContentValues. name and regId go into the
     * JSON unescaped, so callers pass plain text without quotes or backslashes.
     */
    void addContact(int custId, String name, String regId) throws Exception {
        new GCMUsers(context).insertUsers(RegisterActivity.toContentValues(new JSONArray("[{\"cust_id\":" + custId
                + ",\"disp_name\":\"" + name + "\",\"reg_id\":\"" + regId + "\",\"od_id\":1,\"exp_date\":\"31/12/2027\"}]")));
    }

    /**
     * Saves one history row of type "I" for regId; the test below expects two such rows to show as
     * an unread count of "2".
     */
    void addMessage(String regId, String text) {
        ContentValues values = new ContentValues();
        values.put(ChatHistory.COLUMN_REG_ID, regId);
        values.put(ChatHistory.COLUMN_MSG_TYPE, "I");
        values.put(ChatHistory.COLUMN_MESSAGE, text);
        new ChatHistory(context).save(values);
    }

    /**
     * Passes a null convertView and null parent, so each call inflates a fresh row rather than
     * rebinding an old one.
     */
    static String text(ListAdapter adapter, int position, int viewId) {
        View row = adapter.getView(position, null, null);
        return ((TextView) row.findViewById(viewId)).getText().toString();
    }

    @Test
    public void unregisteredOpensRegistrationAndCancelCloses() {
        DisplayUsers screen = Robolectric.buildActivity(DisplayUsers.class).setup().get();
        Intent register = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
        shadowOf(screen).receiveResult(register, Activity.RESULT_CANCELED, null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void showsContactsWithUnreadCountsSearchesAndOpensChat() throws Exception {
        // Marks the device as registered so the screen skips the registration step; the token
        // stored next is what the chat intent must carry as the sender id.
        new PreferenceHelper(context).setRegistered("Y");
        context.getSharedPreferences("MyInstanceIDListenerService", 0).edit().putString("fcm_token", "own-token").commit();
        addContact(7, "Ignite Desk", "desk-7");
        addContact(8, "Research", "res-8");
        addMessage("desk-7", "Buy");
        addMessage("desk-7", "Sell");

        ActivityController<DisplayUsers> controller = Robolectric.buildActivity(DisplayUsers.class).setup();
        DisplayUsers screen = controller.get();
        // setup runs onResume, which is expected to set the static flag; pause() at the end must
        // clear it again.
        assertTrue(DisplayUsers.resumed);
        assertEquals(LongPollingService.class.getName(), shadowOf(screen).getNextStartedService().getComponent().getClassName());
        ListAdapter adapter = screen.listView.getAdapter();
        assertEquals(2, adapter.getCount());
        // The expected rows follow display-name order: with "Alerts" added later, it becomes row
        // 0.
        assertEquals("Ignite Desk", text(adapter, 0, R.id.tv_userName));
        assertEquals("2", text(adapter, 0, R.id.tv_unreadCount));
        // A contact with no saved messages shows an empty count, not "0".
        assertEquals("", text(adapter, 1, R.id.tv_unreadCount));

        // "sea" matches only "Research", so the filter matches anywhere in the name, not only at
        // its start.
        screen.headerSearchEdit.setText("sea");
        assertEquals(1, screen.listView.getAdapter().getCount());
        assertEquals("Research", text(screen.listView.getAdapter(), 0, R.id.tv_userName));
        screen.headerSearchEdit.setText("");
        // Clearing the field must not disturb the table; the same substring search run directly
        // still finds one row.
        assertEquals(1, new GCMUsers(context).searchByName("sea").getCount());

        shadowOf(screen.listView).performItemClick(0);
        // Advancing the clock by a second lets the list's delayed single-tap handler fire; without
        // it no chat is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("desk-7", chat.getStringExtra(ChatActivity.EXTRA_TO_REG_ID));
        assertEquals("own-token", chat.getStringExtra(ChatActivity.EXTRA_FROM_REG_ID));
        assertEquals("Ignite Desk", chat.getStringExtra(GCMUsers.COLUMN_DISPLAY_NAME));

        addContact(9, "Alerts", "alerts-9");
        // The broadcast reaches the screen's receiver only once the main looper is idled, which
        // reloads the list with the new contact.
        context.sendBroadcast(new Intent("please.refresh.users.list"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Alerts", text(screen.listView.getAdapter(), 0, R.id.tv_userName));

        controller.pause();
        assertFalse(DisplayUsers.resumed);
    }

    @Test
    public void tapAfterTheSingleTapFiredIsAnotherSingleTap() {
        List<String> taps = new ArrayList<>();
        TalmeroListView list = new TalmeroListView(context);
        list.setOnItemDoubleClickListener(new TalmeroListView.OnItemDoubleTapListener() {
            public void onDoubleTap(AdapterView<?> adapterView, View view, int position, long id) {
                taps.add("double");
            }

            public void onSingleTap(AdapterView<?> adapterView, View view, int position, long id) {
                taps.add("single");
            }
        });
        for (int i = 0; i < 2; i++) {
            // Passes a null view, position 0 and id 0; the listener is expected to get these
            // through unchanged.
            list.performItemClick(null, 0, 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 0, 0);
        // The idle after the pair shows that no extra single stays queued behind the double.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("single", "single", "double"), taps);
    }
}
