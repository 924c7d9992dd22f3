package com.calrivik.graph;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.calrivik.pakbus.LoggerDate;

import java.util.ArrayList;
import java.util.List;

public class CsiGraphAxis {

	// Axis types
	public static final int axis_bottom = 0;
	public static final int axis_left = 1;
	public static final int axis_right = 2;

	// Public properties
	public int axis_type; /*!< The position of the axis. Valid values are axis_bottom, axis_left, axis_right */
	public String title; /*!< The title of the axis */
	public CsiFont title_font; /*!< The font used for the axis title */
	public int title_colour;
	public List<CsiGraphSeries> traces; /*!< The list of traces attached to the axis */
	public Number min_value; /*!< Min axis value */
	public Number max_value; /*!< Max axis value */
	public String time_format; /*!< Format string used to generate axis labels for time values. */
	public boolean auto_min; /*!< Automatically updates min value based on attached series */
	public boolean auto_max; /*!< Automatically updates max value based on attached series */
	public CsiFont labels_font;
	public int labels_colour;
	public boolean prevent_grid; /*!< Prevent drawing of grid lines for this axis */
	public List<Number> minor_ticks;
	public float major_grid_pen_width; /*!< Measued in pixels */
	public int major_grid_pen_colour;
	public int major_grid_line_style; // Not implemented
	public float major_ticks_width;  /*!< Width (in pixels) of major tick marks. A value of 0 prevents the marks from being drawn */
	public int major_ticks_colour;
	public float minor_ticks_width; /*!< Width (in pixels) of minor tick marks. A value of 0 prevents the marks from being drawn */
	public int minor_ticks_colour;
	public float axis_pen_width;
	public int axis_pen_colour;

	// Calculated Properties
	public CsiGraphScale scale;
	public CsiNestedRect title_rect;
	public CsiNestedRect labels_rect;
	public CsiNestedRect scale_rect;
	public CsiNestedRect axis_rect;

	// Internal state
	public boolean time_domain;
	public boolean bounds_have_changed; // Indicates when the bounds of the attached traces has changed and that is necessary to recalculate the axis min and max bounds


    public CsiGraphAxis(int type) {
        this.axis_type = type;
        this.title_font = new CsiFont();
        this.title_colour = Color.BLACK;
        this.traces = new ArrayList<CsiGraphSeries>();
        this.time_format = "%Y-%m-%d %H:%M:%S%x";
        this.auto_min = true;
        this.auto_max = true;
        this.labels_font = new CsiFont();
        this.labels_colour = Color.BLACK;
        this.major_grid_pen_width = 1;
        this.major_grid_pen_colour = Color.LTGRAY;
        this.major_grid_line_style = 0;
        this.major_ticks_width = 2;
        this.major_ticks_colour = Color.BLACK;
        this.minor_ticks_width = -1;
        this.minor_ticks_colour = Color.LTGRAY;
        this.axis_pen_width = 2;
        this.axis_pen_colour = Color.BLACK;
        this.prevent_grid = false;
        this.minor_ticks = new ArrayList<Number>();

        if(axis_type == axis_bottom)
        	this.time_domain = true;
        else
        	this.time_domain = false; // Can always set to true at a later time, if needed

        this.bounds_have_changed = true;
        this.min_value = -0.5;
        this.max_value = 0.5;
    }

	public void add_series(CsiGraphSeries series) {
		this.traces.add(series);
	}

	public void remove_series(CsiGraphSeries series) {
		this.traces.remove(series);
	}

