package unnamed;

import android.content.Context;
import android.support.v4.content.ContextCompat;

public final class PermissionUtil {

    public static int checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
