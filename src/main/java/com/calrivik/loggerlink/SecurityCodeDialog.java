/*
 * Builds a prompt for a security code that cannot be cancelled. Its OK button stores the entered
 * number on the shared Station and on the datalogger. Either button then reports back to the host
 * activity, which must implement SecurityDialogListener.
 */
package com.calrivik.loggerlink;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

public class SecurityCodeDialog {
    AlertDialog dialog;
    SecurityDialogListener mListener;
    View mView;

    public interface SecurityDialogListener {
        void onSecurityCancelClick();

        void onSecurityOkClick();
    }

    public SecurityCodeDialog(Activity activity) {
        try {
            // The host activity is the listener; if it does not implement the interface, the cast
            // fails and is rethrown with the activity's description.
            this.mListener = (SecurityDialogListener) activity;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.invalid_security_code);
            this.mView = activity.getLayoutInflater().inflate(R.layout.security_layout, null);
            builder.setView(this.mView);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialogInterface, int which) {
                    EditText editText = (EditText) SecurityCodeDialog.this.mView.findViewById(R.id.editTextSecurityCode);
                    try {
                        // A blank or non-numeric entry throws here; the error is logged and OK is
                        // still reported to the listener.
                        int code = Integer.parseInt(editText.getText().toString());
                        Station.getInstance().sessionSecurityCode = code;
                        if (Station.getInstance().datalogger != null) {
                            // Only the low 16 bits reach the datalogger: 70000 becomes 4464, while
                            // sessionSecurityCode keeps the full value.
                            Station.getInstance().datalogger.set_security_code(code & 0xFFFF);
                        }
                    } catch (Exception e) {
                        Station.getInstance().writeExceptionToLog(this, R.string.code_error, e);
                    }
                    SecurityCodeDialog.this.mListener.onSecurityOkClick();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialogInterface, int which) {
                    SecurityCodeDialog.this.mListener.onSecurityCancelClick();
                }
            });
            // Back-press cannot dismiss it, so it closes through OK or Cancel, and each of those
            // calls the listener.
            builder.setCancelable(false);
            this.dialog = builder.create();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }
    }

    public void show() {
        // Puts the cursor in the code field right after the dialog appears.
        this.dialog.show();
        ((EditText) this.mView.findViewById(R.id.editTextSecurityCode)).requestFocus();
    }
}
