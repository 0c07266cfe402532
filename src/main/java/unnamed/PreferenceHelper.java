/*
 * Wraps two SharedPreferences files, named after the simple names of RegisterActivity and
 * MyInstanceIDListenerService. User details live in the first file and the push token in the
 * second. Setters use commit, so a read right after sees the new value. The defaults are "" for
 * the reg id, "N" for registered, and null for ring_me and mob_num.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.talmero.adnoteOTA.MyInstanceIDListenerService;
import com.talmero.adnoteOTA.RegisterActivity;

/**
 * Preferences of the registered user: read from the files RegisterActivity and
 * MyInstanceIDListenerService write.
 */
public class PreferenceHelper {

    SharedPreferences userPrefs;
    SharedPreferences tokenPrefs;

    public PreferenceHelper(Context context) {
        // Both file names come from class simple names, so renaming either class changes which
        // file is read.
        userPrefs = context.getSharedPreferences(RegisterActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        tokenPrefs = context.getSharedPreferences(MyInstanceIDListenerService.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    public String getRegId() {
        // Returns "" until a token is stored under "fcm_token".
        return tokenPrefs.getString("fcm_token", "");
    }

    public void setRegistered(String registered) {
        userPrefs.edit().putString("Isregistered", registered).commit();
    }

    public String getRegistered() {
        return userPrefs.getString("Isregistered", "N");
    }

    public void setMobileNumber(String mobileNumber) {
        userPrefs.edit().putString("mob_num", mobileNumber).commit();
    }

    public Bundle getUserDetails() {
        Bundle details = new Bundle();
        // Holds null when no mobile number was ever set.
        details.putString("mob_num", userPrefs.getString("mob_num", null));
        return details;
    }

    public String getRingMe() {
        return userPrefs.getString("ring_me", null);
    }

    public void setRingMe(String ringMe) {
        userPrefs.edit().putString("ring_me", ringMe).commit();
    }
}
