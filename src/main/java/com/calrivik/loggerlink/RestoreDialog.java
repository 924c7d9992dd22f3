/*
 * Builds a titled list dialog that offers two restore choices: restoring from the default file or
 * browsing for one.
 */
package com.calrivik.loggerlink;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.io.File;

public class RestoreDialog extends DialogFragment  {

    final CharSequence[] items = { "Restore from default file", "Browse for restore file" };


    public Dialog onCreateDialog(Bundle bundle) 
	{
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_restore).setItems(items, new DialogInterface.OnClickListener() 
	    {
             @Override
             public void onClick(DialogInterface dialog, int which) 
	         {
             }
        });
        return builder.create();
    }
	
	/**
	 * True when either loggerLinkBackup.xml or loggerLink.bkp exists in the directory that
	 * FileHelper.getExternalFile returns for LoggerLink.
	 */
	private boolean backupFileExists()
	{
		File basePath = FileHelper.getExternalFile(getContext(), "LoggerLink", "");
		File defBackupFile = new File(basePath, "loggerLinkBackup.xml");
		File backupFile = new File(basePath, "loggerLink.bkp");

		return defBackupFile.exists() || backupFile.exists();
	}
}
