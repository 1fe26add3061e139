/*
 * open packs the callback id, title and option text into fragment arguments and shows the chosen
 * fragment under one tag; close looks up the showing fragment and closes it.
 */
package com.torbenix.ejoysdk.modal;

import android.app.Activity;
import android.os.Bundle;

import com.torbenix.ejoysdk.utils.LogUtil;

import org.json.JSONObject;

/**
 * Shows the modal dialog: the plain alert, or the custom layout when option "custom_ui" is true.
 */
public class ModalOpener {
    private static final String TAG = "ModalOpener";

    public static void open(Activity activity, int cbId, String title, JSONObject option) {
        ModalDialogFragment fragment = option.optBoolean("custom_ui", false)
                ? new ModalUIDialogFragment() : new ModalDialogFragment();
        Bundle args = new Bundle();
        args.putInt("cbid", cbId);
        args.putString("title", title);
        // Stored as text because a Bundle cannot hold a JSONObject.
        args.putString("option", option.toString());
        fragment.setArguments(args);
        LogUtil.d(TAG, "open modal, cbid:" + cbId);
        fragment.show(activity.getFragmentManager(), "ejoysdk_modal");
    }

    public static void close() {
        // When this returns null there is nothing to close and the call does nothing.
        ModalDialogFragment fragment = ModalDialogFragment.getShowingInstance();
        if (fragment != null) {
            fragment.close();
        }
    }
}
