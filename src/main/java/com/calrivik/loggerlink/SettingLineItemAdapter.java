/*
 * Renders each line-item string as a row with an icon: an add icon for the "Add Setting" row and a
 * trash icon for every other row. Each icon is tagged with its row position, so a click handler on
 * the icon, such as onEditLineItem, can find the row.
 */
package com.calrivik.loggerlink;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class SettingLineItemAdapter extends ArrayAdapter<String>{
	private final Activity myActivity;
	private final List<String> lineItemList;

	public SettingLineItemAdapter(Activity activity, List<String> lineItems) {
		super(activity, R.layout.setting_line_item, lineItems);
		myActivity = activity;
		lineItemList = lineItems;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = myActivity.getLayoutInflater();
		View view;
		// A recycled row may be passed in, so its text, icon and tag are all reset on every call
		// below.
		if(convertView == null){
			view = inflater.inflate(R.layout.setting_line_item, null, true);
		}
		else{
			view = convertView;
		}
		TextView lineItem = (TextView) view.findViewById(R.id.tv_setting_line_item);
		lineItem.setText(lineItemList.get(position));
		
		ImageView ivLineItem = (ImageView) view.findViewById(R.id.iv_setting_line_item);
		String text = lineItem.getText().toString();
		// The text is compared case-insensitively against this literal.
		if(text.equalsIgnoreCase("Add Setting"))
			ivLineItem.setImageResource(R.drawable.ic_action_add_holo_light);
		else
			ivLineItem.setImageResource(R.drawable.ic_action_trash_holo_light);
		
		// The position is reset on each call because a recycled view still carries the tag from
		// its old position.
		ivLineItem.setTag(Integer.valueOf(position));
		
		return view;
	}
}
