/*
 * Shows a native alert dialog for a Lua request and reports which button closed it. show records
 * the fragment as the static showing instance, loads cbid, title and a ModalOption from the
 * arguments Bundle, and then adds the fragment. onCreateDialog builds the dialog from those
 * values. onClick stores the chosen button index, and onDismiss sends it back through
 * LuaCall.onAsyncCallResponse under cbid. show must run before onCreateDialog, because the option
 * it loads is read there.
 */
package com.torbenix.ejoysdk.modal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;

import com.torbenix.ejoysdk.LuaCall;
import com.torbenix.ejoysdk.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ModalDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
  private static final String TAG = "ModalDialogFragment";
  /**
   * Static so that callers can reach the current dialog. show sets it, and close and onDismiss
   * clear it.
   */
  private static ModalDialogFragment showingInstance = null;

  private int cbid = 0;
  protected String title = "";
  protected ModalOption option = null;
  /**
   * Stays -1 unless a button was clicked, so a dismissal without a button reports index -1.
   */
  protected int clickedButtonIndex = -1;

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

  }

  /**
   * Expects a Bundle holding cbid, title and an option string, which ModalOption parses.
   */
  protected void initArguments() {
    final Bundle args = this.getArguments();
    this.cbid = args.getInt("cbid");
    this.title = args.getString("title");
    this.option = new ModalOption(args.getString("option"));
  }


  protected Context getLightThemeContext(final Activity activity) {
    Context themeContext = null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      themeContext = new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
    } else {
      themeContext = new ContextThemeWrapper(activity, android.R.style.Theme_Light_NoTitleBar);
    }

    return themeContext;
  }

  protected AlertDialog.Builder getDialogBuilder() {
    final Activity activity = this.getActivity();
    final Context themeContext = getLightThemeContext(activity);

    final AlertDialog.Builder adb = new AlertDialog.Builder(themeContext).setTitle(title);
    if (!TextUtils.isEmpty(option.message)) {
      adb.setMessage(option.message);
    }
    // Button 0 goes on the negative slot, with OK as its label when no buttons are given, and
    // button 1 goes on the positive slot. onClick maps these slots back to 0 and 1, and any
    // further buttons are ignored.
    adb.setNegativeButton((option.buttons.length > 0 ? option.buttons[0] : "OK"), this);
    if (option.buttons.length > 1) {
      adb.setPositiveButton(option.buttons[1], this);
    }
    return adb;
  }

  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState) {
    // Without option initArguments has not run, so no dialog is shown and the fragment dismisses
    // itself.
    if (option == null) {
      setShowsDialog(false);
      this.dismiss();
      return null;
    }
    final Dialog dialog = getDialogBuilder().create();
    dialog.setCanceledOnTouchOutside(false);
    // A modal dialog cannot be cancelled with the back key, and touching outside never closes any
    // of these dialogs.
    dialog.setCancelable(!option.modal);
    return dialog;
  }

  public static ModalDialogFragment getShowingInstance() {
    return showingInstance;
  }

  /**
   * The static reference is cleared before dismissing, so it is cleared even when dismiss throws
   * IllegalStateException.
   */
  public void close() {
    showingInstance = null;
    try {
      this.dismiss();
    } catch (IllegalStateException e) {
      LogUtil.e(TAG, "close dismiss failed:" + e.getMessage());
    }
  }

  @Override
  public void show(final FragmentManager manager, final String tag) {
    showingInstance = this;
    initArguments();
    setCancelable(!option.modal);
    LogUtil.d(TAG, "show modal dialog begin, tag:" + tag);
    FragmentTransaction ft = manager.beginTransaction();
    ft.add(this, tag);
    // commitAllowingStateLoss lets the dialog be added even after the activity has saved its
    // state.
    ft.commitAllowingStateLoss();
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    // The static reference is cleared only if it still points here, so a newer dialog shown in the
    // meantime stays tracked.
    if (showingInstance == this) {
      showingInstance = null;
    }

    try {
      JSONObject result = new JSONObject();
      result.put("index", clickedButtonIndex);
      // The callback receives {"index": n}, where n is 0, 1 or -1. If put throws a JSONException,
      // the error is only printed and no callback is made.
      LuaCall.onAsyncCallResponse(this.cbid, result, null);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    super.onDismiss(dialog);
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    if (which == DialogInterface.BUTTON_NEGATIVE) {
      clickedButtonIndex = 0;
    } else if (which == DialogInterface.BUTTON_POSITIVE) {
      clickedButtonIndex = 1;
    }
  }
}
