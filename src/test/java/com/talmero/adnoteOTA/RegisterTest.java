/*
 * Runs RegisterActivity through its two-step sign-up against the started backend: a submitted
 * mobile number is matched to an order, then the same field takes the SMS activation code, after
 * which contacts and the push token are stored and a dialog offers to restore chat history.
 * Helpers seed an order for a fresh number, read the code back from the backend's SMS record and
 * drive the form, and register() leaves the activity at the restore dialog. Other tests cover
 * input checks, the date picker, the terms link, permission results, back navigation, token
 * updates and the post-upgrade device report.
 */
package com.talmero.adnoteOTA;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.widget.DatePicker;

import com.talmero.adnoteOTA.Tables.ChatHistory;
import com.talmero.adnoteOTA.Tables.GCMUsers;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import host.Backend;
import unnamed.PreferenceHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegisterTest extends AppTest {

    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    static String seed(String mobile) throws Exception {
        // The contact's reg id embeds the mobile number, so each test gets its own desk contact.
        Backend.admin("/admin/order", "mob_num", mobile, "cust_id", "7", "disp_name", "Ignite Desk", "reg_id", "desk-" + mobile);
        return "desk-" + mobile;
    }

    static void submit(RegisterActivity activity, String input) {
        // One field and one button serve both steps; the verifyingMobile state decides which step
        // runs.
        activity.mobileInput.setText(input);
        activity.registerButton.performClick();
    }

    static String activationCode(String mobile) throws Exception {
        String sms = new JSONObject(Backend.admin("/admin/sms", "mob_num", mobile)).getString("sms");
        // The code is whatever follows the SMS's last space; with no space, lastIndexOf gives -1
        // and adding 1 keeps the whole text.
        return sms.substring(sms.lastIndexOf(' ') + 1);
    }

    /** Verifies the number and enters the code; gives the activity at the restore dialog. */
    static RegisterActivity register(String mobile) throws Exception {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        submit(activity, mobile);
        // verifyingMobile turns false once the number has matched an order, switching the form to
        // code entry.
        waitUntil(() -> !activity.verifyingMobile);
        submit(activity, activationCode(mobile));
        waitUntil(() -> "Y".equals(new PreferenceHelper(activity).getRegistered()));
        // The token service runs before the wait for the restore dialog, so a push token is stored
        // by the time the backend state is checked.
        Robolectric.buildService(MyInstanceIDListenerService.class).create().startCommand(0, 1);
        // The restore dialog is recognised by its cb_yes view.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.cb_yes) != null);
        return activity;
    }

    @Test
    public void verifyStepFindsTheOrderOrShowsWhyNot() throws Exception {
        String mobile = newMobile();
        seed(mobile);
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        submit(activity, "12345");
        // Five digits fail the ten-digit check and the toast shows at once.
        assertEquals("Please enter 10 digit Mobile No.", ShadowToast.getTextOfLatestToast());

        String unknown = newMobile();
        submit(activity, unknown);
        // The order lookup answers later, so the wait is for a second toast after the length one.
        waitUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("No order was found for mobile number " + unknown + ".", ShadowToast.getTextOfLatestToast());
        // A failed lookup leaves the form in the number step.
        assertTrue(activity.verifyingMobile);

        submit(activity, mobile);
        waitUntil(() -> !activity.verifyingMobile);
        assertEquals("Activation Code (Check SMS)", activity.mobileInput.getHint().toString());
        assertEquals("Register", activity.registerButton.getText().toString());

        submit(activity, "1234");
        // Four digits are rejected at once as an invalid code.
        assertEquals("Please enter valid Activation Code", ShadowToast.getTextOfLatestToast());
        // 1.999 passes the local check and is sent, but registration stays N once the progress
        // dialog closes.
        submit(activity, "1.999");
        waitUntil(() -> activity.progressDialog != null && !activity.progressDialog.isShowing());
        assertEquals("N", new PreferenceHelper(activity).getRegistered());
    }

    @Test
    public void registrationStoresContactsAndRestoresHistory() throws Exception {
        String mobile = newMobile();
        String desk = seed(mobile);
        // A message queued before registration is what the restore step should bring back.
        Backend.admin("/admin/message", "mob_num", mobile, "reg_id_from", desk, "text", "Welcome to Ignite");

        RegisterActivity activity = register(mobile);
        Cursor users = new GCMUsers(activity).getActiveUsers(GCMUsers.COLUMN_DISPLAY_NAME, "ASC");
        assertTrue(users.moveToFirst());
        assertEquals("Ignite Desk", users.getString(users.getColumnIndex(GCMUsers.COLUMN_DISPLAY_NAME)));
        assertEquals(mobile, new PreferenceHelper(activity).getUserDetails().getString("mob_num"));
        String state = Backend.admin("/admin/state");
        // The backend state must now contain the push token stored on the device.
        assertTrue(state.contains(new PreferenceHelper(activity).getRegId()));

        // Choosing yes restores history and finishes with RESULT_OK, with the restored messages
        // already read.
        ShadowDialog.getLatestDialog().findViewById(R.id.cb_yes).performClick();
        waitUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ChatHistory history = new ChatHistory(activity);
        Cursor messages = history.getMessagesForRegId(desk);
        assertTrue(messages.moveToFirst());
        assertEquals("Welcome to Ignite", messages.getString(messages.getColumnIndex("incoming")));
        assertEquals(0, history.getUnreadCount(desk));
    }

    @Test
    public void skippingHistoryKeepsTheServersMaxMessageId() throws Exception {
        String mobile = newMobile();
        String desk = seed(mobile);
        JSONObject sent = new JSONObject(Backend.admin("/admin/message", "mob_num", mobile, "reg_id_from", desk, "text", "Old tip"));

        RegisterActivity activity = register(mobile);
        ShadowDialog.getLatestDialog().findViewById(R.id.cb_no).performClick();
        waitUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Choosing no stores the server's highest message id, here the id of the one queued
        // message.
        assertEquals(sent.getString("msg_id"), activity.getSharedPreferences("MAX_MSG_ID", 0).getString("max_msg_id", ""));
        assertEquals(0, new ChatHistory(activity).getUnreadCount(desk));
    }

    @Test
    public void pickerLinkPermissionsAndBack() {
        ActivityController<RegisterActivity> controller = Robolectric.buildActivity(RegisterActivity.class).setup();
        RegisterActivity activity = controller.get();
        assertEquals(4, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);

        activity.dobInput.setText("05/01/1990");
        // With text present, the picker opens on that text's year, 1990.
        activity.performDate(activity.dobInput);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        DatePicker datePicker = picker.getDatePicker();
        assertEquals(1990, datePicker.getYear());
        // Month 6 is written as 07 because picker months count from zero, and day 9 is padded to
        // 09.
        activity.new DateSetListener().onDateSet(datePicker, 1991, 6, 9);
        assertEquals("09/07/1991", activity.dobInput.getText().toString());
        activity.dobInput.setText("");
        activity.performDate(activity.dobInput);
        // Empty text opens the picker on the current year.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getYear());

        activity.termsText.performClick();
        Intent terms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("http://www.service.example/adnote/legal", terms.getDataString());

        // One denial among the four results for request 2012 shows the denial toast and restarts
        // RegisterActivity with FLAG_ACTIVITY_FORWARD_RESULT, so its result still reaches the
        // original caller.
        activity.onRequestPermissionsResult(2012, activity.permissionList, new int[]{0, 0, -1, 0});
        assertEquals("Permission Denied, You cannot access some features of Ignite Messenger", ShadowToast.getTextOfLatestToast());
        Intent restarted = shadowOf(activity).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), restarted.getComponent().getClassName());
        assertTrue((restarted.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);

        RegisterActivity again = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Back on the form gives RESULT_CANCELED and finishes the activity.
        again.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        assertTrue(again.isFinishing());
    }

    @Test
    public void updateRegistrationIdSendsTheNewToken() throws Exception {
        String mobile = newMobile();
        seed(mobile);
        // Registers and activates the number straight through the backend endpoints, then stores
        // the two dot-separated halves of the code as user id and device id.
        String code = new JSONObject(Backend.admin("/adnote/101/fbase/insert_user_mobile.php", "mob_num", mobile,
                "imei", "", "serial_num", "unknown")).getString("sms_string");
        Backend.admin("/adnote/101/fbase/activate_user.php", "mob_num", mobile, "activation_code", code);
        context.getSharedPreferences("RegisterActivity", 0).edit().putString("user_id", code.split("\\.")[0])
                .putString("device_id", code.split("\\.")[1]).commit();
        String token = "upgraded-" + mobile;
        // An activity built with new and never started still sends the update, using only the
        // passed context and stored preferences.
        new RegisterActivity().updateRegistrationId(token, context);
        waitUntil(() -> {
            try {
                return Backend.admin("/admin/state").contains(token);
            } catch (Exception e) {
                return false;
            }
        });

        // No stored user id and no activation code for this device: the update goes out without one.
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("imei-" + mobile);
        context.getSharedPreferences("RegisterActivity", 0).edit().putString("user_id", "").commit();
        // The static mobileNumber names an unregistered number for this call and is reset right
        // after, since static fields outlive the test.
        RegisterActivity.mobileNumber = newMobile();
        activity.updateRegistrationId("no-code-" + mobile, activity);
        RegisterActivity.mobileNumber = "";
        waitUntil(() -> "No registered user .".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void upgradePostsDeviceInfoAndDisablesTheReceiver() throws Exception {
        // The upgrade flag makes the next connectivity event post device info to the backend.
        context.getSharedPreferences("MyFcmListenerService", 0).edit().putBoolean("IsReceiverRegistered_OnUpgrade", true).commit();
        String before = Backend.admin("/admin/state");
        new ConnectivityChange_Receiver().onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil(() -> {
            try {
                // Growth of the state dump is taken as the sign that the device report arrived.
                return Backend.admin("/admin/state").length() > before.length();
            } catch (Exception e) {
                return false;
            }
        });
        assertTrue(Backend.admin("/admin/state").contains("\"version_name\":\"1.0\""));
        // After reporting, the receiver's component is disabled, the upgrade flag cleared and ON
        // recorded.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, context.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(context, ConnectivityChange_Receiver.class)));
        assertFalse(context.getSharedPreferences("MyFcmListenerService", 0).getBoolean("IsReceiverRegistered_OnUpgrade", true));
        assertEquals("ON", context.getSharedPreferences("CONNECTIVITY_CHECK", 0).getString("CONNECTIVITY", ""));
    }
}
