package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.talmero.adnoteOTA.R;

/**
 * Handles alert dialog box
 * 
 */
public class AlertHelper {

	/**
	 * Used to show alert dialog box
	 * 
	 * @param context
	 *            application's environment
	 * @param title
	 *            title of dialog
	 * @param message
	 *            alert message
	 * @param status
	 *            success/failure, or null for no icon
	 */
	public void showAlert(Context context, String title, String message,
			Boolean status) {
		// A null status shows no icon; true shows the success icon and false the fail icon.
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		if (status != null)
			alertDialog.setIcon((status) ? R.drawable.success : R.drawable.fail);
		
		// The listener is empty; the dialog closes because AlertDialog buttons dismiss it by
		// default.
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		alertDialog.show();
	}
}