	public CsiNestedRect generate_axis_rect(float size, Paint paint) {

		// Generate scale info for the axis
		this.axis_rect = new CsiNestedRect();

		// A CsiGraphScale might already exist if set was set explicitly (eg. to generate minor tick marks)
		if(this.scale == null) {
			this.scale = new CsiGraphScale();
    		if(this.axis_type != axis_bottom)
				this.scale.vertical = true;
			else {
				this.scale.vertical = false;
				this.scale.time_domain = this.time_domain;
			}
	    	this.scale.time_format = this.time_format;
		}
    	this.scale.size = size;
    	this.scale.time_format = this.time_format;

		if(this.traces.size() > 0) {

	        // Calculate space required by axis title
			this.title_rect = null;
			if((this.title != null) && (this.title.length() > 0)) {
				Rect title_size = this.title_font.measure_text(this.title, paint);
				this.title_rect = new CsiNestedRect();
                if(scale.vertical) {
	                // Swap width/height when drawing vertical labels
                	title_rect.set_width(title_size.height());
                	title_rect.set_height(title_size.width());
                }
                else {
                	title_rect.set_width(title_size.width());
                	title_rect.set_height(title_size.height());
                }
			}

			// Calculate min/max plot bounds
			if(bounds_have_changed)
				this.set_bounds();

			// Calculate the width/height of the scale part of the axis.
			if(scale.vertical) {
				float axis_width;
				if(this.axis_pen_width > 0)
					axis_width = this.axis_pen_width + 7;  // axis + 3 = gap, 2 = ticks
				else
					axis_width = 7;   // 3 pixels = gap, 2 = ticks
				scale_rect = new CsiNestedRect(axis_width, size); // Use entire height of the axis for the scale
			}
			else {
				float axis_height;
				if(this.axis_pen_width > 0)
					axis_height = this.axis_pen_width + 7;  // axis + 3 = gap, 2 = ticks
				else
					axis_height = 7;   // 3 pixels = gap, 2 = ticks
				scale_rect = new CsiNestedRect(size, axis_height); // Use entire width of the axis
			}

			// Generate the scale labels.  We also need to create a nested rect for all labels
	        // so we can properly align the labels
			if(this.scale.time_domain) {
				if(this.scale.time_format.length() == 0) { // Automatically create a time format
					long range = max_value.longValue() - min_value.longValue(); // range based on bounds
					if(range > 86400000L) // 1 day
						this.scale.time_format = "%m-%d %H:%M"; // Don't want anything below resolution of 1 min
					else if(range > 3600000L) // 1 hr
						this.scale.time_format = "%H:%M"; // Don't want anything below resolution of 1 min
					else
						this.scale.time_format = "%H:%M:%S%x";
				}
			}

			List<CsiGraphLabel> labels = null;
			if(!Double.isNaN(min_value.doubleValue()) || !Double.isNaN(max_value.doubleValue())) {
				labels = this.scale.generate_labels(min_value, max_value, paint);
				this.labels_rect = new CsiNestedRect();
				for(CsiGraphLabel label : labels) {
					this.labels_rect.add_child(label.rect);
				}
			}

			// Create the axis_rect
			if(this.axis_type == axis_bottom) {
				// Axis has the following layout: tick marks, scale labels, axis title
				this.axis_rect.add_child(this.scale_rect);
				this.axis_rect.add_child(this.labels_rect);
				if(this.title_rect != null) {
					this.title_rect.centre_cx(size/2f); // Centre the title within the axis
					this.axis_rect.add_child(this.title_rect);
				}
				// Add spacing
				this.axis_rect.add_child(new CsiNestedRect(3f, 2f));

				this.axis_rect.stack_vertical();
			}
			else if(this.axis_type == axis_left) {
				// Layout from left to right: spacing, axis title, scale labels, tick marks
				this.axis_rect.add_child(new CsiNestedRect(2f, 3f));
				if(this.title_rect != null) {
					this.title_rect.centre_cy(size/2f); // Centre the title within the Y axis
					this.axis_rect.add_child(this.title_rect);
				}
				this.axis_rect.add_child(labels_rect);
				this.axis_rect.add_child(scale_rect);
				this.axis_rect.stack_horizontal();
			}
			else {
				this.axis_rect.add_child(this.scale_rect);
				this.axis_rect.add_child(labels_rect);
				if(this.title_rect != null) {
					this.title_rect.centre_cy(size/2f); // Centre the title within the axis
					this.axis_rect.add_child(this.title_rect);
				}
				// Add spacing
				this.axis_rect.add_child(new CsiNestedRect(3f, 2f));
				this.axis_rect.stack_horizontal();
			}
		}

		return axis_rect;
	}

