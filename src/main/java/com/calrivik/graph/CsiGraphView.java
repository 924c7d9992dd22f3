package com.calrivik.graph;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * This manages the whole graph drawing, which is made slightly complex
 * by having three axes - bottom, left and right - shared by zero or more traces.
 */
 public class CsiGraphView extends View {
	 
	 // The ScaleGestureDetector and the variables below are used to detect a pinch
	  private ScaleGestureDetector gestureDetector;
	  private float scaleFactorX = 1.f,scaleFactorY = 1.f;
	  private float lastScaleFactorX = 1f,lastScaleFactorY = 1f;
	  private float focusX, focusY;

	  private Number orig_bottom_min, orig_bottom_max;
	  private Number orig_left_min, orig_left_max;
	 
	  private GestureDetector mDetector; // scrolling and tap gestures
	  private Scroller mScroller;
	  private int scroll_x, scroll_y; // where the fling was at its last tick
	  private ValueAnimator mScrollAnimator;

    
	public CsiGraphAxis bottom_axis;
	public CsiGraphAxis left_axis;
	public CsiGraphAxis right_axis;
    private Number orig_right_min, orig_right_max;

	public List<CsiGraphSeries> traces; // All CsiGraphSeries owned by this view
	
	public CsiNestedRect layout_rect; // Whole graph view
	public CsiNestedRect plot_rect; // Interior of the graph view
	
	public String title;
    public CsiFont title_font;
    public int title_colour;
    private Paint title_paint;
    public CsiNestedRect title_rect;
	private Rect title_size;
    
	public boolean positions_invalid; // Set when added/removed traces etc
	private Paint position_paint; // To measure fonts
	
	private Paint legend_paint;
	public boolean show_legend;
	public CsiNestedRect legend_rect;
	public CsiFont legend_font;
	
	private static final double MAX_VALUE = Double.MAX_VALUE;

	
	// Constructors (all just call the generic call)
	public CsiGraphView(Context context) {super(context); do_init(context);}
	public CsiGraphView(Context context, android.util.AttributeSet attrs) {super(context,attrs); do_init(context);}
	public CsiGraphView(Context context, android.util.AttributeSet attrs, int styleid) {super(context,attrs,styleid); do_init(context);}
	
	// Generic initialiser
	private void do_init(Context context) {
		
		// Find screen dpi
		try {
			android.util.DisplayMetrics metrics = new android.util.DisplayMetrics();
			android.view.WindowManager wm = (android.view.WindowManager)context.getSystemService(android.content.Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(metrics);
			CsiFont.display_metrics = metrics;
		}
		catch (Exception e) {};
		
		// Create axes and traces
		bottom_axis = new CsiGraphAxis(CsiGraphAxis.axis_bottom);
		left_axis = new CsiGraphAxis(CsiGraphAxis.axis_left);
		right_axis = new CsiGraphAxis(CsiGraphAxis.axis_right);
		traces = new ArrayList<CsiGraphSeries>();
		title_paint = new Paint();
		title_size = new Rect();
		
		// Some defaults
        title = "";
        title_font = new CsiFont();
        title_font.typeface = Typeface.defaultFromStyle(Typeface.BOLD);
        title_font.size += 5;
        title_colour = Color.BLACK;
        position_paint = new Paint();
        positions_invalid = true;
        
        show_legend = true;
        legend_paint = new Paint();
        legend_font = new CsiFont();
        
        // Detect scaling gesture
        gestureDetector = new ScaleGestureDetector(context, new scaleGestureListener());
        
        // Gesture stuff
        mDetector = new GestureDetector(getContext(), new GestureListener());
        // Older platforms only have the simple Scroller constructor
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
             mScroller = new Scroller(getContext());
        else
             // But Honeycomb has a new constructor
             mScroller = new Scroller(getContext(), null /* Interpolator */, true /* Flywheel */);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
             mScrollAnimator = ValueAnimator.ofFloat(0, 1);
             mScrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                  @Override public void onAnimationUpdate(ValueAnimator valueAnimator) {tickScrollAnimation();}
             });
        }
        
	}

	// API methods	
	/**
	 * Add a new trace
	 */
	public void add_trace(CsiGraphSeries series) {
		series.owner = this;
		traces.add(series);
		positions_invalid = true;
		switch (series.axis) {
			case CsiGraphSeries.axis_left:
				left_axis.add_series(series);
				break;
			case CsiGraphSeries.axis_right:
				right_axis.add_series(series);
				break;
		}
		bottom_axis.add_series(series);
		
		// If we have traces on the right axis, we will turn off the right axis grid line.
		if (right_axis.traces.size() > 0 && left_axis.traces.size() > 0) {
			left_axis.prevent_grid = false;
			right_axis.prevent_grid = true;
		}
		else {
			left_axis.prevent_grid = false;
			right_axis.prevent_grid = false;
		}
		
	}
	
	/**
	 * Helper to add a trace given title and axis.
	 */
	public CsiGraphSeries add_trace(String title, int axis) {
		CsiGraphSeries series = new CsiGraphSeries(title);
		series.axis = axis;
		add_trace(series);
		return series;
	}
	
	/**
	 * Helper to delete all traces.
	 */
	public void remove_all_traces() {
		positions_invalid = true;
		current_mark =null;
		for (CsiGraphSeries series : traces) {
			bottom_axis.remove_series(series);
			if (series.axis == CsiGraphSeries.axis_left) left_axis.remove_series(series);
			if (series.axis == CsiGraphSeries.axis_right) right_axis.remove_series(series);
		}
		traces.clear();
	}
	
	/**
	 * Return whether a GraphPoint can actually be seen in the current view
	 */
	public boolean point_is_visible(CsiGraphPoint gp) {
		boolean result = bottom_axis.value_is_visible(gp.x);
		if (result) {
			if (gp.owner.axis == CsiGraphSeries.axis_left)
				result = left_axis.value_is_visible(gp.y);
			else
				result = right_axis.value_is_visible(gp.y);
		}
		return result;
	}
	
	public void adjust_domain(Long start, Long end) {
        // This controls what domain is displayed in the graph
        // - changes the min/max of the bottom axis.
		if(!customAdjusted) {
			bottom_axis.set_min_max(start, end);
		}
		else {
			bottom_axis.auto_min = false;
			bottom_axis.auto_max = false;
		}
        // Kill off points which are outside the range we now display
        // by creating a minimum age
        long minimum_source_age = start - (end - start);
        
        // Also fix up current data cursor position - ick
        if (current_mark != null) {
        	if (current_mark.x.doubleValue() < minimum_source_age)
        		current_mark = null;
        }
        
    	for (CsiGraphSeries series : traces) {
    		series.discard_points_older_than(minimum_source_age);
    	}
    	
    	// NOTE - we will call invalidate() here to try to redraw since the data changed and we may not have inval'd otherwise...
    	invalidate();
	}
	
	public CsiGraphViewDelegate delegate; // A helper set by the client
	
	// Standard method for drawing
	@Override
	protected void onDraw(Canvas canvas) {
		
		// Determine whether we need to just re-layout the whole view
		// because the positions of everything may have been invalidated
		// by something like adding or removing traces.
        if (positions_invalid)
        	this.calculate_positions(this.position_paint);
        
        draw_title(canvas);
        draw_legend(canvas);
        draw_plot_area(canvas);
        draw_border(canvas);
        draw_mark(canvas);
        
        // Tick the scroller animation each redraw for 2.x.
        // For 3.x we have an animation driving updates.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
             tickScrollAnimation();
             if (!mScroller.isFinished()) {postInvalidate();}
        }
        
	}
	
	/**
	 * Calculate the positions of all the elements of the graph
	 */
	private void calculate_positions(Paint paint) {
		// Figure out the position and size of all the components
		
		// Entire view
		layout_rect = new CsiNestedRect(this.getWidth(), this.getHeight());
		
		// Title at top
		if (title != null && title.length() > 0) {
			title_font.set_font(paint);

			paint.getTextBounds(title, 0, title.length(), title_size);
			title_rect = new CsiNestedRect(title_size.width(), title_size.height());
			title_rect.centre_cx(layout_rect.get_centre(false).x);
			title_rect.set_top(2);
			layout_rect.add_child(title_rect);
		} else {
			title_rect = new CsiNestedRect();
		}
		
		// Plot is what drawing is in is ultimately whatever is left after we deal
		// with the axes.
		plot_rect = new CsiNestedRect(layout_rect.get_width(), layout_rect.get_height() - title_rect.get_height() - 4);
		plot_rect.set_top(title_rect.get_height() + 4);

		boolean stacked = false; boolean hori = false;
		
		// Legend
		if (show_legend && legend_font != null) {
			legend_rect = new CsiNestedRect();
			for (CsiGraphSeries series : traces) {
				CsiNestedRect child_rect = series.make_legend_rect(legend_font, paint);
				legend_rect.add_child(child_rect);
			}
					
			// Work out if stacked or side-by-side
			if (plot_rect.get_width() > plot_rect.get_height()) {
				stacked = true; hori = false;
				legend_rect.stack_grid(plot_rect.get_height(), true);
				if (legend_rect.get_width() < plot_rect.get_width() / 2) {
					plot_rect.set_width(plot_rect.get_width() - legend_rect.get_width() - 20);
				}
				else {
					plot_rect.set_width(plot_rect.get_width() / 2);
				}
			}
			else {
				stacked = true; hori = true;
				legend_rect.stack_grid(plot_rect.get_width(), false);
				if (legend_rect.get_height() < plot_rect.get_height() / 2) {
					plot_rect.set_height(plot_rect.get_height() - legend_rect.get_height() - 20);
				}
				else {
					plot_rect.set_height(plot_rect.get_height() / 2);
				}
			}
			layout_rect.add_child(legend_rect);
		}
		else {
			legend_rect = null;
		}
				
		
		// Peek at how much area the axes need.  We don't know how much
		// to reduce the plot area by until we know the height of the bottom axis
		// and the widths of the left and right axes, so this takes a plot
		// rectangle which is the best guess at what will be left over.
		// Then we'll slice it up using the returned rectangles.
		CsiNestedRect bottom_axis_rect = bottom_axis.generate_axis_rect(plot_rect.get_width(), paint);
		CsiNestedRect left_axis_rect = left_axis.generate_axis_rect(plot_rect.get_height() - bottom_axis_rect.get_height(), paint);
		CsiNestedRect right_axis_rect = right_axis.generate_axis_rect(plot_rect.get_height() - bottom_axis_rect.get_height(), paint);
		
		// X axis labels can hang over the edge, so pad the left or right axis
		// areas when they are not wide enough to absorb the overhang
		
		if (bottom_axis.scale.labels.size() > 0) {
			float overhang_l;
			float overhang_r;
			float x_width = bottom_axis.scale.labels.get(0).rect.get_width();
			float plot_left = plot_rect.get_left(false) + left_axis_rect.get_width();
			float plot_right = layout_rect.get_width() - plot_rect.get_right(true) + right_axis_rect.get_width();
			if ((x_width / 2f) > plot_left) {
				overhang_l = (x_width / 2f) - plot_left;
				CsiNestedRect pad = new CsiNestedRect(overhang_l, 2f);
				left_axis_rect.shift_children(overhang_l, 0);
				left_axis_rect.add_child(pad);
			}
			if ((x_width / 2f) > plot_right) {
				overhang_r = (x_width / 2f) - plot_right;
				CsiNestedRect pad = new CsiNestedRect(overhang_r, 2f);
				right_axis_rect.add_child(pad);
			}
		}

		plot_rect.set_height(plot_rect.get_height() - bottom_axis_rect.get_height());
		plot_rect.set_width(plot_rect.get_width() - left_axis_rect.get_width() - right_axis_rect.get_width());
		
		// Regenerate the bottom axis rect to match the final plot width
		bottom_axis_rect = bottom_axis.generate_axis_rect(plot_rect.get_width(), paint);
		
		// Move all the axes to where they should be.
		plot_rect.move(left_axis_rect.get_right(false), plot_rect.get_top(false));
		bottom_axis_rect.move(plot_rect.get_left(false), plot_rect.get_bottom(false));

		left_axis_rect.set_right(plot_rect.get_left(false));
		left_axis_rect.set_top(plot_rect.get_top(false));
		
		right_axis_rect.move(plot_rect.get_right(false), plot_rect.get_top(false));
		
		if (this.legend_rect != null) {
			if (stacked == true && hori == false) {
				this.legend_rect.set_left(right_axis_rect.get_right(true) + 10);
				this.legend_rect.centre_cy(layout_rect.get_centre(false).y);
			}
			else {
				this.legend_rect.centre_cx(layout_rect.get_centre(false).x);
				this.legend_rect.set_top(bottom_axis_rect.get_bottom(true) + 10);
			}
		}
		
		// Call delegate to fix up non-standard components
		if (this.delegate != null) this.delegate.on_graph_view_layout_complete(this);
		
	}
	
	/**
	 * Render the title.
	 */
	private void draw_title(Canvas canvas) {
        if (title != null && title.length() > 0) {
        	title_paint.setColor(title_colour);
        	title_font.draw_text(title, title_rect.get_left(true), title_rect.get_top(true), canvas, title_paint);
        }
	}
	
	/**
	 * Render the legend.
	 */
	private void draw_legend(Canvas canvas) {
		if (!show_legend || legend_rect == null) return;
		legend_paint.setColor(Color.BLACK);
		legend_paint.setStrokeWidth(1);
		legend_paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(legend_rect.get_rect(true), legend_paint);
		
    	for (CsiGraphSeries series : traces) {
    		series.draw_legend(canvas, legend_font);
    	}
	}
	
	private void draw_mark(Canvas canvas) {
		
		if (current_mark == null || legend_font == null) return;
		if (point_is_visible(current_mark)) {
			
			String t = "";
			float x,y;
			x = bottom_axis.value_to_pos(current_mark.x);
			String v = "";
			if (current_mark.owner.axis == CsiGraphSeries.axis_left) {
				v = String.format("%.4g", current_mark.y.doubleValue());
				y = left_axis.value_to_pos(current_mark.y);
			}
			else {
				v = String.format("%.4g", current_mark.y.doubleValue());
				y = right_axis.value_to_pos(current_mark.y);
			}
			t = bottom_axis.scale.format_label(current_mark.x);
			t = String.format("%s @ %s", v, t);
			
			// Find overall bounds
			Paint paint = new Paint();
		    paint.setColor(Color.BLACK);
		    paint.setTextSize(legend_font.size);
		    paint.setStrokeWidth(2);
		    Rect bounds = legend_font.measure_text(t, paint);
		    
			float w = bounds.width(); // Text width
			float h = bounds.height(); // Text height
			
			CsiNestedRect r = new CsiNestedRect(w, h);
			r.centre_cx(x-10);
			r.set_top(y- 50 -bounds.height());
			// Fixup
			if (r.get_top(false) < plot_rect.get_top(true)) r.set_top(y + 50);
			if (r.get_left(false) < plot_rect.get_left(true)) r.set_left(plot_rect.get_left(true) + 5);
			if (r.get_right(false) > (plot_rect.get_right(true) - 5)) r.set_right(plot_rect.get_right(true) - 5);
			
			PointF tt = r.get_centre(false);
			RectF bounding_rect = new RectF(
					(float)(r.rect.left - 2.5), (float)(r.rect.top - 2.5), 
					(float)(r.rect.right + 7), (float)(r.rect.bottom + 5));
	        Paint fill = new Paint();
	        fill.setColor(current_mark.owner.point_colour);
	        
	        // Draw a line from the label to the point
	        canvas.drawLine(tt.x, tt.y, x, y, paint);
	        
	        // Now a black border, then fill with the point colour
		    canvas.drawRect(bounding_rect, paint);
		    canvas.drawRect(new RectF(
		    		(float)(r.rect.left - 1.5), (float)(r.rect.top - 1.5), 
		    		(float)(r.rect.right + 6), (float)(r.rect.bottom + 4)), fill);
		    paint.setAntiAlias(true);
		    int inset = (int)((bounding_rect.bottom - bounding_rect.top) * 0.2);
		    float brightness = colour_to_grayscale(current_mark.owner.point_colour); // of the fill behind the text
		    if (brightness < 0.5f) paint.setColor(Color.WHITE);
		    canvas.drawText(t, (int)bounding_rect.left + inset, bounding_rect.bottom - inset, paint);
		}
		else {
			current_mark = null;
		}
	}
	private float colour_to_grayscale(int colour) {
		double red = ((colour >> 16) & 0xff) / 255.0;
		double green = ((colour >> 8) & 0xff) / 255.0;
		double blue = (colour & 0xff) / 255.0;
		return (float) (red * 0.21 + green * 0.71 + blue * 0.07);
	}

	/**
	 * Plot all the traces
	 */
	private void draw_plot_area(Canvas canvas) {
		// Let the axes do their own drawing
		bottom_axis.draw(canvas, plot_rect);
		left_axis.draw(canvas, plot_rect);
		right_axis.draw(canvas, plot_rect);
		// Set up clip so that we cannot draw outside the plot area when drawing series
		canvas.save();
	    canvas.clipRect(plot_rect.get_rect(true));
		// Ask each series in turn to draw
		for (CsiGraphSeries series : traces) {
			series.draw(canvas);
		}
	    canvas.restore();
	}
	// Remember current mark
	public CsiGraphPoint current_mark = null;
	private boolean customAdjusted = false;
	private void do_touch(Point p) {
		// Try to work out what trace was touched.  We pick ones nearby on the
		// plot and then closest to the centre of the point (we don't count the edges
		// of the circle).
		CsiGraphPoint touch = new CsiGraphPoint(p.x, p.y);
		if (plot_rect.point_within(touch.x.floatValue(), touch.y.floatValue())) {
			double min_distance = MAX_VALUE;
			CsiGraphPoint best_point = null;
			for (int i = 1; i <= 10 && best_point == null; i++) {
				for (CsiGraphSeries series : traces) {
					CsiGraphPoint centre_point = series.hit_test_for_centre(touch, 20);
					if (centre_point == null) continue;
					if (best_point == null) {
						best_point = centre_point;
						min_distance = series.distance_between_graph_point(centre_point, touch);
						continue;
					}
					double this_distance = series.distance_between_graph_point(centre_point, touch);
					if (this_distance < min_distance) {
						best_point = centre_point;
						min_distance = this_distance;
					}
				}
			}
			current_mark = best_point;
			invalidate();
		}
	}
	
	private void do_pan(Point p) {
		if (bottom_axis != null) {
			double axis_value_shift = -p.x / bottom_axis.scale.scale;
			bottom_axis.auto_min = false;
			bottom_axis.auto_max = false;
			bottom_axis.set_min_max(bottom_axis.min_value.doubleValue() + axis_value_shift, bottom_axis.max_value.doubleValue() + axis_value_shift);
		}
		if (left_axis != null) {
			double axis_value_shift = p.y / left_axis.scale.scale;
			left_axis.auto_min = false;
			left_axis.auto_max = false;
			if (left_axis.min_value != null)
				left_axis.set_min_max(left_axis.min_value.doubleValue() + axis_value_shift, left_axis.max_value.doubleValue() + axis_value_shift);
		}
		if (right_axis != null) {
			double axis_value_shift = p.y / right_axis.scale.scale;
			right_axis.auto_min = false;
			right_axis.auto_max = false;
			if (right_axis.min_value != null)
				right_axis.set_min_max(right_axis.min_value.doubleValue() + axis_value_shift, right_axis.max_value.doubleValue() + axis_value_shift);
		}
		invalidate();
		customAdjusted = true;
		if (this.delegate != null) this.delegate.on_graph_view_user_moved(this);
	}
	private void onPinch() {
		
		CsiGraphScale graph_scale = bottom_axis.scale;
		Point touch = new Point((int)focusX, (int)focusY);
		if ((graph_scale != null) && (orig_bottom_max != null)){
			Double maxRange = orig_bottom_max.doubleValue();
			Double minRange = orig_bottom_min.doubleValue();
			Double startRange = (maxRange - minRange) / scaleFactorX;
			
			Number touchedValue = graph_scale.pos_to_value(touch.x);
			Double percentage = (touchedValue.doubleValue() - minRange)/(maxRange - minRange);
			
			bottom_axis.auto_max = false;
			bottom_axis.auto_min = false;
			
			bottom_axis.set_min_max(touchedValue.doubleValue() - (startRange * percentage), touchedValue.doubleValue() + (startRange * (1 - percentage)));				
		}
		
		graph_scale = left_axis.scale;
		if ((graph_scale != null) && (left_axis.min_value != null) && (orig_left_max != null)) {
			Double maxRange = orig_left_max.doubleValue();
			Double minRange = orig_left_min.doubleValue();
			Double startRange = (maxRange - minRange) / scaleFactorY;
			
			Number touchedValue = graph_scale.pos_to_value(touch.y);
			Double percentage = (touchedValue.doubleValue() - minRange)/(maxRange - minRange);
			
			left_axis.auto_max = false;
			left_axis.auto_min = false;
			
			left_axis.set_min_max(touchedValue.doubleValue() - (startRange * percentage), touchedValue.doubleValue() + (startRange * (1 - percentage)));
		}
		
		graph_scale = right_axis.scale;
		if ((graph_scale != null) && (right_axis.min_value != null) && (orig_right_max != null)) {
			Double maxRange = orig_right_max.doubleValue();
			Double minRange = orig_right_min.doubleValue();
			Double startRange = (maxRange - minRange) / scaleFactorY;
			
			Number touchedValue = graph_scale.pos_to_value(touch.y);
			Double percentage = (touchedValue.doubleValue() - minRange)/(maxRange - minRange);
			
			right_axis.auto_min = false;
			right_axis.auto_max = false;
			
			right_axis.set_min_max(touchedValue.doubleValue() - (startRange * percentage), touchedValue.doubleValue() + (startRange * (1 - percentage)));
		}
		customAdjusted = true;
		invalidate();
		if (this.delegate != null) this.delegate.on_graph_view_user_moved(this);
	}
	
	private class scaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
	    
		public boolean onScale(ScaleGestureDetector detector) {
			scaleFactorX *= detector.getCurrentSpanX() / detector.getPreviousSpanX();
			scaleFactorY *= detector.getCurrentSpanY() / detector.getPreviousSpanY();
			if (detector.getCurrentSpanY() < 100) {
				scaleFactorY = lastScaleFactorY;
				if (detector.getCurrentSpanX() < detector.getCurrentSpanY())
					scaleFactorX = lastScaleFactorX;
				}
		    if (detector.getCurrentSpanX() < 100) {
		    	scaleFactorX = lastScaleFactorX;
		    	if (detector.getCurrentSpanY() < detector.getCurrentSpanX())
		    		scaleFactorY = lastScaleFactorY;
		    	}
		    
			onPinch();
			lastScaleFactorX = scaleFactorX;
			lastScaleFactorY = scaleFactorY;
		    return true;
		}
		public boolean onScaleBegin (ScaleGestureDetector detector) {
			scaleFactorX = 1.f;
			scaleFactorY = 1.f;
			lastScaleFactorX = scaleFactorX;
			lastScaleFactorY = scaleFactorY;
			focusX = detector.getFocusX();
			focusY = detector.getFocusY();
			orig_bottom_min = bottom_axis.scale.min_value;
			orig_bottom_max = bottom_axis.scale.max_value;
			orig_left_min = left_axis.scale.min_value;
			orig_left_max = left_axis.scale.max_value;
			orig_right_min = right_axis.scale.min_value;
			orig_right_max = right_axis.scale.max_value;
			return true;
		}
	}
	 
	@Override public boolean onTouchEvent(MotionEvent event) {
	  boolean retVal = gestureDetector.onTouchEvent(event);
	  if (!gestureDetector.isInProgress()) {
			boolean retVal1 = mDetector.onTouchEvent(event);
			retVal = retVal || retVal1;
	  }
	  return retVal || super.onTouchEvent(event);
	}
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override public boolean onSingleTapUp(MotionEvent event) {
		     Point tap = new Point((int) event.getX(), (int) event.getY());
		     do_touch(tap);
		     return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		  mScroller.fling((int) layout_rect.rect.centerX(), (int) layout_rect.rect.centerY(), (int) -velocityX / 3, (int) -velocityY / 3, (int) layout_rect.rect.left, (int) layout_rect.rect.right, (int) layout_rect.rect.top, (int) layout_rect.rect.bottom);
		  scroll_x = mScroller.getStartX();
		  scroll_y = mScroller.getStartY();
		  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    mScrollAnimator.setDuration(1000);
		    mScrollAnimator.start();
		  }
		  return true;
		}

		@Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		    Point tap = new Point((int) -distanceX, (int) -distanceY);
		    // Quick hack
		    bottom_axis.auto_min = false;
		    bottom_axis.auto_max = false;
		    do_pan(tap);
		    return true;
		}
	}
	  private void tickScrollAnimation() {
		  if (!mScroller.isFinished()) {
		    if (mScroller.computeScrollOffset()) {
		      int y = mScroller.getCurrY() - scroll_y;
		      int x = mScroller.getCurrX() - scroll_x;
		      scroll_x = mScroller.getCurrX();
		      scroll_y = mScroller.getCurrY();
		      Point tap = new Point(-x, -y);
		      // Quick hack
		      bottom_axis.auto_min = false;
		      bottom_axis.auto_max = false;
		      do_pan(tap);
		      invalidate();
		    }
		  } else {
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		      mScrollAnimator.cancel();
		    }
		  }
		}
	public void setCustomAdjusted(boolean customAdjusted) {
		this.customAdjusted = customAdjusted;
		invalidate();
	}
	public boolean getCustomAdjusted() {
		return this.customAdjusted;
	}
	private void draw_border(Canvas canvas) {
	}
}
