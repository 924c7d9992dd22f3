package com.calrivik.loggerlink;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

// =================================================================================
// Used to prompt for the polling interval.
// =================================================================================
public class IntervalPickerDialog extends DialogFragment {
	
	/* The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks.
	 * Each method passes the DialogFragment in case the host needs to query it. */
	public interface IntervalPickerDialogListener {
	
		public void onCancelClick(DialogFragment dialog);
		public void onIntervalOkClick(DialogFragment dialog);
	}
	
	AlertDialog.Builder builder;
    IntervalPickerDialogListener mListener;
    int pollInterval;
    int timeUnitIndex;  // Index into the spinner for the time units selected
	View myView;
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    // Verify that the host activity implements the callback interface
	    try {
	        // Instantiate the IntervalPickerDialogListener so we can send events to the host
	    	mListener = (IntervalPickerDialogListener) activity;
	    } catch (ClassCastException e) {
	        // The activity doesn't implement the interface, throw exception
	        throw new ClassCastException(activity.toString());
	    }
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    // Use the Builder class for convenient dialog construction
	    builder  = new AlertDialog.Builder(getActivity());
	    builder.setTitle(getString(R.string.select_polling_interval));

	    // Get the layout inflater
	    LayoutInflater inflater = getActivity().getLayoutInflater();

	    // Inflate and set the layout for the dialog
	    // Pass null as the parent view because its going in the dialog layout
	    myView = inflater.inflate(R.layout.interval_picker, null);
	    Spinner timeSpinner = (Spinner) myView.findViewById(R.id.interval_spinner);
	    timeSpinner.setSelection(timeUnitIndex);
	    
	    EditText et = (EditText) myView.findViewById(R.id.et_interval);
	    et.setText(Integer.toString(pollInterval));

	    builder .setView(myView) 

	    // Add action buttons
	           .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   EditText et = (EditText) myView.findViewById(R.id.et_interval);
	            	   try {
	            		   pollInterval = Integer.valueOf(et.getText().toString());
	            	   } catch (NumberFormatException e) {
	            		   // an empty or too large number keeps the interval as it was
	            	   }
	            	   Spinner spinner = (Spinner) myView.findViewById(R.id.interval_spinner);
	            	   timeUnitIndex = spinner.getSelectedItemPosition();
	            	   if ((timeUnitIndex > 2) || (timeUnitIndex < 0))
	            		   timeUnitIndex = 0;
	                   mListener.onIntervalOkClick(IntervalPickerDialog.this);
	               }
	           })
	           .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                   mListener.onCancelClick(IntervalPickerDialog.this);
	               }
	           });      
	    
	    return builder.create();
	}
	
	public void SetInterval(int currentInterval, int index) {
		pollInterval = currentInterval;
		timeUnitIndex = index;
		if ((timeUnitIndex > 2) || (timeUnitIndex < 0))
			timeUnitIndex = 0;
	}
	
	public int GetInterval() {
		return pollInterval;
	}
	
	public int GetIndex() {
		return timeUnitIndex;
	}
}
