/*
 * Shows one labelled input field per setting component so the user can enter or edit a single line
 * item, then returns the edited values joined into one string. onCreate reads the component
 * descriptions and an optional current value from the launching intent's extras. It builds a label
 * and an EditText for each description, then fills the fields by splitting the current value on
 * the components' prefix and postfix characters. Field texts survive recreation under value_N
 * keys. Choosing save wraps each field in its component's prefix and postfix, joins them, and
 * returns the result under NewValue with RESULT_FIRST_USER.
 */
package com.calrivik.loggerlink;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SettingAddLineItem  extends ConnectedActivity {
	
	/**
	 * Ids for the two action-bar items, created in onCreateOptionsMenu and matched in
	 * onOptionsItemSelected.
	 */
	private final int SAVE = Menu.FIRST;
	private final int CANCEL = SAVE + 1;
	
	/**
	 * The lists run in parallel: the EditText at index k belongs to the description at index k,
	 * and applyChanged relies on that pairing when it wraps each value.
	 */
	List<EditText> editList;
	List<SettingDescription> descList;
	String settingName;
	String helpInfo;
	
	
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// Saves each field's text by position. onCreate restores them by the same index, but only
		// when the saved count does not exceed the number of fields it rebuilt.
		for (int i = 0; i < editList.size(); i++) {
			EditText et = editList.get(i);
			String value = et.getText().toString();
			state.putString("value_" + i, value);
		}
		state.putInt("numValues", editList.size());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_add_item);
		
		int numValues;
		
		Bundle bundle = getIntent().getExtras();
		helpInfo = bundle.getString("helpInfo");
		settingName = bundle.getString("header");
		int currEditText = 0;
		
		ActionBar actionBar = getActionBar();
		if(actionBar != null){
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(settingName);
		}		
		
		LinearLayout ll = (LinearLayout)findViewById(R.id.ll_add_setting_item);
		editList = new ArrayList<EditText>();
		descList = new ArrayList<SettingDescription>();
		int numDescriptions = bundle.getInt("numDescriptions");
		//Create the delimiters from the descriptions
		String delimeters = "[";
		// Each description adds a label and an input field to the layout, in order. Its prefix and
		// postfix also go into the character class used to split the current value.
		for(int i = 0; i < numDescriptions; i++){
			SettingDescription desc = bundle.getParcelable("settingDesc_" + i);
			descList.add(desc);
			TextView nameLabel = new TextView(this);
			nameLabel.setText(desc.getName());
			ll.addView(nameLabel);
			
			EditText editText = new EditText(this);
			editText.setHint(desc.getDefaultValue());
			// Component types 4, 5, 6, 8 and 9 get a signed decimal keypad, and types 1 to 3 get
			// an unsigned one. Any other type gets a multi-line text field.
			if(desc.getCompType()==4 || desc.getCompType()==5 ||
					desc.getCompType()==6 || desc.getCompType()==9  || desc.getCompType()==8){
		        editText.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED
		        		|InputType.TYPE_NUMBER_FLAG_DECIMAL);
			}
			else if (desc.getCompType()==1 || desc.getCompType()==2 || desc.getCompType()==3){
		        editText.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
			}
			else{
		        editText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI
		        		|InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			}
			editList.add(editText);
			ll.addView(editText);
			
			//Collect the delimeters
			String prefix = desc.getPrefix();
			// A prefix or postfix is appended only if its text is not already in the class, and an
			// empty one is always skipped. For example, "(" with "," followed by "" with ")" gives
			// "[(,)]".
			if(!delimeters.contains(prefix))
			{
				delimeters += prefix;
			}
			
			String postfix = desc.getPostfix();
			if(!delimeters.contains(postfix))
			{
				delimeters += postfix;
			}
		}
		
		//Create the regex expression
		delimeters = delimeters + "]";

		// Only a fresh start takes the value from the intent. After recreation the saved field
		// texts are used, so the user's edits are not overwritten.
		if(savedInstanceState == null){
			//Retrieve the current values to edit
			String newText = bundle.getString("currValue");
			if(newText != null){
				// A length above 2 means at least one delimiter character sits between the
				// brackets. Otherwise the whole value goes into the first field.
				if(delimeters.length() > 2)
				{
					int offset = 0;
					// With more than one component, "(3,7)" split on "[(,)]" gives ["", "3", "7"].
					// The offset of 1 skips the empty leading piece, so the fields get 3 and 7.
					if(descList.size() > 1)
						offset = 1;
					
					String[] separated = newText.split(delimeters);
					// The count is bounded by both the pieces left after the offset and the number
					// of fields. Extra pieces are ignored, and fields without a piece keep showing
					// their hint.
					int numEdits = Math.min(separated.length - offset, editList.size());
					for(int i = 0; i< numEdits; i++)
					{
						String temp = separated[i + offset];
						editList.get(i).setText(temp);
					}
				}
				else
					editList.get(0).setText(newText);
			}
		}
		else{
			numValues = savedInstanceState.getInt("numValues");
			// If more values were saved than fields exist, nothing is restored and every field
			// starts empty.
			if(numValues <= editList.size()){
				while(currEditText < numValues)
				{
					String newText = savedInstanceState.getString("value_" + currEditText);
					editList.get(currEditText).setText(newText);
					currEditText++;
				}
			}
		}

		// RESULT_OK is the default. Only applyChanged replaces it with RESULT_FIRST_USER, which is
		// the code the caller checks before reading new data.
		setResult(RESULT_OK);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, SAVE, 0, getString(R.string.save)).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		menu.add(0, CANCEL, 0, getString(R.string.cancel)).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM  | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		super.onCreateOptionsMenu(menu);
		return(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(!super.onOptionsItemSelected(item)){
			switch (item.getItemId()) {
			// applyChanged must run before finish so the caller receives the result.
			case SAVE:
				applyChanged();
				finish();
				break;
				
			case CANCEL:
				finish();
				return true;
				
			// The up arrow behaves like back and keeps the RESULT_OK result, so nothing is
			// returned.
			case android.R.id.home:
				onBackPressed();
				return true;
			}
		}
			return false;
	}
	
	private void applyChanged() {
		Intent i = new Intent();
		String resultList = "";
		for (int k = 0; k < editList.size(); k++) {
			EditText et = editList.get(k);
			SettingDescription desc = descList.get(k);
			String value = et.getText().toString();
			// For example, "3" and "7" under the descriptions above become "(3,7)", the same shape
			// onCreate splits. An empty field gives "(,7)", which the caller rejects.
			value = desc.getPrefix() + value + desc.getPostfix();
			resultList += value;
		}
		
		i.putExtra("NewValue", resultList);
		setResult(RESULT_FIRST_USER, i);
	}
}