	public void draw(Canvas canvas, CsiNestedRect graph_rect) {

		// Draw axis
		draw_axis(canvas, graph_rect); // Just draw axis

		if(traces.size() > 0) {
			draw_title(canvas);   // Just draw title
			draw_labels(canvas); // Draw scale labels
			draw_minor_ticks(canvas);   // Draw minor tick marks
			draw_major_ticks(canvas);   // Draw major tick marks
			draw_grid(canvas, graph_rect); // Draw gridlines if needed
		}
	}

	// converts a value to an axis position. Not easy as this depends on whether the
	// axis is a bottom or left/right axis
	public float value_to_pos(Number value) {

		float pos = 0f;

		if(this.scale != null) {
			pos = this.scale.value_to_pos(value);
			if(this.axis_type == axis_bottom)
				pos = this.scale_rect.translate_point(pos, 0).x;
			else if((this.axis_type == axis_left) || (this.axis_type == axis_right))
				pos = this.scale_rect.translate_point(0f, pos).y;
		}

		return pos;
	}


	// Checks if the specified value would be visible within the current bounds of the axis
	public boolean value_is_visible(Number value) {

		// Handle case where no data added yet
		if((max_value == null) || (min_value == null))
			return false;

		if((value.doubleValue() >= min_value.doubleValue()) && (value.doubleValue() <= max_value.doubleValue()))
			return true;
		else
			return false;
	}


	// convert a position on the axis to an actual value
	public Number pos_to_value(float pos) {

		Number value = 0.0;

		if(this.scale_rect != null) {
			float scale_pos = 0f;
			if(this.axis_type == axis_bottom)
				scale_pos = this.scale_rect.translate_from_point(pos, 0f).x;
			else if((this.axis_type == axis_left) || (this.axis_type == axis_right))
				scale_pos = this.scale_rect.translate_from_point(0f, pos).y;
			value = this.scale.pos_to_value(scale_pos);
		}

		return value;
	}


	private void set_bounds() {

		boolean traces_added = false;
		if(this.auto_min || this.auto_max) {

			// Reset the bounds that are calculated automatically
			if(this.auto_min)
				this.min_value = Double.MAX_VALUE;
			if(this.auto_max)
				this.max_value = -Double.MAX_VALUE;

			// Find the min & the max of the traces in the data structure
			for (CsiGraphSeries series : traces) {
				CsiGraphSeriesBounds series_bounds = series.get_bounds();
				if((series_bounds != null) && series.BoundsValid) { // Include hidden traces also
					traces_added = true;
                    if(this.axis_type == axis_bottom) {
    					// Set the max and min (x) values from the x bounds of the attached traces
                    	if(this.auto_min && (series_bounds.min_x.doubleValue() < min_value.doubleValue()))
    						min_value = series_bounds.min_x;
                    	if(this.auto_max && (series_bounds.max_x.doubleValue() > max_value.doubleValue()))
    						max_value = series_bounds.max_x;
                    }
                    else {
    					// Set the max and min (y) values from the y bounds of the attached traces
                    	if(this.auto_min && (series_bounds.min_y.doubleValue() < min_value.doubleValue()))
    						min_value = series_bounds.min_y;
                    	if(this.auto_max && (series_bounds.max_y.doubleValue() > max_value.doubleValue()))
    						max_value = series_bounds.max_y;
                    } 
				}
			}

			// If no data attached, create an empty graph ending at the current time for time domain or -0.05 to +0.05 for numeric
			if(!traces_added) {
				if(this.scale.time_domain) {
					max_value = LoggerDate.system().get_elapsed() / 1000000;
					min_value = max_value.longValue() - 3600000L; // subtract 1 hour in milliseconds
				}
				else {
					max_value = 0.05;
					min_value = -0.05;
				}
			}
		}

		// Catch reverse min/max and fix
		if(min_value.doubleValue() > max_value.doubleValue()) {
			// Should this ever be hit?
			min_value = -0.5;
			max_value = 0.5;
		}

		// Set max & min to be different by at least 10 (if this is a time domain axis)
		if(scale.time_domain) {
			if(Math.abs(max_value.longValue() - min_value.longValue()) < 10)
				max_value = min_value.longValue() + 10;
		}
		else {
			if(Math.abs(max_value.doubleValue() - min_value.doubleValue()) < 0.001) // numeric values
				max_value = min_value.doubleValue() + 0.001;
		}

		// Set default range to be 1 hour wide (if this is a time domain axis) and no data has been added
		if(scale.time_domain && (traces.size() == 0)) {
			min_value = 0L;
			max_value = 3600L * 1000L;
		}

		// Scale the max & min values if traces added
		if(traces_added) {
			// Scale the axis bounds up by 5% in both directions
			double margin = (max_value.doubleValue()-min_value.doubleValue()) * 0.05;
			max_value = max_value.doubleValue() + margin;
			min_value = min_value.doubleValue() - margin;
		}

		bounds_have_changed =false;
	}

