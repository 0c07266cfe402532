package com.talmero.adnoteOTA;

import android.app.Application;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Random;
import java.util.function.BooleanSupplier;

import com.talmero.adnoteOTA.UI.DisplayUsers;

import unnamed.DatabaseHelper;

import static org.robolectric.Shadows.shadowOf;

/** Base of the app's tests: a fresh database and screen flags for each test, and waiting on background tasks. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application context;

    @Before
    public void freshApp() {
        context = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        ChatActivity.activityRunning = false;
        DisplayUsers.resumed = false;
        AdnoteLanding.messageHandled = false;
    }

    /** Runs the main looper until the condition holds, while background tasks do their work. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("condition not reached");
    }

    /** A mobile number no other test uses, so the backend's state stays apart. */
    protected static String newMobile() {
        return "9" + (100000000 + new Random().nextInt(899999999));
    }
}
