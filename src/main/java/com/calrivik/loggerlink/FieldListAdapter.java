package com.calrivik.loggerlink;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class FieldListAdapter extends ArrayAdapter<FieldValue>{

   // Note: Activity is the 'owner' of the row
   private final Activity myActivity;
   private final List<FieldValue> fieldList;


   /**
    * Constructor
    *
    * Initialises myActivity and fieldList and calls the constructor on the base class.
    *
    * @param activity the owning activity
    * @param fieldValues the field values to show
    */
   public FieldListAdapter(Activity activity, List<FieldValue> fieldValues) {
      super(activity, R.layout.datafield_layout, fieldValues);
      myActivity=activity;
      fieldList=fieldValues;
   }// constructor
   

   /*
    * (non-Javadoc)
    * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
    */
   @Override
   public View getView(int position, View convertView, ViewGroup parent) {

      LayoutInflater inflater = myActivity.getLayoutInflater();
      View rowView;

      if (convertView == null)
         rowView = inflater.inflate(R.layout.datafield_layout, null,true);
      else
         rowView = convertView;

      try
      {
         // Get the present row and display it
         FieldValue tableRow = fieldList.get(position);
         if (tableRow != null)
         {
            // set Name
            TextView tvName = (TextView) rowView.findViewById(R.id.tv_numeric_fieldname);
            if(tableRow.getNewName().equals(""))
               tvName.setText(tableRow.getName());
            else
               tvName.setText(tableRow.getNewName());

            // set Value
            TextView tvValue = (TextView) rowView.findViewById(R.id.tv_numeric_fieldvalue);
            if(tableRow.isBoolean())
            {// Alternative text for the logical type

               if(tableRow.getValue().equalsIgnoreCase("true")){
                  tvValue.setText("true");
               }
               else{
                  tvValue.setText("false");
               }
            }
            else{ //Value is not a logical, so show the original value.
               tvValue.setText(tableRow.getFormattedValue());
            }// else

         }// if

      }// try
      catch (Exception Ex)
      {
      }

      return rowView;

   }// get view
}
