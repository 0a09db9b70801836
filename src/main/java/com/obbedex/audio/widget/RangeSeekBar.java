/*
 * Touch and code both reach setValueNemux, which clamps into min..max, redraws and tells the
 * listener; setValue and setRange are the entries from code. A touch maps x linearly from the
 * track span onto min..max, and onDraw maps the value back onto the same span between trackLeft
 * and trackRight, so the thumb centre lands under the finger. setRange clamps the current value
 * but never tells the listener.
 */
package com.obbedex.audio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.DecimalFormat;

/**
 * A slider with one thumb (the left one of OnRangeChangedListener) over a min..max range. It draws
 * its track, the part up to its value, the thumb, and the value as indicator text above the thumb.
 */
public class RangeSeekBar extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Set once in the constructor to 8 dp in pixels; it insets both track ends, gives the stroke
     * width (half of it) and spaces the track and text, so the whole layout scales with it.
     */
    private final float mThumbRadius;
    private float mMin = 0.0f;
    private float mMax = 100.0f;
    private float mValue = 0.0f;
    private DecimalFormat mIndicatorFormat = new DecimalFormat("0");
    private OnRangeChangedListener mListener;

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mThumbRadius = 8.0f * density;
        mPaint.setTextSize(12.0f * density);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setRange(float min, float max) {
        mMin = min;
        mMax = max;
        // Clamps the old value into the new range so the thumb never sits off the track. If max is
        // below min, min(max, v) is at most max, so the result is always min: min 10, max 5, v 7
        // gives 10.
        mValue = Math.max(mMin, Math.min(mMax, mValue));
        invalidate();
    }

    /**
     * Sets the value and reports it to the listener as not from the user.
     */
    public void setValue(float value) {
        setValueNemux(value, true, false);
    }

    /**
     * Sets the value; the listener hears of it only when notify is set, with isFromUser as given.
     */
    public void setValueNemux(float value, boolean notify, boolean isFromUser) {
        // With range 0..100, 130 becomes 100 and -4 becomes 0, so the listener only ever gets a
        // value inside the range; max is passed as its second value because there is one thumb.
        mValue = Math.max(mMin, Math.min(mMax, value));
        invalidate();
        if (notify && mListener != null) {
            mListener.onRangeChanged(this, mValue, mMax, isFromUser);
        }
    }

    public void setIndicatorTextDecimalFormat(String pattern) {
        // Affects only the indicator text; the stored value keeps full precision, so with pattern
        // "0" a value of 33.3 shows as 33.
        mIndicatorFormat = new DecimalFormat(pattern);
        invalidate();
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        mListener = listener;
    }

    private float trackLeft() {
        // Touch and drawing share these two methods, so they agree on where each value lies; the
        // radius inset keeps the whole thumb inside the padding at both ends.
        return getPaddingLeft() + mThumbRadius;
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - mThumbRadius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = trackLeft();
        float right = trackRight();
        // A zero or reversed range would divide by zero or invert, so it puts the thumb at the
        // left end. Example: range 0..100, value 25, track 100..500 px gives fraction 0.25 and
        // thumbX 200.
        float fraction = mMax > mMin ? (mValue - mMin) / (mMax - mMin) : 0.0f;
        float thumbX = left + fraction * (right - left);
        // The track sits 1.5 radii above the bottom padding, leaving room under the thumb; the
        // text baseline sits 1.5 radii higher still, half a radius above the thumb's top.
        float trackY = getHeight() - getPaddingBottom() - mThumbRadius * 1.5f;
        mPaint.setStrokeWidth(mThumbRadius / 2.0f);
        // The full track is drawn first so that the part up to the thumb, and the thumb itself,
        // paint over it.
        mPaint.setColor(0xFFBDBDBD);
        canvas.drawLine(left, trackY, right, trackY, mPaint);
        mPaint.setColor(0xFF1E88E5);
        canvas.drawLine(left, trackY, thumbX, trackY, mPaint);
        canvas.drawCircle(thumbX, trackY, mThumbRadius, mPaint);
        mPaint.setColor(0xFF212121);
        canvas.drawText(mIndicatorFormat.format(mValue), thumbX, trackY - mThumbRadius * 1.5f, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking the gesture away while the thumb is
                // dragged, until the gesture ends.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (mListener != null) {
                    mListener.onStartTrackingTouch(this, true);
                }
                // Fall through: a touch moves the thumb to where it lands.
            case MotionEvent.ACTION_MOVE:
                float width = trackRight() - trackLeft();
                // A touch left of the track gives a negative fraction and one right of it a
                // fraction above 1; setValueNemux clamps both to the ends. Example: track 100..500
                // px and x 300 give 0.5, and over 0..100 the value 50, reported as from the user.
                float fraction = width > 0 ? (event.getX() - trackLeft()) / width : 0.0f;
                setValueNemux(mMin + fraction * (mMax - mMin), true, true);
                // Returning true for DOWN claims the gesture; without it, MOVE and UP would not
                // reach this view.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this, true);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
