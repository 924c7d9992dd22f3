/*
 * A DialogFragment that shows transfer progress in an AlertDialog built on the
 * file_transfer_progress layout. Its title and message arrive in the arguments Bundle made by
 * newInstance. Cancel is forwarded to the host activity, which must implement
 * FileTransferDialogListener. setProgress and setMessage only update views after onCreateDialog
 * has inflated myView; before that they do nothing.
 */
package com.calrivik.loggerlink;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class FileTransferDialog extends DialogFragment {
	
	public interface FileTransferDialogListener {
		void onTransferCancelClick (DialogFragment dialog);
	}
	
	FileTransferDialogListener mListener;
	AlertDialog.Builder builder;
	View myView = null;
	
		
	public  FileTransferDialog () {
		
	}
	
	/**
	 * Use this rather than the bare constructor so title and message survive in the fragment
	 * arguments that onCreateDialog reads.
	 */
	public static FileTransferDialog newInstance(String title, String message) {
		FileTransferDialog progressDialog = new FileTransferDialog();
		
	    Bundle args = new Bundle();
	    args.putString("title", title);
	    args.putString("message", message);
	    progressDialog.setArguments(args);
	    
	    return progressDialog;
	}
	
	@Override
	public void onAttach (Activity activity) {
		super.onAttach(activity);
		
		try {
			// A host that does not implement the listener fails here with a ClassCastException
			// carrying the activity's string form.
			mListener = (FileTransferDialogListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException (activity.toString());
		}
		
	}
	
	@Override
	public Dialog onCreateDialog (Bundle savedInstance) {
		
		builder = new AlertDialog.Builder(getActivity());
		// A default title that the argument title replaces below; it stays only if reading the
		// arguments throws.
		builder.setTitle(getString(R.string.getting_files));
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		
		myView = inflater.inflate(R.layout.file_transfer_progress, null);
		
		builder.setView(myView)
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick (DialogInterface dialog, int id) {
				mListener.onTransferCancelClick(FileTransferDialog.this);
			}
		});

		// Any failure while reading arguments or setting the message is swallowed, leaving the
		// default title and an empty file name view.
		try {
			
			Bundle mArgs = getArguments();
			String title = mArgs.getString("title");
			String message = mArgs.getString("message");
		
			builder.setTitle(title);
			
	        TextView filename = (TextView) myView.findViewById(R.id.tv_transfer_file_name);
	        
	        filename.setText(message);
	        
		} catch (Exception e) {}
		
		return builder.create();
		
	}
	
	public void setProgress (int file_count, int file_number) {
        
		if (myView != null) {
		
			// Integer percentage, e.g. file 3 of 8 gives 300/8 = 37; file_count must be non-zero
			// or the division throws ArithmeticException.
			int percent = file_number*100/file_count;
			TextView text = (TextView) myView.findViewById(R.id.tv_transfer_percent);
			text.setText(percent + " %");
	        
	    	TextView num = (TextView) myView.findViewById(R.id.tv_transfer_progress);
	        num.setText(file_number + "/" + file_count);
	        
	        // fill progress bar
	        ProgressBar progBar = (ProgressBar) myView.findViewById(R.id.pb_progress);
	        progBar.setProgress(percent);
		}
	}
	
	public void setMessage (String message) {
		
		if (myView != null) {
	        TextView filename = (TextView) myView.findViewById(R.id.tv_transfer_file_name);	        
	        filename.setText(message);
		}
	}
	
	public void setTitle (String title) {
		// builder is set only in onCreateDialog, so calls made before the dialog is created are
		// ignored.
		if (builder != null) {
			this.getDialog().setTitle(title);
		}
	}
	
}
