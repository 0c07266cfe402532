/*
 * Builds a list dialog from a menu resource. sheet inflates the menu, and show turns the item
 * titles into list rows and places the dialog at the bottom. sheet must be called before show, and
 * listener must be set before a row is tapped. The listener's second argument is the menu item id,
 * not the row position.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.Menu;
import android.widget.PopupMenu;

/**
 * A sheet at the bottom of the screen listing a menu's items; the chosen item's id goes to the
 * listener.
 */
public class BottomSheet {

    public static class Builder {
        Activity activity;
        Menu menu;
        DialogInterface.OnClickListener listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder sheet(int menuRes) {
            // The PopupMenu is used only as a source for an empty Menu to inflate into.
            menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
            activity.getMenuInflater().inflate(menuRes, menu);
            return this;
        }

        public Builder listener(DialogInterface.OnClickListener listener) {
            this.listener = listener;
            return this;
        }

        public AlertDialog show() {
            // Titles stay in menu order, so row i matches menu item i.
            CharSequence[] titles = new CharSequence[menu.size()];
            for (int i = 0; i < titles.length; i++) {
                titles[i] = menu.getItem(i).getTitle();
            }
            AlertDialog dialog = new AlertDialog.Builder(activity).setItems(titles, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Maps the tapped row to its item id; the second row sends
                    // menu.getItem(1).getItemId().
                    listener.onClick(dialog, menu.getItem(which).getItemId());
                }
            }).create();
            // Gravity is set before show so the dialog opens at the bottom.
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.show();
            return dialog;
        }
    }
}
