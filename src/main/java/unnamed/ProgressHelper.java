/*
 * Shows one non-cancelable, untitled dialog with a round progress layout and its loading label
 * hidden. The dialog is held in a single static field, so show must run before dismiss, and a
 * second show replaces the reference to the first dialog.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.talmero.adnoteOTA.R;
import com.talmero.adnoteOTA.Services.TalmeroTextView;

public class ProgressHelper
{
    static Dialog progressDialog;
    static TalmeroTextView loadingText;

    public static void dismiss()
    {
        progressDialog.dismiss();
    }

    public static void show(Context context)
    {
        progressDialog = new Dialog(context, R.style.talmeroDialogStyle);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.progressbar_round);
        loadingText = (TalmeroTextView) progressDialog.findViewById(R.id.loading);
        loadingText.setVisibility(View.GONE);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        progressDialog.show();
    }
}
