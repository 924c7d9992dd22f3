package com.calrivik.loggerlink;

import android.app.Activity;
import android.os.Bundle;

public class SecurityCodeActivity extends Activity implements SecurityCodeDialog.SecurityDialogListener {
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        new SecurityCodeDialog(this).show();
    }

    @Override // com.calrivik.loggerlink.SecurityCodeDialog.SecurityDialogListener
    public void onSecurityOkClick() {
        setResult(-1);
        finish();
    }

    @Override // com.calrivik.loggerlink.SecurityCodeDialog.SecurityDialogListener
    public void onSecurityCancelClick() {
        setResult(0);
        finish();
    }
}
