/*
 * A dialog whose time picker starts at the given hour and minute and, on the Set button, reports
 * the picked time to the hosting activity, which must implement TimePickerListener. The starting
 * time comes from the arguments. After recreation it comes from the state written by
 * onSaveInstanceState, so a time being edited survives rotation.
 */
package com.calrivik.loggerlink;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

public class TimePickerDialogFragment extends DialogFragment
{
	static public interface TimePickerListener
	{
		public void onTimeSet(int hourOfDay, int minute);
	}

	TimePicker timePicker;

	public static TimePickerDialogFragment newInstance(int hourOfDay, int minute)
	{
		TimePickerDialogFragment frag = new TimePickerDialogFragment();
		Bundle args = new Bundle();
		args.putInt("hour", hourOfDay);
		args.putInt("minute", minute);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The saved state uses the same hour and minute keys as the arguments, so either bundle
		// can feed the picker.
		Bundle state = savedInstanceState != null ? savedInstanceState : getArguments();

		timePicker = new TimePicker(getActivity());
		timePicker.setHour(state.getInt("hour"));
		timePicker.setMinute(state.getInt("minute"));

		return new AlertDialog.Builder(getActivity())
			.setTitle(getActivity().getString(R.string.set_clock))
			.setPositiveButton(R.string.set, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface arg0, int arg1)
				{
					// Clearing focus commits a value still being typed in the picker before it is
					// read.
					timePicker.clearFocus();
					// The cast throws ClassCastException if the hosting activity does not
					// implement TimePickerListener.
					TimePickerListener listener = (TimePickerListener)getActivity();
					listener.onTimeSet(timePicker.getHour(), timePicker.getMinute());
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.setView(timePicker)
			.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("hour", timePicker.getHour());
		outState.putInt("minute", timePicker.getMinute());
	}
}
