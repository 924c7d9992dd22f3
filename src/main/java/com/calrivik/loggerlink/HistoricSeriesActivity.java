/*
 * Edits the display settings of one graph series in a form and hands the edited copy back to the
 * caller as an activity result. The series arrives as a serialized "Series" extra, or from the
 * saved instance state after recreation, and lives in tempSeries while the screen is open.
 * seriesToScreen fills the widgets from tempSeries and screenToSeries reads them back into it. The
 * result stays RESULT_CANCELED unless the Save menu item runs screenToSeries and returns the copy
 * with RESULT_OK. Both seek bars hold one hundred times the whole-number value they stand for, so
 * the thumb moves smoothly yet snaps to whole steps on release.
 */
package com.calrivik.loggerlink;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

public class HistoricSeriesActivity extends LoggerLinkActivity
{
	/**
	 * Menu item ids passed to menu.add and matched as case labels in onOptionsItemSelected, so
	 * they must differ from each other and from android.R.id.home.
	 */
	private final int SAVE = 1;
	private final int CANCEL = 2;
	
	/**
	 * Working copy of the series being edited; it reaches the caller only on Save, so Cancel or
	 * Back discard the edits.
	 */
	HistoricSetup.Series tempSeries;
	
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set up the action bar.
        final ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);		
		}
        
        setContentView(R.layout.historic_series);
        
        // Set up front so that leaving by Cancel, Back or the home button reports RESULT_CANCELED
        // with no data; only Save replaces it.
        setResult(RESULT_CANCELED);
        
        // A saved state holds the edits captured by onSaveInstanceState, so after recreation it is
        // preferred over the intent's original series.
        if (savedInstanceState == null) {
        	// Get the requested series setting.
            Intent intent = getIntent();
            tempSeries = (HistoricSetup.Series)intent.getSerializableExtra("Series");
        } else {
        	tempSeries = (HistoricSetup.Series)savedInstanceState.getSerializable("Series");
        }
        
        // Set initial screen data based on this series.
        if (actionBar != null)
            actionBar.setTitle(tempSeries.columnName);
        // Runs before the seek bar listeners are attached, so setting their progress here does not
        // go through onProgressChanged; seriesToScreen writes the value labels itself instead.
        seriesToScreen();
        
        SeekBar seekbar = (SeekBar) findViewById(R.id.SeekBarLineWidth);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Integer division shows the whole step the thumb has passed: progress 250 shows 2
            // while dragging.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                TextView value = (TextView) findViewById(R.id.textViewLineWidthValue);
            	value.setText(String.valueOf(progress / 100));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {}

            public void onStopTrackingTouch(SeekBar seekBar) {
            	// Snaps to the nearest multiple of 100 on release: 250 becomes Math.round(2.5f) *
            	// 100 = 300 and 149 becomes 100, so the value screenToSeries later reads is a
            	// whole step.
            	seekBar.setProgress(Math.round(seekBar.getProgress() / 100.0f) * 100);
            }
        });
        
        SeekBar seekbar2 = (SeekBar) findViewById(R.id.SeekBarSymbolSize);
        seekbar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Same step scheme as the line width bar, applied to the symbol size.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                TextView value = (TextView) findViewById(R.id.textViewSymbolSizeValue);
            	value.setText(String.valueOf(progress / 100));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {}

            public void onStopTrackingTouch(SeekBar seekBar) {
            	seekBar.setProgress(Math.round(seekBar.getProgress() / 100.0f) * 100);
            }
        });
        
        // Make sure the keyboard isn't brought up automatically.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
    
    @Override protected void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    	
    	// Copies the widgets into tempSeries first, so the bundle carries unsaved edits that
    	// onCreate then restores.
    	screenToSeries();
    	outState.putSerializable("Series", tempSeries);
    }

    /**
     * Writes each edited field of tempSeries into its widget; spinner positions follow the Series
     * constant numbering, so the adapters' item order must stay as built here.
     */
    private void seriesToScreen()
    {
    	EditText editText = (EditText)findViewById(R.id.EditTextSeriesTitle);
    	editText.setHint(tempSeries.columnName);
		editText.setText(tempSeries.title);

		// Any axis value other than 0 selects the right-axis button.
		if (tempSeries.axis == 0) {
	    	RadioButton radioButton = (RadioButton)findViewById(R.id.radio_button_left);
	    	radioButton.setChecked(true);
		} else {
	    	RadioButton radioButton = (RadioButton)findViewById(R.id.radio_button_right);
	    	radioButton.setChecked(true);
		}
        
        SeekBar seekBar = (SeekBar)findViewById(R.id.SeekBarLineWidth);
        // Progress is kept at 100 per unit: a line width of 3 sets progress 300.
        seekBar.setProgress(tempSeries.lineWidth * 100);
		
        TextView textView = (TextView)findViewById(R.id.textViewLineWidthValue);
        textView.setText(String.valueOf(tempSeries.lineWidth));
        
    	Spinner spinner = (Spinner)findViewById(R.id.spinnerLineColor);
    	ColorAdapter spinnerAdapter = new ColorAdapter(this, HistoricSetup.graphColors);
        spinner.setAdapter(spinnerAdapter);

        // getPosition gives -1 when the stored colour is not one of HistoricSetup.graphColors; the
        // spinner then keeps its default selection rather than being set out of range.
        int position = spinnerAdapter.getPosition(tempSeries.lineColor);
        if (position > -1) {
        	spinner.setSelection(position);
        }
        
        spinner = (Spinner)findViewById(R.id.spinnerLineStyle);
        // The five images are in LINE_STYLE_SOLID to LINE_STYLE_DASH_DOT_DOT order, so the spinner
        // position is the lineStyle value itself.
        spinner.setAdapter(new ImageAdapter(this, new int[] {
        			R.drawable.line_solid,
        			R.drawable.line_dash,
        			R.drawable.line_dot,
        			R.drawable.line_dash_dot,
        			R.drawable.line_dash_dot_dot }));
        spinner.setSelection(tempSeries.lineStyle);
        
        // Entries follow the POINT_STYLE_* constants 0 to 11 in order, so the spinner position
        // doubles as pointStyle; the no-point entry passes 0 as its image.
        ImageAndTextAdapter.ImageAndText[] symbolArray = { 
        	new ImageAndTextAdapter.ImageAndText(R.string.rectangle, R.drawable.graph_symbol_square),
        	new ImageAndTextAdapter.ImageAndText(R.string.circle, R.drawable.graph_symbol_circle),
        	new ImageAndTextAdapter.ImageAndText(R.string.triangle, R.drawable.graph_symbol_up_triangle),
			new ImageAndTextAdapter.ImageAndText(R.string.down_triangle, R.drawable.graph_symbol_down_triangle),
			new ImageAndTextAdapter.ImageAndText(R.string.cross, R.drawable.graph_symbol_cross),
			new ImageAndTextAdapter.ImageAndText(R.string.diagonal_cross, R.drawable.graph_symbol_diag_cross),
			new ImageAndTextAdapter.ImageAndText(R.string.star, R.drawable.graph_symbol_star),
			new ImageAndTextAdapter.ImageAndText(R.string.diamond, R.drawable.graph_symbol_diamond),
			new ImageAndTextAdapter.ImageAndText(R.string.point, R.drawable.graph_symbol_small_dot),
			new ImageAndTextAdapter.ImageAndText(R.string.no_point, 0),
			new ImageAndTextAdapter.ImageAndText(R.string.left_triangle, R.drawable.graph_symbol_left_triangle),
			new ImageAndTextAdapter.ImageAndText(R.string.right_triangle, R.drawable.graph_symbol_right_triangle)
        };
        spinner = (Spinner)findViewById(R.id.spinnerSymbolStyle);
        spinner.setAdapter(new ImageAndTextAdapter(this, R.layout.generic_textview, symbolArray));
        spinner.setSelection(tempSeries.pointStyle);
        
        spinner = (Spinner)findViewById(R.id.spinnerSymbolColor);
    	// A separate adapter instance from the line colour spinner, over the same colour list.
    	spinnerAdapter = new ColorAdapter(this, HistoricSetup.graphColors);
        spinner.setAdapter(spinnerAdapter);
        
        position = spinnerAdapter.getPosition(tempSeries.pointColor);
        if(position > -1) {
        	spinner.setSelection(position);
        }
        
        seekBar = (SeekBar)findViewById(R.id.SeekBarSymbolSize);
        seekBar.setProgress(tempSeries.pointSize * 100);
		
        textView = (TextView)findViewById(R.id.textViewSymbolSizeValue);
        textView.setText(String.valueOf(tempSeries.pointSize));
    }

    /**
     * Reverse of seriesToScreen: it overwrites the title, axis, styles, colours and sizes in
     * tempSeries but leaves columnName, tableName, dataType and valueOffset as received.
     */
    private void screenToSeries()
    {
    	EditText editText = (EditText)findViewById(R.id.EditTextSeriesTitle);
    	tempSeries.title = editText.getText().toString();

    	RadioButton radioButton =(RadioButton)findViewById(R.id.radio_button_left);
		// Left checked gives axis 0, otherwise axis 1, matching LEFT_AXIS and RIGHT_AXIS.
		if (radioButton.isChecked()) {
	    	tempSeries.axis = 0;
    	} else {
    		tempSeries.axis = 1;
    	}
        
        SeekBar seekBar = (SeekBar)findViewById(R.id.SeekBarLineWidth);
        // Integer division back to whole units; after the release snap this is exact, so 300 gives
        // 3.
        tempSeries.lineWidth = seekBar.getProgress() / 100;
		
    	Spinner spinner = (Spinner)findViewById(R.id.spinnerLineColor);
    	// The colour spinners hold the colour ints themselves, so the selected item is the colour,
    	// not its position.
    	tempSeries.lineColor = (Integer) spinner.getSelectedItem();
        
        spinner = (Spinner)findViewById(R.id.spinnerLineStyle);
        tempSeries.lineStyle = spinner.getSelectedItemPosition();
        
        spinner = (Spinner)findViewById(R.id.spinnerSymbolStyle);
        tempSeries.pointStyle = spinner.getSelectedItemPosition();
        
        spinner = (Spinner)findViewById(R.id.spinnerSymbolColor);
    	tempSeries.pointColor = (Integer) spinner.getSelectedItem();
    	
        seekBar = (SeekBar)findViewById(R.id.SeekBarSymbolSize);
        tempSeries.pointSize = seekBar.getProgress() / 100;
    }
    
    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
    	MenuItem menuItem;
    	
   		menuItem = menu.add(Menu.NONE, SAVE, 0, getString(R.string.save));
    	menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    	
		menuItem = menu.add(Menu.NONE, CANCEL, 0, getString(R.string.cancel));
    	menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    	
    	super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
    	// When the base class handles the item, this returns false without acting on it.
    	if (super.onOptionsItemSelected(item)) {
    		return false;
    	}
    	
    	switch (item.getItemId()) {
    	    // Reads the screen so the edits are in tempSeries, then returns it under the same
    	    // "Series" key the caller used.
    	    case SAVE:
    	       	// Get the history series values.
    	       	screenToSeries();
    	       	
    	       	Intent intent = new Intent();
    	       	intent.putExtra("Series", tempSeries);
                setResult(RESULT_OK, intent);
    			finish();
    	        break;
                
    	    case CANCEL:
    			finish();
    	        return true;
    	        
            case android.R.id.home:
            	// Back leaves the canceled result set in onCreate, so the home button discards
            	// edits just as Cancel does.
            	onBackPressed();
            	return true;

    	    default:
    	    	return false;
    	}
        
        return false;
    }
}
