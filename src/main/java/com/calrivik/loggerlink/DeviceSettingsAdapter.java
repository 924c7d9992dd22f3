/*
 * Builds one list row per SettingValue. Boolean types get a checkbox, and the rest get a text
 * value with an edit icon. Read-only settings hide the edit icon and disable the checkbox.
 * Modified settings get an asterisk and, when disruptive, a visible warning label. Rows are
 * recycled, so every branch sets each widget's visibility and text masking again.
 */
package com.calrivik.loggerlink;

import android.app.Activity;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrivik.pakbus.DevconfigCompBase;
import com.calrivik.pakbus.DevconfigCompDescString;

import java.util.List;

public class DeviceSettingsAdapter extends ArrayAdapter<SettingValue>
{
    private final Activity myActivity;
    private final List<SettingValue> settingsList;

    public DeviceSettingsAdapter(Activity activity, List<SettingValue> c)
    {
        super(activity, R.layout.setting_layout, c);
        myActivity = activity;
        settingsList = c;
    }
    
    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        LayoutInflater inflater = myActivity.getLayoutInflater();
        if (view == null)
           view = inflater.inflate(R.layout.setting_layout, null, true);
        
        ImageView iv = (ImageView)view.findViewById(R.id.iv_modify);
        // The row position is stored as a tag so that click handlers shared by all rows can tell
        // which setting's edit icon, checkbox or help icon was tapped.
        iv.setTag(Integer.valueOf(position));     
        CheckBox cb = (CheckBox)view.findViewById(R.id.cb_bool_setting);
        cb.setTag(Integer.valueOf(position));   
        TextView txtTitle = (TextView)view.findViewById(R.id.tv_setting_name);
        TextView txtContent = (TextView)view.findViewById(R.id.tv_setting_value);
        
        SettingValue sv = settingsList.get(position);
        int dataType = sv.getDataType();
        
		// Type 13 components carry a DevconfigCompDescString descriptor, which is cast to read its
		// password flag. A setting with no component is shown unmasked.
		if(dataType == 13)	// DevconfigCompDescString
		{
			DevconfigCompBase dcb = sv.getComponent();
			if(dcb != null)
			{
				// If it's a password, hide the text otherwise show it
				if(((DevconfigCompDescString)dcb.desc).password)
				{
					txtContent.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
				else
				{
					// Clearing the method here undoes masking left by an earlier password row in a
					// recycled view.
					txtContent.setTransformationMethod(null);
				}
			}
			else
			{
				txtContent.setTransformationMethod(null);
			}
		}
		else
		{
			txtContent.setTransformationMethod(null);
		}
		
		String txtName = sv.getName();
		TextView txtDisruptive = (TextView)view.findViewById(R.id.tv_disruptive);
		boolean isModified = sv.getModified();
		
		// The disruptive label appears only for settings that are both modified and disruptive;
		// every other row hides it.
		if(isModified) {
			txtName += "*";
		
			if(sv.isDisruptive())
			{
				txtDisruptive.setVisibility(View.VISIBLE);
			}
			else
			{
				txtDisruptive.setVisibility(View.GONE);
			}
		} else {
			txtDisruptive.setVisibility(View.GONE);
		}
				
		// Types 7 and 15 are drawn as checkboxes. Their text value is hidden below, and the
		// checked state comes from getBoolValue.
		Boolean isBooleanField = dataType == 7 || dataType == 15;
		
		if(sv.getReadOnly())
		{
			txtTitle.setText(txtName + " (Read Only)");
			iv.setVisibility(View.GONE);
			
			if(isBooleanField) {
				cb.setVisibility(View.VISIBLE);
				cb.setEnabled(false);
			}
			else {
				cb.setVisibility(View.GONE);
			}
		}
		else
		{
			txtTitle.setText(txtName);
			
			if(isBooleanField) {
				cb.setVisibility(View.VISIBLE);
				cb.setEnabled(true);
				iv.setVisibility(View.GONE);
			}
			else {
				cb.setVisibility(View.GONE);
				iv.setVisibility(View.VISIBLE);
			}
		}
		
		if(isBooleanField) {
			cb.setChecked(sv.getBoolValue());
			txtContent.setVisibility(View.GONE);
		}
		else {
			txtContent.setText(sv.getDataValue());
			txtContent.setVisibility(View.VISIBLE);
		}
		
		// The help icon is tagged on every row, whether read-only or not.
		iv = (ImageView)view.findViewById(R.id.iv_help);
		iv.setTag(Integer.valueOf(position));
    	return view;
    }
}
