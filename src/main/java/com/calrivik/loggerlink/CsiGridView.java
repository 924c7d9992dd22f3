/*
 * Draws a scrollable table of records from a RecordCollectionDelegate: a coloured header row of
 * field names over alternately shaded data rows, with column widths that grow to fit the measured
 * text. The scroll position is kept in originX and originY, pixel offsets that are zero or
 * negative. Touch moves, gesture scrolls, flings and the vertical seek bar all change these
 * offsets and clamp them against the gridBounds fields. A fling is driven by a Scroller, which is
 * ticked by a ValueAnimator or, on older platforms, from onDraw. openFile starts indexing and
 * shows a progress dialog, and onIndexingCompleted then calls initializeGridView to derive row and
 * page counts and set up the seek bar. screenWidth, screenHeight, actionBarHeight, parentWidth and
 * verticalSeekBar are public and set from outside, so page sizes computed before they are set come
 * out as zero.
 */
package com.calrivik.loggerlink;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.Scroller;
import android.widget.SeekBar;

import com.calrivik.graph.CsiFont;

import java.util.List;

public class CsiGridView extends View implements View.OnTouchListener, indexingListener {

	private Paint headerPaint;
	public CsiFont gridFont;

	private String[] cols;
	private String fileName; private String destDir ;

	private int[] colWidths;
	
	
	private Paint oddRowPaint;
	private Paint evenRowPaint;

	private Scroller mScroller;
	private int lastScrollY; // where the fling was at its last tick

	private int NUM_ROWS = 0, NUM_COLS = 0;
	public int rowsPerPage = 0;
	public int screenWidth=0;
	public int screenHeight =0;
	public int actionBarHeight=0;
	public int nonDrawablePortion=0;
	
    

    public String fileType="";

    private int firstRow = 0, lastRow = 20;
	/**
	 * Offsets of the grid's top-left corner from the view's. Once clamped, originY lies between
	 * -gridBoundsbottom and 0, and originX lies between -(gridBoundsright minus the visible width)
	 * and 0.
	 */
	private float originX = 0, originY = 0;
    public VerticalSeekBar verticalSeekBar=null;
    
	private int fullWidth=0;
    /**
     * Left and top stay 0. Right becomes fullWidth, and bottom becomes the largest vertical
     * scroll; the 1200 values set in the constructor are placeholders until initializeGridView
     * runs.
     */
    private long gridBoundstop=0,gridBoundsleft=0,gridBoundsbottom=0,gridBoundsright=0;
    /**
     * Set while backSetSeekBar moves the bar, so the listener does not write that progress back
     * into originY.
     */
    private boolean backSettingProgress = false;
    private seekBarChangeListener changeListener = new seekBarChangeListener();
	private  Context ctx;
	private Rect bounds = new Rect();
	/**
	 * Rectangle of the first header cell, recorded in onDraw and hit-tested in onTouch.
	 */
	private Rect timeBounds= new Rect();
	private Rect textrect = new Rect();
	private Paint textPaint;
	/**
	 * Records which branch onFling took: 2 when the finger moved up, 1 when it moved down.
	 */
	public int scrollDirection =2;
	private Activity ll;
	protected ProgressDialog indexingDialog;
	private GestureDetector mDetector;
	
	
	/**
	 * 1 lists rows from the start of the collection with an up arrow in the header; 2 lists them
	 * from the end with a down arrow.
	 */
	public int direction=1;
	
	private VelocityTracker vTracker = null;
	


	private ValueAnimator mScrollAnimator;

	public int parentWidth=0;
	
	private  RecordCollectionDelegate recordCollection =null;
	

	
	

