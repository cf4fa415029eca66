/*
 * Builds a themed AlertDialog around a single email field; setListener must be called before OK is
 * pressed, because the OK handler calls the listener without a null check.
 */
package com.lannera.point.loginscreen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import com.lannera.point.R;
import com.lannera.point.util.StyleHelper;

/**
 * Asks for the email of the account whose password is to be reset. OK hands the email to the
 * listener; cancel just closes the dialog.
 */
public class ForgotPasswordDialog {

    public interface OnEmailEnteredListener {
        void onEmailEntered(String email);
    }

    private final Context context;
    private OnEmailEnteredListener listener;

    public ForgotPasswordDialog(Context context) {
        this.context = context;
    }

    public ForgotPasswordDialog setListener(OnEmailEnteredListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        // A fresh field is made on every show, so text typed into an earlier dialog is not carried
        // over.
        final EditText emailEditText = new EditText(context);
        emailEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailEditText.setHint(R.string.email);

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.forgot_password)
                .setView(emailEditText)
                .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text goes out unchecked, so it may be empty or not an email; any
                        // validation is left to the listener.
                        listener.onEmailEntered(emailEditText.getText().toString());
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .create();
        dialog.show();
        // The theme is applied after show because the dialog's own views exist only once it is
        // shown.
        new StyleHelper(context).updateDialogUiTheme(dialog);
    }
}
