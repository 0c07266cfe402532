/*
 * Robolectric tests of the profile screen against the local backend that Backend.start runs in its
 * own process. Each test first registers a new mobile number through the backend's admin and
 * service paths, then opens the screen and waits for its loading dialog to close. The first test
 * checks the loaded fields, the gender rows, the date picker's default, each validation toast in
 * turn, and that a save reaches the backend's state. The second shows that without a stored mobile
 * number the screen takes its legacy lookup and still loads the user.
 */
package com.talmero.adnoteOTA.UI;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.talmero.adnoteOTA.AppTest;
import com.talmero.adnoteOTA.R;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import host.Backend;
import unnamed.PreferenceHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ProfileTest extends AppTest {

    /**
     * Runs once per class; start returns at once when the backend already answers, so test classes
     * share one process.
     */
    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    /**
     * The three calls must run in this order: seed an order for the number, ask for an activation
     * code (the sms_string field), then activate with the profile fields that the tests later read
     * back.
     */
    static String registerOnServer(String firstName) throws Exception {
        String mobile = newMobile();
        Backend.admin("/admin/order", "mob_num", mobile, "cust_id", "7", "disp_name", "Desk", "reg_id", "desk");
        String code = new JSONObject(Backend.admin("/adnote/101/fbase/insert_user_mobile.php",
                "mob_num", mobile, "imei", "", "serial_num", "unknown")).getString("sms_string");
        Backend.admin("/adnote/101/fbase/activate_user.php", "mob_num", mobile, "activation_code", code,
                "first_name", firstName, "last_name", "Rao", "email_id", "asha@example.com", "dob", "05/01/1990", "gender", "F");
        return mobile;
    }

    static Profile open() throws InterruptedException {
        Profile profile = Robolectric.buildActivity(Profile.class).setup().get();
        // The dialog is null until the screen creates it, so both checks are needed to tell that
        // loading has started and then finished.
        waitUntil(() -> profile.progressDialog != null && !profile.progressDialog.isShowing());
        return profile;
    }

    static void save(Profile profile) {
        profile.registerButton.performClick();
    }

    @Test
    public void loadsValidatesAndSavesTheProfile() throws Exception {
        String mobile = registerOnServer("Asha");
        new PreferenceHelper(context).setMobileNumber(mobile);
        Profile profile = open();
        assertTrue(!profile.useLegacyApi);
        assertEquals("Asha", profile.firstNameField.getText().toString());
        assertEquals("asha@example.com", profile.emailField.getText().toString());
        // "F" was sent at registration and is expected at position 2; position 1 is the "Male" row
        // checked next.
        assertEquals(2, profile.genderSpinner.getSelectedItemPosition());
        SpinnerAdapter genders = profile.genderSpinner.getAdapter();
        // The row made for position 0 is handed back as the convertView for position 1, so the
        // label must be rebound, not left as it was.
        View row = genders.getView(0, null, profile.genderSpinner);
        assertEquals("Male", ((TextView) genders.getView(1, row, profile.genderSpinner).findViewById(R.id.tv_gender)).getText().toString());

        // With the date field empty, the picker must open on today's year, month and day.
        profile.dobField.setText("");
        profile.performDate(profile.dobField);
        DatePicker picker = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
        Calendar today = Calendar.getInstance();
        assertEquals(today.get(Calendar.YEAR), picker.getYear());
        assertEquals(today.get(Calendar.MONTH), picker.getMonth());
        assertEquals(today.get(Calendar.DAY_OF_MONTH), picker.getDayOfMonth());
        profile.dobField.setText("05/01/1990");
        profile.genderSpinner.setSelection(1);

        // Each save stops at the first failing check in this order: first name, last name, email
        // present, email valid.
        profile.firstNameField.setText("");
        save(profile);
        assertEquals("Please enter first name", ShadowToast.getTextOfLatestToast());
        profile.firstNameField.setText("Asha");
        // A last name of a single space is rejected like an empty one.
        profile.lastNameField.setText(" ");
        save(profile);
        assertEquals("Please enter last name", ShadowToast.getTextOfLatestToast());
        profile.lastNameField.setText("Iyer");
        profile.emailField.setText("");
        save(profile);
        assertEquals("Please enter email-id", ShadowToast.getTextOfLatestToast());
        profile.emailField.setText("asha-at-example");
        save(profile);
        assertEquals("Please enter valid email-id", ShadowToast.getTextOfLatestToast());
        // An email that fails validation is also cleared from the field.
        assertEquals("", profile.emailField.getText().toString());

        profile.emailField.setText("asha.iyer@example.com");
        save(profile);
        // Saving talks to the backend off the main thread, so the test polls until the success
        // toast appears.
        waitUntil(() -> "Profile updated.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Profile updated.", ShadowToast.getTextOfLatestToast());
        // Gender "M" comes from spinner position 1, and the date comes from the text set before
        // validation started.
        assertTrue(Backend.admin("/admin/state").contains("\"last_name\":\"Iyer\",\"email_id\":\"asha.iyer@example.com\",\"dob\":\"05/01/1990\",\"gender\":\"M\""));
    }

    @Test
    public void withoutMobileNumberTheOldApiFindsTheDevicesUser() throws Exception {
        registerOnServer("Meera");
        Profile profile = open();
        // No mobile number was stored in this test, so the screen must choose the legacy API and
        // still fill in the name registered above.
        assertTrue(profile.useLegacyApi);
        assertEquals("Meera", profile.firstNameField.getText().toString());
    }
}
