/*
 * Sets the activity window's soft input mode so the keyboard starts hidden.
 */
package unnamed;

import android.app.Activity;
import android.view.WindowManager;

public final class KeyboardHelper
{
    public static void adjustForKeyboard(Activity activity)
    {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    }
}
