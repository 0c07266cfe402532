package unnamed;

import android.content.Context;
import android.content.Intent;

/**
 * Asks the contacts screen to reload its list.
 */
public final class UserListRefresher {

    static Context context;

    public static void init(Context appContext) {
        context = appContext;
    }

    public static void refresh() {
        context.sendBroadcast(new Intent("please.refresh.users.list"));
    }
}
