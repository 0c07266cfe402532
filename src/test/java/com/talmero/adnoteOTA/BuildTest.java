/*
 * Robolectric tests for the app's startup path and its small helpers: the landing activity
 * starting the sticky service and handing over to registration, network checks, preference
 * storage, the chat table's message-id queries, device info and the bottom sheet menu. Each test
 * builds its own activity or helper on the context inherited from AppTest, so the tests share only
 * what that context stores.
 */
package com.talmero.adnoteOTA;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;


import com.talmero.adnoteOTA.Tables.ChatHistory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicInteger;

import android.content.ContentValues;

import host.AppHost;
import unnamed.BottomSheet;
import unnamed.DeviceInfo;
import unnamed.NetworkUtils;
import unnamed.PreferenceHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BuildTest extends AppTest {

    @Test
    public void launcherStartsServiceAndReachesRegistration() throws Exception {
        // setup() runs create, start and resume, so when it returns the landing screen has already
        // started StickyService and called finish.
        Activity landing = Robolectric.buildActivity(AdnoteLanding.class).setup().get();
        assertEquals(StickyService.class.getName(), shadowOf(landing).getNextStartedService().getComponent().getClassName());
        assertTrue(landing.isFinishing());
        // AppHost.follow must yield the activity the landing screen moved on to, which for a fresh
        // install is RegisterActivity.
        assertTrue(AppHost.follow(landing) instanceof RegisterActivity);
    }

    @Test
    public void networkCheckFollowsConnectivity() {
        assertTrue(NetworkUtils.isConnected(context));
        assertTrue(NetworkUtils.isOnline(context));
        // Once the active network is cleared, both checks must report offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(NetworkUtils.isConnected(context));
        assertFalse(NetworkUtils.isOnline(context));
    }

    @Test
    public void preferencesAreReadWhereTheyAreWritten() {
        PreferenceHelper helper = new PreferenceHelper(context);
        assertEquals("N", helper.getRegistered());
        assertNull(helper.getUserDetails().getString("mob_num"));
        assertNull(helper.getRingMe());
        // The push token is written to a separate preference file under fcm_token, and getRegId
        // has to read it from that file, not from PreferenceHelper's own.
        context.getSharedPreferences("MyInstanceIDListenerService", 0).edit().putString("fcm_token", "tok-1").commit();
        helper.setRegistered("Y");
        helper.setMobileNumber("9876543210");
        // A second helper proves the values were persisted, not only held by the first instance.
        PreferenceHelper again = new PreferenceHelper(context);
        assertEquals("tok-1", again.getRegId());
        assertEquals("Y", again.getRegistered());
        assertEquals("9876543210", again.getUserDetails().getString("mob_num"));
    }

    @Test
    public void maxServerMsgIdComparesNumbers() {
        ChatHistory history = new ChatHistory(context);
        // An empty table gives null, not zero or an empty string.
        assertNull(history.getMaxServerMsgId());
        for (String id : new String[]{"9", "10"}) {
            ContentValues values = new ContentValues();
            values.put(ChatHistory.COLUMN_REG_ID, "r");
            values.put("server_msg_id", id);
            history.save(values);
        }
        // Ids are stored as text; compared as strings, "9" would beat "10", so getting "10" shows
        // the maximum is taken numerically.
        assertEquals("10", history.getMaxServerMsgId());
        assertTrue(history.hasServerMsgId("9"));
        assertFalse(history.hasServerMsgId("11"));
    }

    @Test
    public void deviceInfoIsNeverNull() {
        assertNotNull(DeviceInfo.getImei(context));
        assertNotNull(DeviceInfo.getSerialNumber());
        assertNotNull(DeviceInfo.getDeviceEmail(context));
        assertNotNull(DeviceInfo.getDeviceMobileNo(context));
        assertEquals("1.0", DeviceInfo.getVersionName(context));
        assertEquals("1", DeviceInfo.getVersionCode(context));
    }

    @Test
    public void bottomSheetHandsOnTheChosenItemId() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicInteger chosen = new AtomicInteger();
        new BottomSheet.Builder(activity).sheet(R.menu.menu_like).listener((dialog, which) -> chosen.set(which)).show();
        AlertDialog sheet = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(6, sheet.getListView().getAdapter().getCount());
        // Items keep the menu's order, so position 4, the fifth entry, is labelled Very good.
        assertEquals("Very good", sheet.getListView().getAdapter().getItem(4));
        shadowOf(sheet.getListView()).performItemClick(4);
        // The listener receives the clicked item's menu id, not its position 4.
        assertEquals(R.id.very_good, chosen.get());
    }
}
