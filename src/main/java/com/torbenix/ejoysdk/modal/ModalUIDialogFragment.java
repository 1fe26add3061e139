/*
 * Follows the same modal flow as its parent but uses a custom layout. The builder is bare, and
 * createModalDialogView inflates the layout, fills in the title and message, and wires up the
 * close and action buttons. Button clicks go through the parent's onClick and then dismiss, so the
 * parent's onDismiss still reports the index to Lua.
 */
package com.torbenix.ejoysdk.modal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torbenix.ejoysdk.R;

public class ModalUIDialogFragment extends ModalDialogFragment {
  private View modalDialogView = null;

  @Override
  protected  AlertDialog.Builder getDialogBuilder() {
    final Activity activity = this.getActivity();
    final Context themeContext = getLightThemeContext(activity);

    return new AlertDialog.Builder(themeContext);
  }

  private void createModalDialogView() {
    modalDialogView = this.getActivity().getLayoutInflater().inflate(R.layout.ejoysdk_modal_dialog, null);
    final TextView titleText = (TextView) modalDialogView.findViewById(R.id.dialog_title);
    titleText.setText(title);

    final TextView messageText = (TextView) modalDialogView.findViewById(R.id.dialog_message);
    messageText.setText(option.message);

    //X按钮事件
    (modalDialogView.findViewById(R.id.dialog_close_btn)).setOnClickListener(new View.OnClickListener() {
      public void onClick(final View v) {
        // Dismissing from here leaves clickedButtonIndex at -1, the same as a cancel.
        getDialog().dismiss();
      }
    });

    final Button[] buttons;
    // A single button uses btn_positive alone. Two buttons use btn_negative for index 0 and
    // btn_positive for index 1.
    if (option.buttons.length <= 1) {
      buttons = new Button[1];
      buttons[0] = (Button) modalDialogView.findViewById(R.id.btn_positive);
    } else {
      buttons = new Button[2];
      buttons[0] = (Button) modalDialogView.findViewById(R.id.btn_negative);
      buttons[1] = (Button) modalDialogView.findViewById(R.id.btn_positive);
    }

    for (int i = 0; i < option.buttons.length; i++) {
      buttons[i].setText(option.buttons[i]);
      buttons[i].setVisibility(View.VISIBLE);
      final int index = i;
      buttons[i].setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

          // index - 2 turns the position into the parent's slot constants: 0 gives -2, which is
          // DialogInterface.BUTTON_NEGATIVE, and 1 gives -1, which is BUTTON_POSITIVE, so
          // clickedButtonIndex ends up as 0 or 1.
          ModalUIDialogFragment.super.onClick(null, index - 2);
          getDialog().dismiss();
        }
      });
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    Dialog dialog = getDialog();

    if (dialog != null) {
      // Sizes the window to its content in both directions.
      dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
  }

  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState) {
    if (option == null) {
      setShowsDialog(false);
      this.dismiss();
      return null;
    }
    final AlertDialog.Builder builder = getDialogBuilder();
    // The view must exist before setView attaches it to the created dialog.
    createModalDialogView();
    final AlertDialog dialog = builder.create();
    dialog.setView(modalDialogView);
    dialog.setCanceledOnTouchOutside(false);
    dialog.setCancelable(!option.modal);
    return dialog;
  }
};
