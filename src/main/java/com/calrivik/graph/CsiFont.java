package com.calrivik.graph;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

/**
 * A typeface and a size in scaled pixels for the text of graphs and the data grid.
 */
public class CsiFont {
	public static DisplayMetrics display_metrics; /*!< Scales the size to pixels; none means 1:1 */

	public Typeface typeface = Typeface.DEFAULT;
	public float size = 12;

	public void set_font(Paint paint) {
		paint.setTypeface(typeface);
		float scale = display_metrics == null ? 1 : display_metrics.scaledDensity;
		paint.setTextSize(size * scale);
	}

	/** The bounds of text drawn with this font, relative to its baseline. */
	public Rect measure_text(String text, Paint paint) {
		set_font(paint);
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		return bounds;
	}

	/** Draws text with its top (not its baseline) at y. */
	public void draw_text(String text, float x, float y, Canvas canvas, Paint paint) {
		Rect bounds = measure_text(text, paint);
		canvas.drawText(text, x, y - bounds.top, paint);
	}
}
