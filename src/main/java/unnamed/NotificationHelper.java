package unnamed;

import android.content.Context;
import android.support.v4.app.NotificationCompat;

public final class NotificationHelper {

    public static class Builder extends NotificationCompat.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