	public void set_min_max(Number min_val, Number max_val) {
		this.min_value = min_val;
		this.max_value = max_val;
		this.auto_max = false;
		this.auto_min = false;

		this.bounds_have_changed = true;
	}

	private void draw_title(Canvas canvas) {
  		// Draw axis name if needed
  		if((this.title != null) && (this.title.length() > 0)) {
			Paint paint = new Paint();
			paint.setColor(this.title_colour);

			canvas.save();
			if(scale.vertical) // turned about the point that keeps the turned text within title_rect
				canvas.rotate(90, title_rect.get_left(true) + title_rect.get_width()/2, title_rect.get_top(true) + title_rect.get_width()/2);
			title_font.draw_text(this.title, title_rect.get_left(true), title_rect.get_top(true), canvas, paint);
			canvas.restore();
      	}
	}

    private void draw_axis(Canvas canvas, CsiNestedRect graph_rect) {

		if(this.axis_pen_width > 0) {

	      	// Draw the axis
	      	Paint paint = new Paint();

	      	// Determine position to draw axis at
	      	float x1=0, y1=0, x2=0, y2 = 0;
	      	switch(this.axis_type) {
	      	case axis_bottom:
	      		x1 = graph_rect.get_left(true);
	      		y1 = graph_rect.get_bottom(true);
	      		x2 = graph_rect.get_right(true);
	      		y2 = y1;
	      		break;

	       	case axis_left:
	      		x1 = graph_rect.get_left(true);
	      		y1 = graph_rect.get_top(true);
	      		x2 = x1;
	      		y2 = graph_rect.get_bottom(true);
	      		break;

	       	case axis_right:
	      		x1 = graph_rect.get_right(true);
	      		y1 = graph_rect.get_top(true);
	      		x2 = x1;
	      		y2 = graph_rect.get_bottom(true);
	      		break;
	      	}

	      	paint.setStrokeWidth(axis_pen_width);
	      	paint.setColor(axis_pen_colour);
	       	canvas.drawLine(x1, y1, x2, y2, paint);
		}
       	return;
    }

    private void draw_labels(Canvas canvas) {

       	// Draw scale labels
		List<CsiGraphLabel> labels = this.scale.labels;
    	if(labels.size() > 0) {
  	       	Paint paint = new Paint();
  	      	paint.setColor(this.labels_colour);
      		for (CsiGraphLabel label : labels) {
  	      		labels_font.draw_text(label.label, label.rect.get_left(true)+1, label.rect.get_top(true)+1, canvas, paint);
      		}
    	}

       	return;
    }

