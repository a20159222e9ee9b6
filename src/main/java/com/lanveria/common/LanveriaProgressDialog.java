/*
 * Keeps at most one loading dialog on screen through a static reference. show first dismisses
 * whatever dialog is current, then creates, configures, shows and records the new one. dismissDlg
 * closes the recorded dialog, if any, and forgets it.
 */
package com.lanveria.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The loading dialog; at most one is shown at a time.
 */
public class LanveriaProgressDialog extends ProgressDialog
{
    /**
     * The last dialog opened by show, or null; held only until it is dismissed through dismissDlg.
     */
    private static LanveriaProgressDialog sCurrent = null;

    public LanveriaProgressDialog(Context context)
    {
        super(context);
    }

    public static LanveriaProgressDialog show(Context context, CharSequence tips, boolean cancelable,
                                              DialogInterface.OnCancelListener onCancel)
    {
        dismissDlg();
        LanveriaProgressDialog dialog = new LanveriaProgressDialog(context);
        dialog.setMessage(tips);
        dialog.setCancelable(cancelable);
        // Touching outside never cancels it, so only the back key can, and only when cancelable is
        // true.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(onCancel);
        dialog.show();
        sCurrent = dialog;
        return dialog;
    }

    public static void dismissDlg()
    {
        if (sCurrent != null)
        {
            if (sCurrent.isShowing())
            {
                sCurrent.dismiss();
            }
            // Cleared even when the dialog was already closed some other way, so the next show
            // starts fresh.
            sCurrent = null;
        }
    }
}
