/*
 * Static getters for the phone's identity and the installed app's version. Each returns "" when
 * the value is null or the read throws, such as a SecurityException.
 */
package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * Identity of the device and of the installed app; a value that can't be read is "".
 */
public final class DeviceInfo {

    public static String getImei(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getDeviceId may return null, which becomes "".
            return orEmpty(manager.getDeviceId());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getSerialNumber() {
        // Reads the Build.SERIAL field directly, so no context is needed.
        return orEmpty(Build.SERIAL);
    }

    public static String getDeviceEmail(Context context) {
        try {
            // Returns the first account whose name passes Validator.isEmail, in the order
            // AccountManager lists them.
            for (Account account : AccountManager.get(context).getAccounts()) {
                if (Validator.isEmail(account.name)) {
                    return account.name;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when no account name qualifies or the lookup threw.
        return "";
    }

    public static String getDeviceMobileNo(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return orEmpty(manager.getLine1Number());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        // A null versionName also gives "".
        return info == null ? "" : orEmpty(info.versionName);
    }

    public static String getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // Converts the int code to text; a code of 12 gives "12".
        return info == null ? "" : String.valueOf(info.versionCode);
    }

    /**
     * Returns null when the lookup fails, which the two version getters turn into "".
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
