/*
 * Shows a date picker inside an alert dialog and reports the chosen date back to the hosting
 * activity. The start date comes from saved state when the dialog is recreated. Otherwise it comes
 * from the arguments set by newInstance, and failing that it is today. onSaveInstanceState writes
 * the picker's current values under the same keys, so the user's choice survives recreation. Month
 * is zero-based throughout, matching Calendar.MONTH.
 */
package com.calrivik.loggerlink;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class DatePickerDialogFragment extends DialogFragment
{
	/**
	 * The hosting activity must implement this interface; the Set button casts the activity to
	 * this type, so any other host throws ClassCastException.
	 */
	static public interface DatePickerListener
	{
		public void onDateSet(int year, int month, int day);
	}

	DatePicker datePicker;

	/**
	 * The date travels in fragment arguments rather than constructor fields, so the framework can
	 * recreate the fragment with it.
	 */
	public static DatePickerDialogFragment newInstance(int year, int month, int day)
	{
		DatePickerDialogFragment frag = new DatePickerDialogFragment();
		Bundle args = new Bundle();
		args.putInt("year", year);
		args.putInt("month", month);
		args.putInt("day", day);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		if (savedInstanceState != null)
		{
			year = savedInstanceState.getInt("year");
			month = savedInstanceState.getInt("month");
			day = savedInstanceState.getInt("day");
		}
		else
		{
			// If no arguments were set, these calls throw and the empty catch keeps today's date.
			try
			{
				year = getArguments().getInt("year");
				month = getArguments().getInt("month");
				day = getArguments().getInt("day");
			} catch(Exception ex) {}
		}

		datePicker = new DatePicker(getActivity());
		datePicker.init(year, month, day, null);
		// Hiding the calendar view leaves only the picker's field controls in the dialog.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			datePicker.setCalendarViewShown(false);

		return new AlertDialog.Builder(getActivity())
			.setTitle(getActivity().getString(R.string.set_date))
			.setPositiveButton(R.string.set, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface arg0, int arg1)
				{
					// Clearing focus first commits any value still being typed into a picker field
					// before it is read.
					datePicker.clearFocus();
					DatePickerListener listener = (DatePickerListener)getActivity();
					listener.onDateSet(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
				}
			})
			.setView(datePicker)
			.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("year", datePicker.getYear());
		outState.putInt("month", datePicker.getMonth());
		outState.putInt("day", datePicker.getDayOfMonth());
	}
}
