/*
 * Turns the stock SeekBar on its side. Width and height are swapped when measuring and sizing, and
 * the canvas is rotated a quarter turn before the base class draws, so the track runs from top to
 * bottom. Touches are mapped to progress by hand from the Y coordinate.
 */
package com.calrivik.loggerlink;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A seek bar drawn upright, its start at the top, that scrolls the data grid.
 */
public class VerticalSeekBar extends SeekBar {

	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.rotate(90);
		// After the 90 degree rotation the drawing would land outside the view; shifting it by the
		// width moves it back inside.
		canvas.translate(0, -getWidth());
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				// Example: with max 100 and a height of 400, a touch at y 100 gives progress 25;
				// Math.max keeps a zero height from dividing by zero.
				int progress = Math.round(getMax() * event.getY() / Math.max(getHeight(), 1));
				// Touches above or below the bar are clamped to 0 or max.
				setProgress(Math.max(0, Math.min(getMax(), progress)), true);
				// Running the size handling again makes the base class reposition the thumb for
				// the new progress.
				onSizeChanged(getWidth(), getHeight(), 0, 0);
				return true;
			default:
				return false;
		}
	}
}
