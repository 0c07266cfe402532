package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.talmero.adnoteOTA.MyFcmListenerService;
import com.talmero.adnoteOTA.MyInstanceIDListenerService;

/**
 * Registration of this device with the push service, which issues the token the app reads as its
 * reg id.
 */
public final class RegistrationHelper {

    public static void start(Context context) {
        context.startService(new Intent(context, MyInstanceIDListenerService.class));
    }

    /** Checks that the manifest declares the services the push service delivers to. */
    public static void verify(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent token = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(context.getPackageName());
        Intent messages = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        if (pm.resolveService(token, 0) == null || pm.resolveService(messages, 0) == null) {
            throw new IllegalStateException("Push services " + MyInstanceIDListenerService.class.getName()
                    + " and " + MyFcmListenerService.class.getName() + " must be declared in the manifest");
        }
    }

    public static String getRegId(Context context) {
        return new PreferenceHelper(context).getRegId();
    }

    public static void unregister(Context context) {
        context.stopService(new Intent(context, MyInstanceIDListenerService.class));
    }
}
