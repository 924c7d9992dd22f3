/*
 * Dialog for choosing how a program file runs: run now, run on power up, and whether existing data
 * files are kept or deleted. The host calls setRunOptions before the dialog is shown, because
 * onCreateDialog fills the view from that file info; after recreation the values come from the
 * saved state. OK packs the checkbox choices into runOpts and the file choice and program name
 * into an intent, then calls the host's onOkClick, where getRunOpts and getFileOptionsData read
 * them. The host activity must implement RunOptionsDialogListener, or attaching throws.
 */
package com.calrivik.loggerlink;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class RunOptionsDialog extends DialogFragment  {
	
    /**
     * Set only when OK is pressed; until then getRunOpts returns 0 and getFileOptionsData returns
     * null.
     */
    int runOpts;
    Intent runOptions;
    View myView;
    DriveFileInfo myFileInfo;
    /**
     * Name of the current program, used in the delete label; an empty string selects the generic
     * label.
     */
    String runNowProg;

    public interface RunOptionsDialogListener {
        public void onOkClick(DialogFragment dialog);
        public void onCancelClick(DialogFragment dialog);
    }

    // Use this instance of the interface to deliver action events
    RunOptionsDialogListener mListener;

    // Override the Fragment.onAttach() method to instantiate the RunOptionsDialogListener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the RunOptionsDialogListener so we can send events to the host
            mListener = (RunOptionsDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString());
        }
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.run_options);
        
        LayoutInflater inflater = getActivity().getLayoutInflater();
        myView = inflater.inflate(R.layout.runoptions, null);

	    // Restores the values from setRunOptions after recreation, before showRunOptions reads
	    // them.
	    if (savedInstanceState != null)
	    {
	        myFileInfo = savedInstanceState.getParcelable("FileInfo");
	        runNowProg = savedInstanceState.getString("CurrProg");
	    }
        showRunOptions();
        
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(myView)
               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
		    	{
		               @Override
		               public void onClick(DialogInterface dialog, int id) 
			           {
			        	   // Starts from 0x0A; run now adds 2 and run on power up adds 4, so both
			        	   // checked gives 0x10 (16), and neither checked leaves 10.
			        	   runOpts = 0x0A;
			        	   // Set run now
			        	   CheckBox cb = (CheckBox)myView.findViewById(R.id.cb_run_now);
		        		   if (cb.isChecked())
		        			   runOpts += 2;
		        		   
			        	   // Set run on power up
		        		   cb = (CheckBox)myView.findViewById(R.id.cb_run_on_powerup);
		        		   if (cb.isChecked())
		        			   runOpts += 4;

		        		   runOptions = new Intent();
		      			  
		      			   // Set options for handling existing files 
                           RadioButton rb = (RadioButton)myView.findViewById(R.id.rb_keep_files);
		        		   // CardOpt is true for keeping files and false otherwise, which covers
		        		   // the delete choice.
		        		   if(rb.isChecked())
		        			   runOptions.putExtra("CardOpt", true);
		      			   else
		        			   runOptions.putExtra("CardOpt", false);
		        		   
		      			   // myFileInfo must still be set here.
		      			   runOptions.putExtra("ProgName", myFileInfo.getName());
		        		   
		        		   // Results are stored before the callback, so the host can read them
		        		   // inside onOkClick.
		        		   mListener.onOkClick(RunOptionsDialog.this);
		               }
		           })
               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
		    	{
                       public void onClick(DialogInterface dialog, int id) 
	    	           {
                           mListener.onCancelClick(RunOptionsDialog.this);
                       }
                   }
               );      
        return builder.create();
    }

    /**
     * Must be called before the dialog is shown, because onCreateDialog reads both values.
     */
    public void setRunOptions(String currProg, DriveFileInfo dfi)
    {
		myFileInfo = dfi;
	    runNowProg = currProg;
    }
    
    private void showRunOptions()
    {
		boolean runNow = myFileInfo.getRunNow();
		boolean runOnPowerUp = myFileInfo.getRunOnPowerUp();

	    TextView tv = (TextView)myView.findViewById(R.id.tv_runops_program_name);
	    tv.setText(myFileInfo.getName());
		
	    // Set the delete data files button label
	    RadioButton rb = (RadioButton)myView.findViewById(R.id.rb_delete_files);
	    // A non-empty current program is named in the label: the delete text, a space, then its
	    // name.
	    if (!"".equals(runNowProg))
		   rb.setText(getString(R.string.delete_data_files) + " " + runNowProg);
	    else
		   rb.setText(getString(R.string.delete_any_data_files));

        CheckBox cb = (CheckBox)myView.findViewById(R.id.cb_run_now);
        // Checked before the listener is attached, so setting the initial state does not call
        // EnableRunOptions.
        cb.setChecked(runNow);
	    
	    cb.setOnCheckedChangeListener(
	    	new CompoundButton.OnCheckedChangeListener() {
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	            {
	        		EnableRunOptions(isChecked);
	            }
	        }
	    );

	    cb = (CheckBox)myView.findViewById(R.id.cb_run_on_powerup);
	    cb.setChecked(runOnPowerUp);
	}  
    
    /**
     * Enables or greys out both file radio buttons together; only the run-now listener calls it,
     * so the buttons keep their layout state until that box is toggled.
     */
    private void EnableRunOptions(boolean isEnabled)
    {
	    RadioButton rb = (RadioButton)myView.findViewById(R.id.rb_keep_files);
	    rb.setEnabled(isEnabled);
	  	if (isEnabled)
	       rb.setTextColor(getResources().getColor(R.color.black));
	  	else
	       rb.setTextColor(getResources().getColor(R.color.grayText));
	  	
	    rb = (RadioButton)myView.findViewById(R.id.rb_delete_files);
	    rb.setEnabled(isEnabled);
	  	if (isEnabled)
		   rb.setTextColor(getResources().getColor(R.color.black));
	  	else
	   	   rb.setTextColor(getResources().getColor(R.color.grayText));
    }
    
    public Intent getFileOptionsData()
    {
    	return runOptions;
    }
    
    public int getRunOpts()
    {
    	return runOpts;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
        // Saved so a recreated dialog can refill its view without setRunOptions being called
        // again.
        outState.putParcelable("FileInfo", myFileInfo);
        outState.putString("CurrProg", runNowProg);
    }
}
