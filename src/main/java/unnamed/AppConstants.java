package unnamed;

import android.os.Environment;

public final class AppConstants {

    /** The app's media folder on external storage. */
    public static final String SD_CARD_PATH = Environment.getExternalStorageDirectory() + "/Ignite Messenger/";
}
