/*
 * Robolectric tests of background behaviour: rendering and pinch-zooming the help PDF, the
 * StickyService and DummyActivity restart chain, and LongPollingService fetching and alarm
 * scheduling. The polling tests shift the default time zone so Calendar.getInstance() reads a
 * chosen local time; restoreZone puts the original zone back after each test. The weekday test
 * needs Backend.start for a live backend.
 */
package com.talmero.adnoteOTA;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.talmero.adnoteOTA.Tables.ChatHistory;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import host.Backend;
import unnamed.PreferenceHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackgroundTest extends AppTest {

    final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void helpRendersThreePagesAndPinchZooms() {
        PdfActivity pdf = Robolectric.buildActivity(PdfActivity.class).setup().get();
        for (int id : new int[]{R.id.pdf_view1, R.id.pdf_view2, R.id.pdf_view3}) {
            Bitmap page = ((BitmapDrawable) ((ImageView) pdf.findViewById(id)).getDrawable()).getBitmap();
            // Each page must be 612 pixels wide. Its pixel at (300, 727) must be strongly red: red
            // above 0xC8 and blue below 0x40.
            assertEquals(612, page.getWidth());
            int bar = page.getPixel(300, 727);
            assertTrue(Integer.toHexString(bar), (bar & 0xFF0000) > 0xC80000 && (bar & 0xFF) < 0x40);
        }
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        // Pinch gesture: two fingers start at x 300 and 400 and spread 40 px per step. After six
        // steps they end at 60 and 640, all at y 500, with steps 20 ms apart.
        for (int step = 0; step <= 6; step++) {
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            coords[0].x = 300 - step * 40;
            coords[1].x = 400 + step * 40;
            coords[0].y = coords[1].y = 500;
            // Step 0 puts the second pointer down, with index 1 shifted into the action. Later
            // steps are moves.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            if (step == 0) {
                // The first finger goes down once, with a pointer count of 1, so only the first
                // entries of the arrays are read.
                pdf.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
            }
            pdf.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // The test passes when the zoom view has an animation set after the gesture.
        assertNotNull(pdf.findViewById(R.id.scrollViewZoom).getAnimation());
    }

    @Test
    public void stickyServiceChainEndsAfterItsCounterPassesFour() {
        StickyService service = Robolectric.buildService(StickyService.class).create().get();
        // Removing the task is expected to post notification 11 and start the first DummyActivity
        // with "service" set to "0".
        service.onTaskRemoved(null);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(11));
        Intent dummy = shadowOf(service).getNextStartedActivity();
        assertEquals("0", dummy.getStringExtra("service"));
        int dummies = 1;
        // Each dummy finishes within 2 s and restarts the service with "DummyActivity" one above
        // its own "service" value, so "0" gives "1". That intent goes back to onStartCommand until
        // no dummy follows, which the test expects after 3.
        while (dummy != null) {
            DummyActivity activity = Robolectric.buildActivity(DummyActivity.class, dummy).create().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertTrue(activity.isFinishing());
            Intent restart = shadowOf(activity).getNextStartedService();
            assertEquals(String.valueOf(Integer.parseInt(dummy.getStringExtra("service")) + 1), restart.getStringExtra("DummyActivity"));
            service.onStartCommand(restart, 0, 1);
            dummy = shadowOf(service).getNextStartedActivity();
            dummies += dummy == null ? 0 : 1;
        }
        assertEquals(3, dummies);

        // After onDestroy a new dummy starts, and it restarts the service with "1", so the counter
        // begins again.
        service.onDestroy();
        dummy = shadowOf(service).getNextStartedActivity();
        assertEquals(DummyActivity.class.getName(), dummy.getComponent().getClassName());
        DummyActivity afterDestroy = Robolectric.buildActivity(DummyActivity.class, dummy).create().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("1", shadowOf(afterDestroy).getNextStartedService().getStringExtra("DummyActivity"));
        // The boot broadcast must start StickyService.
        new OnBootCompleted().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(StickyService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
    }

    /** Makes Calendar.getInstance() read the given local time, now. */
    static void localTime(LocalDateTime local) {
        // The offset is the wanted wall time read as UTC, minus now. For example, wanting 12:00
        // while it is 09:00 UTC gives +3 h, so local now reads 12:00.
        long offset = local.toInstant(ZoneOffset.UTC).toEpochMilli() - System.currentTimeMillis();
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
    }

    static long nextAlarm(Context context) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // The trigger time of the next pending alarm, in epoch milliseconds.
        return alarms.getNextScheduledAlarm().triggerAtTime;
    }

    @Test
    public void pollingFetchesAndRearmsOnWeekdayHours() throws Exception {
        Backend.start();
        String mobile = newMobile();
        new PreferenceHelper(context).setMobileNumber(mobile);
        // Queues a message from "desk-7" for this test's own mobile number.
        Backend.admin("/admin/message", "mob_num", mobile, "reg_id_from", "desk-7", "text", "Polled");
        // Sets a weekday noon, inside the polling hours.
        localTime(LocalDateTime.of(2026, 12, 16, 12, 0));
        long now = System.currentTimeMillis();
        Robolectric.buildService(LongPollingService.class).create().startCommand(0, 1);
        // The poll inside startCommand is expected to store one unread message from desk-7.
        assertEquals(1, new ChatHistory(context).getUnreadCount("desk-7"));
        long in30 = nextAlarm(context) - now;
        // The next alarm must be 30 minutes out, give or take one minute.
        assertTrue(String.valueOf(in30), Math.abs(in30 - 30 * 60 * 1000) < 60 * 1000);
    }

    @Test
    public void pollingOutsideHoursWaitsForTheNextMorningAndResetsTheCount() {
        new PreferenceHelper(context).setMobileNumber(newMobile());
        // Seeds the message counter at 3 so the reset to 0 can be seen.
        context.getSharedPreferences("MESSAGE_COUNT", 0).edit().putInt("ON_MSGCOUNT", 3).commit();
        // Sets a Sunday noon, outside the hours, so the next alarm falls on the following day,
        // Monday, at 08:30.
        localTime(LocalDateTime.of(2026, 12, 20, 12, 0));
        Robolectric.buildService(LongPollingService.class).create().startCommand(0, 1);
        Calendar alarm = Calendar.getInstance();
        alarm.setTimeInMillis(nextAlarm(context));
        assertEquals(21, alarm.get(Calendar.DAY_OF_MONTH));
        assertEquals(8, alarm.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, alarm.get(Calendar.MINUTE));
        assertEquals(0, context.getSharedPreferences("MESSAGE_COUNT", 0).getInt("ON_MSGCOUNT", -1));

        // Sets Monday at 06:00, before the hours, so the alarm falls at 08:30 the same day.
        localTime(LocalDateTime.of(2026, 12, 21, 6, 0));
        Robolectric.buildService(LongPollingService.class).create().startCommand(0, 1);
        alarm = Calendar.getInstance();
        alarm.setTimeInMillis(nextAlarm(context));
        assertEquals(21, alarm.get(Calendar.DAY_OF_MONTH));
        assertEquals(8, alarm.get(Calendar.HOUR_OF_DAY));
    }
}
