/*
 * Dialog that lets the user rename a logged field, override its units and choose a display
 * precision, then hands the result back to the host activity. Its state travels as one
 * "*"-separated string in the order name, newName, units, newUnits, precision. The host loads that
 * string with setFieldValues before the dialog is shown and reads it back with getFieldValues once
 * onOkClick fires. The OK handler copies the edited views into the fields before calling the
 * listener, so the host sees the new values. Across configuration changes both that string and the
 * raw view contents are saved in the bundle and restored in onCreateDialog.
 */
package com.calrivik.loggerlink;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class FieldOptionsDialog extends DialogFragment {

    /* The activity that creates an instance of this dialog fragment must
       implement this interface in order to receive event callbacks.
       Each method passes the DialogFragment in case the host needs to query it. */
    public interface FieldOptionsDialogListener {
        /**
         * Called after the OK handler has stored the edited name, units and precision, so the host
         * can read them through getFieldValues on the passed dialog.
         */
        public void onOkClick(DialogFragment dialog);
        /**
         * Called on Cancel; the fields keep whatever was loaded before the dialog opened.
         */
        public void onCancelClick(DialogFragment dialog);
    }

    // Use this instance of the interface to deliver action events
    FieldOptionsDialogListener mListener;

    /**
     * Inflated layout, kept so the button handlers and onSaveInstanceState can find the edit boxes
     * and the spinner.
     */
    View myView;
    String fieldName = "";
    /**
     * A single space in newName or newUnits is shown like an empty string, as no override, when
     * the dialog opens.
     */
    String newName = "";
    String fieldUnits = "";
    String newUnits = "";
    /**
     * -1 selects the default spinner entry, 0 and up select a fixed precision, and anything below
     * -1 hides the precision selector.
     */
    int precision = -1;
    int index = -1;

    // Override the Fragment.onAttach() method to instantiate the FieldOptionsDialogListener
    @Override
    public void onAttach(Activity activity) {
        // The host must implement FieldOptionsDialogListener; otherwise a ClassCastException
        // carrying the activity's description is thrown on attach.
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the FieldOptionsDialogListener so we can send events to the host
            mListener = (FieldOptionsDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.field_options);
        // Inflated with a null parent because the AlertDialog supplies the container through
        // setView.
        myView = getActivity().getLayoutInflater().inflate(R.layout.field_options, null);
        final Spinner spinner = (Spinner) myView.findViewById(R.id.precision_spinner);

        // A non-null bundle means the dialog is being recreated, so the user's unsaved edits and
        // hints are restored instead of the model values.
        if (savedInstanceState != null) {

            // Restore settings from model
            setFieldValues(savedInstanceState.getString("FieldValue"));
            EditText title = (EditText) myView.findViewById(R.id.et_field_title);
            title.setText(savedInstanceState.getString("fieldTitle"));
            title.setHint(savedInstanceState.getString("fieldTitleHint"));
            EditText units = (EditText) myView.findViewById(R.id.et_field_units);
            units.setText(savedInstanceState.getString("fieldUnits"));
            units.setHint(savedInstanceState.getString("fieldUnitsHint"));
            spinner.setSelection(savedInstanceState.getInt("position", 0));

        } else {

            // Show current field setup
            EditText newTitle = (EditText) myView.findViewById(R.id.et_field_title);
            // The hint always shows the original name, and the OK handler falls back to it when
            // the box is left empty.
            newTitle.setHint(fieldName);
            // With no override, or a one-space override, the box is prefilled with the original
            // name.
            if (newName.equals(" ") || newName.equals("")) {
                newTitle.setText(fieldName);
            } else {
                newTitle.setText(newName);
            }

            EditText newUnits = (EditText) myView.findViewById(R.id.et_field_units);
            newUnits.setHint(fieldUnits);
            if (this.newUnits.equals(" ") || this.newUnits.equals("")) {
                newUnits.setText(fieldUnits);
            } else {
                newUnits.setText(this.newUnits);
            }

        }

        // Setup Precision Selector
        TextView tv = (TextView) myView.findViewById(R.id.tv_field_precision);
        // FieldValue stores -2 for non-float fields, so the selector is hidden for them.
        if (precision < -1) {
            spinner.setVisibility(View.GONE);
            tv.setVisibility(View.GONE);
        } else {
            spinner.setVisibility(View.VISIBLE);
            tv.setVisibility(View.VISIBLE);
            if (precision == -1) {
                spinner.setSelection(0);
            } else {
                // The spinner position is precision + 1 because position 0 is the default entry;
                // precision 2 selects position 3.
                spinner.setSelection(precision + 1);
            }
        }

        // Set the layout for the dialog
        builder.setView(myView)
                // Add action buttons
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Save the values to use later
                        EditText newTitle = (EditText) myView.findViewById(R.id.et_field_title);
                        newName = newTitle.getText().toString();
                        // An empty box takes the hint, which is the original name, while a single
                        // space becomes an empty string.
                        if (newName.equals("")) {
                            newName = newTitle.getHint().toString();
                        } else if (newName.equals(" ")) {
                            newName = "";
                        }

                        EditText newUnits = (EditText) myView.findViewById(R.id.et_field_units);
                        FieldOptionsDialog.this.newUnits = newUnits.getText().toString();
                        if (FieldOptionsDialog.this.newUnits.equals("")) {
                            FieldOptionsDialog.this.newUnits = newUnits.getHint().toString();
                        } else if (FieldOptionsDialog.this.newUnits.equals(" ")) {
                            FieldOptionsDialog.this.newUnits = "";
                        }

                        // Get Precision value
                        try {
                            // Reverses the mapping used when showing the dialog: position 0 gives
                            // -1, and position 3 gives 2.
                            Spinner precision_spinner = (Spinner) myView.findViewById(R.id.precision_spinner);
                            if (precision_spinner.getSelectedItemPosition() == 0) {
                                precision = -1;
                            } else {
                                precision = precision_spinner.getSelectedItemPosition() - 1;
                            }
                        } catch (Exception e) {
                            // Any failure while reading the spinner falls back to the default
                            // precision.
                            precision = -1;
                        }

                        // Fired only after the name, units and precision have all been written
                        // back into the fields.
                        mListener.onOkClick(FieldOptionsDialog.this);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onCancelClick(FieldOptionsDialog.this);
                    }
                });
        return builder.create();
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Save values to preserve during config change
        savedInstanceState.putString("FieldValue", getFieldValues());
        EditText titleText = (EditText) myView.findViewById(R.id.et_field_title);
        savedInstanceState.putString("fieldTitle", titleText.getText().toString());
        savedInstanceState.putString("fieldTitleHint", titleText.getHint().toString());
        EditText unitsText = (EditText) myView.findViewById(R.id.et_field_units);
        savedInstanceState.putString("fieldUnits", unitsText.getText().toString());
        savedInstanceState.putString("fieldUnitsHint", unitsText.getHint().toString());
        Spinner fieldPrecision = (Spinner) myView.findViewById(R.id.precision_spinner);
        savedInstanceState.putInt("position", fieldPrecision.getSelectedItemPosition());
    }

    public void setFieldValues(String settings) {
        // The character class makes "*" a literal rather than a regex quantifier. A string with
        // fewer than five parts throws ArrayIndexOutOfBoundsException, and a non-numeric fifth
        // part throws NumberFormatException.
        String[] s = settings.split("[*]");
        fieldName = s[0];
        newName = s[1];
        fieldUnits = s[2];
        newUnits = s[3];
        precision = Integer.parseInt(s[4]);
    }

    public String getFieldValues() {
        // Produces the layout setFieldValues parses: fieldName "Temp", newName "Air", units "C",
        // newUnits "" and precision 1 give "Temp*Air*C**1".
        return fieldName + "*" + newName + "*" + fieldUnits + "*" + newUnits + "*" + precision;
    }

}