	public CsiGridView(Context context) {
		super(context);
		this.ctx = context;
		// The cast requires the context to be an Activity; any other context throws
		// ClassCastException here.
		ll = (Activity) context;
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		indexingDialog = null;
		this.setOnTouchListener(this);
		headerPaint = new Paint();
		
		headerPaint.setColor(Color.argb(255, 0, 127, 255));
		
		gridBoundsleft=0;
		gridBoundstop=0;
		gridBoundsright=1200;
		gridBoundsbottom=1200;
		

		try {
			// Stores the display metrics in CsiFont before the font is built; any failure is
			// swallowed.
			Display display = ((WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			DisplayMetrics dm = new DisplayMetrics();
			display.getMetrics(dm);
			CsiFont.display_metrics = dm;
		} catch (Exception e)
		{}
		gridFont=new CsiFont();
		gridFont.typeface = Typeface.defaultFromStyle(Typeface.NORMAL);
		gridFont.size += 2;
		gridFont.set_font(headerPaint);
		Rect boundsTemp = new Rect();
		
		// row height derived from the tallest glyph extents of the grid font
		headerPaint.getTextBounds("Mgy|~_^", 0, 7, boundsTemp);
		int out_text_height = boundsTemp.bottom - boundsTemp.top;
		// For example, glyph bounds 16 px tall give ROW_HEIGHT 28.
		ROW_HEIGHT = (int) (1.75 * out_text_height);
		nonDrawablePortion=actionBarHeight*2;
		
		// screenHeight is still 0 here, so rowsPerPage starts at 0 until initializeGridView
		// recomputes it.
		rowsPerPage = (screenHeight - nonDrawablePortion-0) / ROW_HEIGHT;
		
		if (!isInEditMode() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
		
		
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			mScroller = new Scroller(this.getContext());
		} else {
			AccelerateInterpolator linear_interpolator = new AccelerateInterpolator();
			// To make fling animation abruptly end
			mScroller = new Scroller(this.getContext(),
					linear_interpolator, true);
		}
		// Applied before any fling has started.
		mScroller.extendDuration(2000);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
		// The animated value itself is ignored; each frame only calls tickScrollAnimation.
		mScrollAnimator = ValueAnimator.ofFloat(0, 1);
		mScrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				tickScrollAnimation();
				
			}
		});
		}
		
		mDetector = new GestureDetector(this.getContext(),
				new GestureListener());
		// Disabling long press keeps a held finger from being taken over by the detector.
		mDetector.setIsLongpressEnabled(false);

	}


	/**
	 * Returns true only when the reader reports type "TOA5". In that case this view listens for
	 * indexing events, shows the dialogs and starts indexing, and the grid is built later in
	 * onIndexingCompleted. Any other non-null type is stored in fileType. A null type, or
	 * unreadable files, returns false.
	 */
	public boolean openFile (String fName, String dest_dir){
		fileName=fName; destDir = dest_dir;
		if (FileHelper.canReadFiles()) {
		      TOA5FileReader toReader = new TOA5FileReader(destDir,fileName);
		      this.toa5FileReader = toReader;

		      if (toReader.file_type!=null) {
		         if (toReader.file_type.equals("TOA5")) {
		            recordCollection = toReader;
		            this.toa5FileReader.listenToIndexingEvents(this);
		            this.showProgressDialog();
		            this.toa5FileReader.generate_index(ctx);
		            return (true);
		         }
		         else
		        	 fileType =  toReader.file_type;
		      }
		}

		return (false);
	}

	

	/**
	 * Builds the grid at once, with no indexing step.
	 */
	public void setRecordCollection(RecordCollectionDelegate recordCollection) {
		this.recordCollection = recordCollection;
		initializeGridView();
	}

	public RecordCollectionDelegate getRecordCollection() {
		return recordCollection;
	}

	private void initializeGridView() {
		NUM_ROWS = (int)recordCollection.getRowCount();
		NUM_COLS = (int)recordCollection.getFieldCount();

		// Example: screenHeight 800, nonDrawablePortion 100 and ROW_HEIGHT 28 give 25 rows. With
		// only 10 records the page shrinks to 10 rows and lastRow becomes 9.
		rowsPerPage = (screenHeight - nonDrawablePortion)
				/ ROW_HEIGHT;
		if (NUM_ROWS < rowsPerPage) {
			rowsPerPage = NUM_ROWS;
		}
		firstRow = 0;
		lastRow = rowsPerPage - 1;
		
		
		cols = new String[NUM_COLS];
		colWidths = new int[NUM_COLS];
		if (lastRow > NUM_ROWS) {
			lastRow = NUM_ROWS;
		}
		// A mismatch is only logged; the loop still reads getFieldCount names.
		if(recordCollection.getFieldNames().size()!=(int)recordCollection.getFieldCount()) Log.i("CsiGridView","size of FieldNames does not equal FieldCount.");
		for (int j = 0; j < (int)recordCollection.getFieldCount(); j++) { 
			cols[j] = (String) recordCollection.getFieldNames().get(j);
		}
		
		initializePaints();
		// Measures the header and the first page of rows.
		detectColWidths(0,rowsPerPage);
		gridBoundsright=fullWidth;
		// Largest scroll: all rows minus the visible area plus three rows of slack. Example: 100
		// rows × 28 − 700 + 84 = 2184 px.
		gridBoundsbottom=(NUM_ROWS*ROW_HEIGHT)-(screenHeight- nonDrawablePortion)+ROW_HEIGHT*3;
		setupSeekBar();

		invalidate();
	}

	/**
	 * The seek bar is not moved here.
	 */
	public void resetView() {
		originX = 0;
		originY = 0;
		invalidate();
	}

	private TOA5FileReader toa5FileReader;
	private int ROW_HEIGHT=30;

	/**
	 * Widens colWidths to fit the column names and rows start_key through start_key+num_lines,
	 * both inclusive, then sums them into fullWidth. Widths never shrink. Example: start 98, one
	 * line, 100 rows covers rows 98 and 99.
	 */
	private void detectColWidths(int start_key, int num_lines) {
		Rect bounds = new Rect();
		String str;
		for (int j = 0; j < cols.length; j++) {
			
			str = this.cols[j]+"0";
			if (str == null)
				str = new String("col" + j);
			gridFont.set_font(this.textPaint);
			this.textPaint.getTextBounds(str, 0, str.length(), bounds);

			// Width comes from headerPaint's measureText, padded by the appended "0".
			int size = (int) this.headerPaint.measureText(str);

			if (size > colWidths[j]) {
				colWidths[j] = size;
			}
		}


		if (recordCollection.getRowCount() > 0) {
			int endItem = start_key + num_lines;
			if (endItem >= recordCollection.getRowCount())
				endItem = (int) recordCollection.getRowCount() - 1;


			for (int i = start_key; i <= endItem; i++) {
				int colNum = colWidths.length;
				List rec = recordCollection.get_record(i);
				if (rec != null) {
					// A record shorter than the column count only widens its own fields.
					colNum = Math.min(rec.size(), colWidths.length);
				}
				for (int j = 0; j < colNum; j++) {

					
					
					String gridString;
					if (rec != null) {
						// A null field concatenates to "null0", so it is measured as that text.
						gridString = (String) rec.get(j)+"0";
					}
					else {
						gridString = "";
					}
					this.textPaint.getTextBounds(gridString, 0, gridString.length(), bounds);
					// Data cells get 20% more than their measured width.
					int size = (int) (1.2f * this.headerPaint.measureText(gridString));

					if (size > colWidths[j]) {
						colWidths[j] = size;
					}
				}
			}
			
			fullWidth=0;
			for (int i=0;i<cols.length;i++){
				fullWidth+=colWidths[i];
			}
			gridBoundsright=fullWidth;
		}
	}

	private void initializePaints() {

		textPaint = new Paint();
		textPaint.setColor(Color.BLACK);
		
		evenRowPaint = new Paint();
		evenRowPaint.setColor(Color.argb(255, 195, 217, 255));
		oddRowPaint = new Paint();
		oddRowPaint.setColor(Color.argb(255, 255, 255, 247));
	}

	/**
	 * The gesture detector sees each event first. The manual handling below runs only when the
	 * detector did not consume the event, and then the event is always reported as handled.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		boolean result = mDetector.onTouchEvent(event);
		if (!result){
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (this.vTracker == null) {
					this.vTracker = VelocityTracker.obtain();
				}
				else {
					this.vTracker.clear();
				}
				this.vTracker.addMovement(event);
				// touching the first header cell toggles the sort direction
				if (this.timeBounds.contains((int) event.getX(),
						(int) event.getY())) {
					if (this.direction == 1)
						this.direction = 2;
					else
						this.direction = 1;
					
					NUM_ROWS = (int)recordCollection.getRowCount();
					NUM_COLS = (int)recordCollection.getFieldCount();
					if (NUM_ROWS < rowsPerPage) {
						rowsPerPage = NUM_ROWS;
					}
					firstRow = 0;
					// onDraw recomputes lastRow, so this value is only provisional.
					lastRow = rowsPerPage;
					invalidate();
					break;
				}else break;

					

			case MotionEvent.ACTION_MOVE:
				this.vTracker.addMovement(event);
				// Velocity is in pixels per 250 ms, capped at 1000, and a third of it is applied
				// per event. A finger at 600 px/s gives 150, so the step is 50 px.
				this.vTracker.computeCurrentVelocity(250, (float) 1000.);
				float x_step = vTracker.getXVelocity() / 3;
				float y_step = vTracker.getYVelocity() / 3;

				// Only the dominant axis moves on each event.
				if (StrictMath.abs(x_step) > StrictMath.abs(y_step)) {
					this.originX += x_step;
					if (-this.originX < gridBoundsleft) {
						originX = gridBoundsleft;
					}
					// Keeps the visible width, the screen minus the seek bar, inside fullWidth.
					if (-this.originX + screenWidth-this.verticalSeekBar.getWidth() > gridBoundsright) {
						originX = -(gridBoundsright - screenWidth+ this.verticalSeekBar.getWidth());
					}
				} else {
					this.originY += y_step;
					if (-this.originY < gridBoundstop) {
						originY = gridBoundstop;
					}
					if (-this.originY > gridBoundsbottom) {
						originY = -gridBoundsbottom;
					}
				}
				if (this.verticalSeekBar != null) {
					// The bar's progress equals the whole rows scrolled: originY -280 with
					// ROW_HEIGHT 28 gives 10.
					backSetSeekBar((int) -originY / ROW_HEIGHT);
				}
				// A grid narrower than the screen stays pinned to the left edge.
				if (fullWidth < screenWidth)
					originX = 0;

				invalidate();
				break;

			// Falls through so that up and cancel both recycle the tracker.
			case MotionEvent.ACTION_UP:
				


			case MotionEvent.ACTION_CANCEL:
				try {
					
					this.vTracker.recycle();
					this.vTracker = null;
				} catch (IllegalStateException ie) {
					ie.printStackTrace();
				}

				break;
				
			}
			return true;
		}
		return result;
	}
	public void setupSeekBar() {
		if (verticalSeekBar != null) {
			
			NUM_ROWS =(int) recordCollection.getRowCount();
			// Once the bar has been laid out, the area it does not cover becomes the non-drawable
			// portion.
			if(verticalSeekBar.getHeight()>0)nonDrawablePortion=screenHeight-verticalSeekBar.getHeight();
			
			rowsPerPage = (screenHeight - nonDrawablePortion)
					/ ROW_HEIGHT;
			// Example: 100 rows and a 25-row page give a maximum of 77.
			verticalSeekBar.setMax(NUM_ROWS-rowsPerPage+2);
			verticalSeekBar.setProgress(0);
			
			// Hidden when every row fits on one page.
			if((NUM_ROWS-rowsPerPage)<0)
				verticalSeekBar.setVisibility(View.INVISIBLE);
			else verticalSeekBar.setVisibility(View.VISIBLE);
			verticalSeekBar.setMinimumWidth(50);
			verticalSeekBar.setBackgroundColor(Color.DKGRAY);
			verticalSeekBar.setOnSeekBarChangeListener(changeListener);

		}
	}
	/**
	 * Recomputes the page size and scroll limit from whatever screen sizes the caller has set;
	 * column widths are not re-measured.
	 */
	public void orientationChanged(){
		rowsPerPage = (screenHeight - nonDrawablePortion)
				/ ROW_HEIGHT;
		gridBoundsbottom=(NUM_ROWS*ROW_HEIGHT)-(screenHeight- nonDrawablePortion)+ROW_HEIGHT*3;

		if (this.verticalSeekBar != null) {
			backSetSeekBar((int) -originY / ROW_HEIGHT);
		}
		if (fullWidth < screenWidth)
			originX = 0;

		invalidate();
	}

	private void backSetSeekBar(int v) {
		backSettingProgress = true;
		this.verticalSeekBar.setProgress(v);
		// Re-issues the bar's current size through its onSizeChanged after the progress changes.
		this.verticalSeekBar.onSizeChanged(
				this.verticalSeekBar.getWidth(),
				this.verticalSeekBar.getHeight(), 0, 0);

		backSettingProgress = false;
	}
	
	
	public void onDraw(Canvas canvas) {
		
		// Nothing is drawn until both the collection and the column names exist.
		if (recordCollection == null | cols == null)
			return;
		float y_pos = 0;
		long first_display_row = 0;
		long origY = Math.round(originY);
		y_pos = -origY;

		// When every row fits on one page there is no vertical offset.
		if ((int) recordCollection.getRowCount() <= rowsPerPage) {
			
			firstRow=0;
		    y_pos=0;	
		} else {
			first_display_row = (int) (-origY / ROW_HEIGHT);
			if(first_display_row<0) first_display_row=0;
			// The remainder shifts rows by part of a row. For originY -290 and ROW_HEIGHT 28, the
			// first row is 10 and y_pos is -10; each row adds ROW_HEIGHT before it is drawn, so
			// row 10's top lands at 19, partly under the header.
			y_pos = Math.round(originY%ROW_HEIGHT);
		}
		firstRow = (int) first_display_row;
		int display_row = firstRow;
		if (direction == 1) {
			// The loop draws up to rowsPerPage+1 rows; lastRow only picks which rows to measure,
			// so widths grow as the user scrolls.
			lastRow = firstRow + rowsPerPage+1;
			if (lastRow >= (int)recordCollection.getRowCount())
				lastRow = (int)recordCollection.getRowCount();
			detectColWidths(lastRow-1, 1);
		} else {
			// reversed order: rows are counted back from the end of the collection
			lastRow = (int) (recordCollection.getRowCount() - firstRow);
			// Example: 100 rows, firstRow 10 and a 25-row page give lastRow 90 and firstRow 65.
			// The loop then visits rows 90 down to 65.
			firstRow = lastRow - rowsPerPage;
			display_row = firstRow;
			detectColWidths(firstRow, 1);
		}
		if (lastRow > NUM_ROWS) {
			lastRow = NUM_ROWS;
		}
		int row_id = 0;
		int displayHeight = rowsPerPage ;
		
			for (long dRows = 0; dRows <= displayHeight; dRows++) {
				row_id = display_row;

				if (direction == 1) {
					row_id += dRows;
				} else {
					row_id += (displayHeight - dRows);
				}
				// Skipped rows do not advance y_pos, so the remaining rows close up.
				if (row_id >= recordCollection.getRowCount() || row_id < 0)
					continue;
				

				List<String> rec = recordCollection.get_record(row_id);
				
				if (rec == null) {
					continue;
				}
				

				y_pos += ROW_HEIGHT;
				bounds.top = (int) y_pos + 1;

				bounds.bottom = bounds.top + ROW_HEIGHT;

				long x_pos=Math.round(originX);
				
				
				for (int j = 0; j < cols.length; j++) {
				
					int field_num = j;

					bounds.left = (int) x_pos;
					x_pos += colWidths[j];
					bounds.right = (int) (x_pos) - 1;
					
				
					// Cells wholly off-screen horizontally are not drawn, but x_pos has already
					// moved past them.
					if ((bounds.left) >= this.screenWidth || bounds.right <= 0) 
						continue;
				if(rec!=null){
					// Shading follows row_id parity, so each colour stays with its record while
					// scrolling.
					if (row_id % 2 == 0)
						canvas.drawRect(bounds, evenRowPaint);
					else
						canvas.drawRect(bounds, oddRowPaint);

					String out_str;
					float x;
					
					out_str = String.valueOf(' ');
					// A field missing from the record is drawn as a single space.
					if (field_num < rec.size()) {
						out_str = (String) rec.get(field_num);
					}

					// Columns after the first are right-aligned, leaving a margin the width of "
					// .". The first column starts at its left edge.
					if ( j != 0) {
						
						x = this.gridFont.measure_text(
								out_str + " .",
								this.textPaint).width();
						x = bounds.right - x;
						this.gridFont
								.draw_text(
										out_str,
										x,
										bounds.top
												+ (int) (0.25 * ROW_HEIGHT),
										canvas,
										textPaint);

					} else {
						this.gridFont
								.draw_text(out_str, 
										bounds.left,
										bounds.top + (int) (0.25 * ROW_HEIGHT),
										canvas, textPaint);
					}
				}	
				}

			}

		// The header is drawn after the rows so it covers rows scrolled beneath it. It follows
		// originX but stays at the top.
		long _x=Math.round(originX);
		for (int j = 0; j < cols.length; j++) {
			bounds.left = (int) _x;
			bounds.top = 0;
			bounds.bottom = ROW_HEIGHT + 1;

			_x += colWidths[j];
			bounds.right = (int) (_x) - 1;

			canvas.drawRect(bounds, this.headerPaint);
			String s;
			if (j == 0) {
				this.timeBounds.set(bounds);
				
				if (this.direction == 1)
					s = cols[j]+ " \u25b2";
				else
					s = cols[j] + " \u25bc";
				// Header text is centred in its cell and coloured with oddRowPaint.
				this.textrect = this.gridFont.measure_text(s, oddRowPaint);
				this.gridFont.draw_text(s, bounds.centerX()
						- this.textrect.width() / 2, bounds.top
						+ (int) (0.2 * ROW_HEIGHT), canvas, oddRowPaint);
			} else {
				this.textrect = this.gridFont.measure_text(cols[j], oddRowPaint);
				this.gridFont
						.draw_text(cols[j], bounds.centerX()
								- this.textrect.width() / 2, bounds.top
								+ (int) (0.2 * ROW_HEIGHT), canvas, oddRowPaint);
			}
			

			
		}

		// With no animator, each draw advances the fling and posts another draw until the scroller
		// finishes.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			tickScrollAnimation();
			if (!mScroller.isFinished()) {
				this.postInvalidate();
			}
		}
		return;
	}
	
	private void showProgressDialog(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // The sleep question is asked only while the preference has no stored value. It opens
        // alongside the progress dialog.
        if(!prefs.contains(ApplicationPrefs.PREVENT_SLEEP)){
        	   AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
               builder.setTitle(R.string.prevent_sleep_question);
               builder.setMessage(R.string.ask_prevent_sleep);
               builder.setPositiveButton(R.string.yes,
                       new DialogInterface.OnClickListener() {
                           public void onClick(
                                   DialogInterface dialog,
                                   int which) {
                               
                               ApplicationPrefs.getInstance().setPreventSleep(true);
                               
                           }
                       });
               builder.setNegativeButton(
                               R.string.no,
                               new DialogInterface.OnClickListener() {
                                   public void onClick(
                                           DialogInterface dialog,
                                           int which) {
                                       ApplicationPrefs.getInstance().setPreventSleep(false);
                                   }
                               });
               builder.show();
        		
        }
		indexingDialog = new ProgressDialog(ctx);
		indexingDialog.setMessage(ctx.getString(R.string.indexing_file));
		// Back does not dismiss the progress dialog; its Cancel button finishes the hosting
		// activity.
		indexingDialog.setCancelable(false);
		indexingDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ll.finish();
					}
				});
		indexingDialog.show();
	}
	/**
	 * Drops the reference without dismissing the dialog.
	 */
	protected void indexingDialogCancel() {
		indexingDialog = null;
	}

	@Override
	public void onInitialRecordsIndexed() {

	}

	@Override
	public void onIndexingCompleted() {
		// Builds the grid from the finished index before closing the dialog.
		initializeGridView();
		if (indexingDialog != null) {
			indexingDialog.dismiss();
			indexingDialog = null;
		}
	}


	@Override
	public void onRecordsAdded(int num_added) {
			    
			    
			    NUM_ROWS=(int)recordCollection.getRowCount();
			    // Recomputes sizes from the seek bar's laid-out dimensions. The current scroll is
			    // kept and the bar is resynced to it.
			    nonDrawablePortion=screenHeight-verticalSeekBar.getHeight();
				rowsPerPage= (screenHeight - nonDrawablePortion)/ROW_HEIGHT;
				screenWidth = this.parentWidth - verticalSeekBar.getWidth();
				if((NUM_ROWS-rowsPerPage)<=0)
					verticalSeekBar.setVisibility(View.INVISIBLE);
				else verticalSeekBar.setVisibility(View.VISIBLE);

				if (NUM_ROWS < rowsPerPage) {
					rowsPerPage = NUM_ROWS;
				}
				
				gridBoundsbottom=(NUM_ROWS*ROW_HEIGHT)-(screenHeight- nonDrawablePortion)+ROW_HEIGHT*3;

				
				verticalSeekBar.setMax(NUM_ROWS - rowsPerPage + 2);	
				if (this.verticalSeekBar != null) {
					this.backSetSeekBar((int) -this.originY / ROW_HEIGHT);
				}
				
				invalidate();
				

	}
	
	private void setLayerToSW() {
		// Switches to a software layer; onScrollFinished calls this when a fling ends.
		if (!isInEditMode() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	private void setLayerToHW() {
		if (!isInEditMode() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
	}
	/**
	 * While the scroller runs, applies its change in Y to originY, clamps both axes and resyncs
	 * the bar. Once it finishes, stops the animator and drops to a software layer.
	 */
	private void tickScrollAnimation() {
		if (!mScroller.isFinished()) {
			if(mScroller.computeScrollOffset()){
			// Only the change since the last tick is applied: lastScrollY 0 and currY 40 lower
			// originY by 40, moving the content up.
			this.originY -= mScroller.getCurrY()- lastScrollY;
			lastScrollY = mScroller.getCurrY();
			if (-this.originX < gridBoundsleft) {
				originX = gridBoundsleft;
			}
			if (-this.originX + screenWidth - verticalSeekBar.getWidth() > gridBoundsright) {
				originX = -(gridBoundsright - screenWidth + verticalSeekBar
						.getWidth());
			}
			if (-this.originY < gridBoundstop) {
				originY = gridBoundstop;
			}
			if (-this.originY > gridBoundsbottom) {
				originY = -gridBoundsbottom;
			}
			if (this.verticalSeekBar != null) {
				backSetSeekBar((int) -originY / ROW_HEIGHT);
			}
			if (fullWidth < screenWidth)
				originX = 0;

			invalidate();
			}
		}else {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				mScrollAnimator.cancel();
			}
			onScrollFinished();
		}
	}


	private void onScrollFinished() {
		setLayerToSW();
	}


	
	public class seekBarChangeListener implements
			android.widget.SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (!backSettingProgress) {
				// Progress is counted in whole rows: progress 10 with ROW_HEIGHT 28 sets originY
				// to -280.
				originY = -progress * ROW_HEIGHT;
				if (-originY < gridBoundstop) {
					originY = gridBoundstop;
				}
				if (-originY > gridBoundsbottom) {
					originY = -gridBoundsbottom;
				}

				invalidate();
			}
			// The bar is redrawn whether or not the change came from backSetSeekBar.
			seekBar.invalidate();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			
			
		}

	}


	private class GestureListener extends GestureDetector.SimpleOnGestureListener{

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// The distances are the previous position minus the current one, so subtracting them
			// moves the content with the finger along the dominant axis.
			if (StrictMath.abs(distanceX) > StrictMath.abs(distanceY)) {
				
				originX -= distanceX;
			} else {
				originY -= distanceY;
			}
			if (-originX < gridBoundsleft) {
				originX = gridBoundsleft;
			}
			if (-originX + screenWidth - verticalSeekBar.getWidth() > gridBoundsright) {
				originX = -(gridBoundsright - screenWidth + verticalSeekBar
						.getWidth());
			}
			if (-originY < gridBoundstop) {
				originY = gridBoundstop;
			}
			if (-originY > gridBoundsbottom) {
				originY = -gridBoundsbottom;
			}
			if (verticalSeekBar != null) {
				backSetSeekBar((int) -originY / ROW_HEIGHT);
			}
			if(fullWidth< screenWidth)originX=0;
		
			invalidate();

			return true;
		}


		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			Log.d("Scroller onFling", velocityX + " " + velocityY);
			// Only changes in Y are applied, so the start point sets how far the fling can run
			// within 0..gridBoundsbottom. An upward fling starts at 0 and counts upward; a
			// downward one starts at the bottom and counts down.
			if (velocityY < 0) {
				scrollDirection=2;
				mScroller.fling(0, 0, (int)(velocityX/ 3), (int)(-velocityY /3),
						(int) gridBoundsleft,(int) gridBoundsright, (int) gridBoundstop,
						(int) gridBoundsbottom);
			} else {
				scrollDirection=1;
				mScroller.fling(0, (int)gridBoundsbottom, (int)(velocityX / 3), (int)(-velocityY / 3),
						(int) gridBoundsleft, (int) gridBoundsright, (int) gridBoundstop,
						(int) gridBoundsbottom);
			}
			// Starting from the fling's start point makes the first tick's change relative to it.
			lastScrollY = mScroller.getStartY();
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				mScrollAnimator.setDuration(1000);
				mScrollAnimator.start();
			}


			return true;
		}

	}




}
