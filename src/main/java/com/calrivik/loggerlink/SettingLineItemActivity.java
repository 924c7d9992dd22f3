/*
 * Lists the line items of a repeatable setting and lets the user add, edit or delete them before
 * returning the values. Each item is one string built by wrapping consecutive raw values in their
 * components' prefixes and postfixes. An "add setting" placeholder row is kept last while there
 * are fewer items than the repeat count. Long-clicking a row, or tapping the placeholder's icon,
 * opens SettingAddLineItem; its NewValue result replaces the edited item or is appended. Tapping
 * any other row's icon deletes that row. Save splits every item back into flat item_N values and
 * returns them with RESULT_FIRST_USER.
 */
package com.calrivik.loggerlink;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SettingLineItemActivity extends ConnectedListActivity {
	/**
	 * Display strings in list order, possibly ending with the placeholder. The adapter renders
	 * this same list, so each change here must be followed by notifyDataSetChanged.
	 */
	List<String> itemsList;
	ArrayAdapter<String> adapter;
	List<SettingDescription> descList;
	String settingName;
	String helpInfo;
	/**
	 * The maximum number of items. The placeholder is offered only while the list is below it.
	 */
	int repeatCount;
	/**
	 * The row being edited, or -1 when adding. It is saved across recreation because the edit
	 * result arrives only after the child activity returns.
	 */
	int itemIndex = 0;
	
	private final int SAVE = Menu.FIRST;
	private final int CANCEL = SAVE + 1;
	
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		int userAddedItems = 0;
		// Skips the placeholder but keys values by list index. The placeholder is only ever
		// appended last, so the saved keys run from 0 to numValues-1, as the restore loop expects.
		for(int i = 0; i < itemsList.size(); i++){
			if(!itemsList.get(i).equalsIgnoreCase(getString(R.string.add_setting))){
				String value = itemsList.get(i);
				state.putString("value_" + i, value);
			
				userAddedItems ++;
			}
		}
		state.putInt("numValues", userAddedItems);
		state.putInt("itemIndex", itemIndex);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_items);
		
		int itemCount = 0;
		int numItems;
		String settingItem = "";
		Bundle bundle = getIntent().getExtras();
		helpInfo = bundle.getString("HelpInfo");
		settingName = bundle.getString("SettingName");
		repeatCount = bundle.getInt("repeatCount");
		
		ActionBar actionBar = getActionBar();
		if(actionBar != null){
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(settingName);
		}

		//Build the subheader and the item data
		descList = new ArrayList<SettingDescription>();
		int numDescriptions = bundle.getInt("numDescriptions");
		String subHead = "";
		// With components "(" Start "," and "" End ")", the subheader reads "(Start, End) ".
		for(int i = 0; i < numDescriptions; i++){
			SettingDescription desc = bundle.getParcelable("settingDesc_" + i);
			descList.add(desc);
			
			subHead+=desc.getPrefix();
			subHead+=desc.getName();
			subHead+=desc.getPostfix();
			subHead+=" ";
		}
		
		TextView tv = (TextView) findViewById(R.id.tv_setting_item_subheader);
		tv.setText(subHead);
		
		itemsList = new ArrayList<String>();
		
		if(savedInstanceState == null){
			// Raw values arrive flat as item_0 onwards, and each run of descList.size() values
			// forms one item. With two components, values 3, 7, 1, 2 give "(3,7)" and "(1,2)".
			numItems = bundle.getInt("numItems");
			while(itemCount < numItems)
			{
				int currDesc = itemCount % descList.size();
				SettingDescription desc = descList.get(currDesc);
				settingItem += desc.getPrefix();
				settingItem += bundle.getString("item_" + itemCount);
				settingItem += desc.getPostfix();
				if(currDesc == descList.size() - 1)
				{
					itemsList.add(settingItem);
					settingItem = "";
				}
				itemCount++;
			}
		}
		else{
			itemIndex = savedInstanceState.getInt("itemIndex");
			numItems = savedInstanceState.getInt("numValues");
			while(itemCount < numItems)
			{
				//Retrieve the items
				settingItem = savedInstanceState.getString("value_" + itemCount);
				if(settingItem != null)
				{
					itemsList.add(settingItem);
				}
				itemCount++;
			}			
		}
		
		// The placeholder is added only while more items may be added.
		if(itemsList.size() < repeatCount)
		{
			includeAddItem();
		}
		
		adapter = new SettingLineItemAdapter(this, itemsList);
		setListAdapter(adapter);
		
		ListView lv = (ListView) findViewById(android.R.id.list);
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent,
					View view, int position, long id) {
				
				// Stored first because EditLineItem reads the current value from this row, and
				// onActivityResult later replaces it.
				itemIndex = position;
				
				if(itemsList.get(itemIndex).equalsIgnoreCase(getString(R.string.add_setting))){
					//When "Add Setting is long clicked, treat it as a short click
					EditLineItem(false);
				}
				else{
					EditLineItem(true);
				}
				return true;
			}
		});
		setResult(RESULT_OK);
	}
	
	private void ApplyChanges() {
		Intent i = new Intent();
		int size = itemsList.size();
		int valueCount = 0;
		
		for (int k = 0; k < size; k++) {
			String value = itemsList.get(k);
			value = value.toString();
			if(value.equalsIgnoreCase(getString(R.string.add_setting)))
				continue;
			
			//Create the regex expression
			String delimeters = "[";
			
			// Builds the same delimiter character class as SettingAddLineItem, so each item splits
			// back into its raw values.
			for(int j = 0; j < descList.size(); j++)
			{
				String prefix = descList.get(j).getPrefix();
				if(!delimeters.contains(prefix))
				{
					delimeters += prefix;
				}

				String postfix = descList.get(j).getPostfix();
				if(!delimeters.contains(postfix))
				{
					delimeters += postfix;
				}
			}		
			
			//Create the regex expression
			delimeters = delimeters + "]";
			
			if(delimeters.length() > 2)
			{
				int offset = 0;
				// The same offset rule applies as in the editor. "(3,7)" yields two values, and
				// the next item continues at the following item_N number.
				if(descList.size() > 1)
					offset = 1;
				
				String[] separated = value.split(delimeters);
				int numEdits = separated.length;
				for(int j = offset; j < numEdits; j++){
					i.putExtra("item_" + valueCount, separated[j]);
					valueCount++;
				}
			}
			else
			{
				i.putExtra("item_" + valueCount,  value);
				valueCount++;
			}
		}
		// numItems counts the flat values, which matches the item_N layout that onCreate reads.
		i.putExtra("numItems", valueCount);
		setResult(RESULT_FIRST_USER, i);
	}
	
	public void onEditLineItem(View view)
	{
		// The tag is the row position, which the adapter sets on each row's icon.
		int index = (Integer)view.getTag();
		itemIndex = index;
		String lineItem = itemsList.get(index);
		if(lineItem.equalsIgnoreCase(getString(R.string.add_setting))){
			EditLineItem(false);
		}
		else{
			// Deleting a row always frees space, so the placeholder is put back at the end even
			// when the list was full.
			itemsList.remove(itemIndex);
			includeAddItem();
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Removing first keeps at most one placeholder, and it is always last.
	 */
	private void includeAddItem() {
		removeAddItem();
		itemsList.add(getString(R.string.add_setting));
	}
	
	
	private void removeAddItem() {
		int size = itemsList.size();
		for(int i = 0; i < size; i++)
		{
			if(itemsList.get(i).equalsIgnoreCase(getString(R.string.add_setting))){
					itemsList.remove(i);
					break;
			}
		}
	}

	
	/**
	 * Editing passes the selected item so the editor can split it into fields. Adding sets
	 * itemIndex to -1 so that onActivityResult appends the result instead of replacing a row.
	 */
	public void EditLineItem(boolean Edit)
	{
		int requestCode;
		// Go to the activity to get the values
		Intent intent = new Intent(this, SettingAddLineItem.class);
		intent.putExtra("header", settingName);
		intent.putExtra("helpInfo", helpInfo);
		String currValue = "";
		if(Edit)
		{
			requestCode = 0;
			currValue = itemsList.get(itemIndex);
			intent.putExtra("currValue", currValue);
		}
		else{
			itemIndex = -1;
			requestCode = 1;
		}
		
		intent.putExtra("numDescriptions", descList.size());
		for(int i = 0; i < descList.size(); i++){
			intent.putExtra("settingDesc_" + i, descList.get(i));
		}
		startActivityForResult(intent, requestCode);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_FIRST_USER)
		{
			Bundle bundle = data.getExtras();
			String newValue = bundle.getString("NewValue");
			// A comma straight after "(" or straight before ")" marks an empty field from the
			// editor. Such a value is refused with a toast and the list stays unchanged.
			if(newValue.contains("(,") || newValue.contains(",)"))
			{
				//We have a blank value that needs to be flagged
				Utility.showToastLong(this, R.string.blank_value);
			}
			else
			{
				// Replacing means removing the old row and appending the new one, so an edited
				// item moves to the end. The placeholder is then removed and re-added only if
				// there is still room.
				if(!(itemIndex == -1)){
		        	itemsList.remove(itemIndex);
		        }
				itemsList.add(newValue);
				removeAddItem();
				if(itemsList.size() < repeatCount)
				{
					includeAddItem();
				}
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, SAVE, 0, getString(R.string.save)).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		menu.add(0, CANCEL, 0, getString(R.string.cancel)).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		super.onCreateOptionsMenu(menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(!super.onOptionsItemSelected(item)){
			switch (item.getItemId()) {
			case SAVE:
				ApplyChanges();
				finish();
				break;
				
			case CANCEL:
				finish();
				return true;
				
			case android.R.id.home:
				onBackPressed();
				return true;
			}
		}
			return false;
	}
}
