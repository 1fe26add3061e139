package com.ixnevio.gamecenter.utl;

import android.app.ProgressDialog;
import android.content.Context;

import com.torbenix.ejoysdk.utils.UIHandler;

/**
 * One shared progress dialog for the game's waits.
 */
public class DialogManager {
    private static ProgressDialog sDialog;

    public static void showProgress(Context ctx, String message, boolean indeterminate, boolean cancelable) {
        dismiss();
        sDialog = ProgressDialog.show(ctx, null, message, indeterminate, cancelable);
    }

    /** Safe with nothing shown and from any thread: the dialog is closed on the main thread. */
    public static void dismiss() {
        final ProgressDialog dialog = sDialog;
        sDialog = null;
        if (dialog != null) {
            UIHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });
        }
    }
}
