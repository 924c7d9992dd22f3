/*
 * Turns a stream of multi-touch MotionEvents into pinch-scale callbacks. The pointers in each
 * event give a focus point, which is their mean, and a span. The gesture begins once the span has
 * moved more than a slop distance from where it started. After that, each move reports the current
 * and previous span to the listener, which reads them through getters set during that event.
 * Adding or lifting a pointer ends the gesture and restarts it with both spans reset, and up,
 * cancel or a new down end it.
 */
package com.calrivik.graph;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class ScaleGestureDetector {
    private static final String TAG = "ScaleGestureDetector";

    public interface OnScaleGestureListener {
        public boolean onScale(ScaleGestureDetector detector);
        public boolean onScaleBegin(ScaleGestureDetector detector);
        public void onScaleEnd(ScaleGestureDetector detector);
    }

    private final Context mContext;
    private final OnScaleGestureListener mListener;
    private int mSpanSlop;
    private float mCurrSpan;
    private float mPrevSpan;
    /**
     * Span when the current set of pointers settled; the start threshold is measured from it.
     */
    private float mInitialSpan;
    private float mCurrSpanX;
    private float mCurrSpanY;
    private float mPrevSpanX;
    private float mPrevSpanY;
    private long mCurrTime;
    private long mPrevTime;
    private boolean mInProgress;
    private float mFocusX;
    private float mFocusY;

    public ScaleGestureDetector(Context context, OnScaleGestureListener listener) {
        mContext = context;
        mListener = listener;
        final ViewConfiguration vc = ViewConfiguration.get(context);
        // Twice the platform touch slop: the span must change by more than this, in pixels, before
        // onScaleBegin is called.
        mSpanSlop = vc.getScaledTouchSlop() * 2;
    }

    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        final boolean streamComplete = action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL;
        if (action == MotionEvent.ACTION_DOWN || streamComplete) {
            // Reset any scale in progress with the listener.
            // If it's an ACTION_DOWN we're beginning a new event stream.
            // This means the app probably didn't give us all the events.
            if (mInProgress) {
                mListener.onScaleEnd(this);
                mInProgress = false;
                mInitialSpan = 0;
            }
            // An ACTION_DOWN still goes through the code below, so a single pointer sets the
            // focus, but with span 0 no gesture starts.
            if (streamComplete) return true;
        }

        final boolean configChange = action == MotionEvent.ACTION_POINTER_UP
                || action == MotionEvent.ACTION_POINTER_DOWN;

        final boolean pointerUp = action == MotionEvent.ACTION_POINTER_UP;

        // On a pointer lift the lifting pointer is still in the event, so it is left out of the
        // sums and the divisor.
        final int skipIndex = pointerUp ? event.getActionIndex() : -1;

        float sumX = 0, sumY = 0;

        final int count = event.getPointerCount();
        for (int i = 0; i < count; i++) {
            if (skipIndex == i) continue;
            sumX += event.getX(i);
            sumY += event.getY(i);
        }

        final int div = pointerUp ? count - 1 : count;

        final float cx = sumX / div;
        final float cy = sumY / div;
        float devSumX = 0, devSumY = 0;

        for (int i = 0; i < count; i++) {
            if (skipIndex == i) continue;

            devSumX += Math.abs(event.getX(i) - cx);
            devSumY += Math.abs(event.getY(i) - cy);
        }

        final float devX = devSumX / div;
        final float devY = devSumY / div;
        // The span on each axis is twice the mean absolute distance from the focus. Example:
        // pointers at x 0 and 100 on one y give focus 50, deviation 50, spanX 100, spanY 0 and
        // spread 100.
        final float spanX = devX * 2;
        final float spanY = devY * 2;
        final float spread = (float) Math.sqrt(spanX * spanX + spanY * spanY);

        final boolean wasInProgress = mInProgress;
        mFocusX = cx;
        mFocusY = cy;
        mCurrTime = event.getEventTime();

        // A spread of 0 means one pointer remains or all coincide, so a running gesture ends; a
        // pointer change also ends it.
        if (mInProgress && (spread == 0 || configChange)) {
            mListener.onScaleEnd(this);
            mInProgress = false;
            mInitialSpan = spread;
        }

        // Setting previous equal to current here makes the first onScale after a pointer change
        // report factor 1.
        if (configChange) {
            mCurrSpanX = mPrevSpanX = spanX;
            mCurrSpanY = mPrevSpanY = spanY;
            mCurrSpan = mPrevSpan = mInitialSpan = spread;
        }

        // wasInProgress is true here only when a pointer change just ended the gesture, so it
        // restarts at once without crossing the slop again; otherwise it starts when spread moves
        // more than mSpanSlop from mInitialSpan.
        final boolean inProgress = !mInProgress && spread != 0 &&
                (wasInProgress ||
                        Math.abs(spread - mInitialSpan) > mSpanSlop);
        if (inProgress) {
            mCurrSpanX = mPrevSpanX = spanX;
            mCurrSpanY = mPrevSpanY = spanY;
            mCurrSpan = mPrevSpan = spread;
            mPrevTime = mCurrTime;
            // If the listener returns false, the gesture stays idle.
            mInProgress = mListener.onScaleBegin(this);
        }

        if (action == MotionEvent.ACTION_MOVE) {
            mCurrSpanX = spanX;
            mCurrSpanY = spanY;
            mCurrSpan = spread;

            boolean updatePrev = true;

            // If onScale returns false the previous values are kept, so the next factor is
            // measured from the last accepted event and small steps add up.
            if (mInProgress) {
                updatePrev = mListener.onScale(this);
            }

            if (updatePrev) {
                mPrevSpanX = mCurrSpanX;
                mPrevSpanY = mCurrSpanY;
                mPrevSpan = mCurrSpan;
                mPrevTime = mCurrTime;
            }
        }

        return true;
    }

    public boolean isInProgress() {
        return mInProgress;
    }

    public float getFocusX() {
        return mFocusX;
    }

    public float getFocusY() {
        return mFocusY;
    }

    public float getCurrentSpan() {
        return mCurrSpan;
    }

    public float getCurrentSpanX() {
        return mCurrSpanX;
    }

    public float getCurrentSpanY() {
        return mCurrSpanY;
    }

    public float getPreviousSpan() {
        return mPrevSpan;
    }

    public float getPreviousSpanX() {
        return mPrevSpanX;
    }

    public float getPreviousSpanY() {
        return mPrevSpanY;
    }

    public float getScaleFactor() {
        // Ratio of current to previous span, or 1 while the previous span is not positive.
        return mPrevSpan > 0 ? mCurrSpan / mPrevSpan : 1;
    }

    public long getTimeDelta() {
        return mCurrTime - mPrevTime;
    }

    public long getEventTime() {
        return mCurrTime;
    }


    /**
     * Accepts every start and returns false from onScale, so the previous span is never updated on
     * moves and the factor stays relative to the span at gesture start.
     */
    public static class SimpleOnScaleGestureListener implements OnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Intentionally empty
        }
    }
}