	private void draw_minor_ticks(Canvas canvas) {

		if((this.minor_ticks != null) && (this.minor_ticks.size() > 0) && (this.minor_ticks_width > 0)) {
        	Paint paint = new Paint();
        	paint.setColor(this.minor_ticks_colour);
        	paint.setStrokeWidth(this.minor_ticks_width);

        	// Draw the minor tick marks
        	float x1 = 0;
        	float y1 = 0;
        	float x2 = 0;
        	float y2 = 0;
        	for(Number tick_mark : this.minor_ticks) {
        		float pos = this.value_to_pos(tick_mark);
        		switch(axis_type) {
        		case axis_bottom:
        			x1 = pos;
        			x2 = pos;
        			y1 = scale_rect.get_top(true);
        			y2 = y1+scale_rect.get_height() * 0.75f;
        			break;
        		case axis_left:
        			y1 = pos;
        			y2 = pos;
        			x1 = scale_rect.get_right(true);
        			x2 = x1-scale_rect.get_width()*0.75f;
        			break;
        		case axis_right:
        			y1 = pos;
        			y2 = pos;
        			x1 = scale_rect.get_left(true);
        			x2 = x1+scale_rect.get_width()*0.75f;
        			break;
        		}
            	canvas.drawLine(x1, y1, x2, y2, paint);
        	}
       	}
   	}

	private void draw_major_ticks(Canvas canvas) {

       	// Draw tick marks
		List<CsiGraphLabel> labels = this.scale.labels;
    	if(((this.major_ticks_width > 0) && (labels.size() > 0))) {
  	       	Paint paint = new Paint();
  	      	paint.setColor(this.major_ticks_colour);
  	      	paint.setStrokeWidth(this.major_ticks_width);
  	      	float x1, y1, x2, y2;

      		// Draw major tick marks
      		for (CsiGraphLabel label : labels) {
	      		float pos = this.value_to_pos(label.value);
	      		x1=0;
	      		y1=0;
	      		x2=0;
	      		y2=0;
	      		switch(axis_type) {
	      		case axis_bottom:
	      			x1 = pos;
	      			x2 = pos;
	      			y1 = scale_rect.get_top(true);
	      			y2 = scale_rect.get_bottom(true);
	      			break;
	      		case axis_left:
	      		case axis_right:
	      			y1 = pos;
	      			y2 = pos;
	      			x1 = scale_rect.get_left(true);
	      			x2 = scale_rect.get_right(true);
	      			break;
	      		}
				canvas.drawLine(x1, y1, x2, y2, paint);
      		}
    	}

		return;
    }

    private void draw_grid(Canvas canvas, CsiNestedRect graph_rect) {

    	// Draw grid
    	if(!this.prevent_grid) {

        	// Draw gridlines
			List<CsiGraphLabel> labels = this.scale.labels;
        	if((labels.size() > 0) && (this.major_grid_pen_width > 0)) {
	  	       	Paint paint = new Paint();
	  	      	paint.setColor(this.major_grid_pen_colour);
	  	      	paint.setStrokeWidth(this.major_grid_pen_width);
	  	      	float x1, y1, x2, y2;

        		for (CsiGraphLabel label : labels) {
    	      		float pos = this.value_to_pos(label.value);
    	      		x1=0;
    	      		y1=0;
    	      		x2=0;
    	      		y2=0;
    	      		switch(axis_type) {
    	      		case axis_bottom:
    	      			x1 = pos;
    	      			x2 = pos;
    	      			y1 = graph_rect.get_top(true);
    	      			y2 = graph_rect.get_bottom(true);
    	      			break;
    	      		case axis_left:
    	      		case axis_right:
    	      			y1 = pos;
    	      			y2 = pos;
    	      			x1 = graph_rect.get_left(true);
    	      			x2 = graph_rect.get_right(true);
    	      			break;
    	      		}
    				canvas.drawLine(x1, y1, x2, y2, paint);
        		}
        	}
    	}  // end if(!this.prevent_grid)

		return;
    }
}
