/*
 * Shows the security-code dialog as soon as it is created, then finishes with RESULT_OK or
 * RESULT_CANCELED according to the button pressed.
 */
package com.calrivik.loggerlink;

import android.app.Activity;
import android.os.Bundle;

public class SecurityCodeActivity extends Activity implements SecurityCodeDialog.SecurityDialogListener {
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        new SecurityCodeDialog(this).show();
    }

    @Override
    public void onSecurityOkClick() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onSecurityCancelClick() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
