/*
 * Keeps the two selected values as doubles and the absolute bounds as T. toX maps a value to a
 * pixel position, toValue maps a touch position back to a value, and toT converts a double back to
 * T. onTouchEvent picks a thumb on the down event, moves it on every event, and reports the range
 * on up or cancel. onDraw lays out, from top to bottom, the value texts, the bar with its thumbs,
 * and the two end labels.
 */
package com.lordavia.gifemoji.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A slider with two thumbs that select a range between an absolute minimum and maximum. A touch
 * takes the nearer thumb; the listener hears the selection when the drag ends, never when the code
 * sets values. Each thumb shows its value through the text formatter, and a fixed label sits under
 * each end. With Integer values the thumbs snap to whole numbers.
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T extends Number> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<T> bar, T minValue, T maxValue);
    }

    public interface TextFormatterAdapter {
        String format(String text);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private T absoluteMin, absoluteMax;
    private double selectedMin, selectedMax;
    private String leftLabel = "", rightLabel = "";
    private TextFormatterAdapter textFormatterAdapter;
    private OnRangeSeekBarChangeListener<T> listener;
    /**
     * Both flags are false between drags, so moveThumb changes nothing outside a touch.
     */
    private boolean draggingMin, draggingMax;

    @SuppressWarnings("unchecked")
    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        paint.setTextSize(12 * density);
        // The bar starts as an Integer range from 0 to 100 with all of it selected, until the
        // caller sets its own range.
        setRangeValues((T) Integer.valueOf(0), (T) Integer.valueOf(100));
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    public void setTextFormatterAdapter(TextFormatterAdapter textFormatterAdapter) {
        this.textFormatterAdapter = textFormatterAdapter;
        invalidate();
    }

    public void setLeftLabel(String leftLabel) {
        this.leftLabel = leftLabel;
        invalidate();
    }

    public void setRightLabel(String rightLabel) {
        this.rightLabel = rightLabel;
        invalidate();
    }

    /**
     * Sets the absolute range and selects all of it.
     */
    public void setRangeValues(T min, T max) {
        absoluteMin = min;
        absoluteMax = max;
        selectedMin = min.doubleValue();
        selectedMax = max.doubleValue();
        invalidate();
    }

    public void setSelectedMinValue(T value) {
        // The minimum stays between the absolute minimum and the current maximum. Setting the
        // maximum first therefore leaves room for a larger minimum.
        selectedMin = clamp(value.doubleValue(), absoluteMin.doubleValue(), selectedMax);
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        selectedMax = clamp(value.doubleValue(), selectedMin, absoluteMax.doubleValue());
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The bar asks for 200 dp by 64 dp, and resolveSize lets the parent's spec override that
        // size.
        setMeasuredDimension(resolveSize((int) (200 * density), widthMeasureSpec),
                resolveSize((int) (64 * density), heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        // The touch x is clamped to the bar and, for Integer ranges, rounded. For example, on an
        // Integer range of 0 to 100, a touch 30.4% along the bar gives 30.
        double value = toValue(event.getX()).doubleValue();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // On a tie (both thumbs on one spot) the side of the touch decides.
                double toMin = Math.abs(value - selectedMin), toMax = Math.abs(value - selectedMax);
                // When the thumbs are at different spots, the nearer one wins. When both sit at
                // 50, a touch at 40 drags the minimum, and a touch at 60 or exactly at 50 drags
                // the maximum.
                draggingMin = toMin < toMax || (toMin == toMax && value < selectedMin);
                draggingMax = !draggingMin;
                // Stops a scrolling parent from taking over the gesture while a thumb is dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                // The chosen thumb jumps to the touch point at once.
                moveThumb(value);
                break;
            case MotionEvent.ACTION_MOVE:
                moveThumb(value);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                moveThumb(value);
                // The flags are cleared before the listener is called, so a thumb never moves
                // between drags.
                draggingMin = draggingMax = false;
                if (listener != null) {
                    listener.onRangeSeekBarValuesChanged(this, toT(selectedMin), toT(selectedMax));
                }
                break;
        }
        return true;
    }

    private void moveThumb(double value) {
        if (draggingMin) {
            // Each thumb stops at the other thumb, so the minimum never passes the maximum.
            selectedMin = Math.min(value, selectedMax);
        } else if (draggingMax) {
            selectedMax = Math.max(value, selectedMin);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = 8 * density;
        float textSize = paint.getTextSize();
        // The text baseline sits at textSize, and the bar sits half a text height plus a thumb
        // radius below it, so the value texts clear the thumbs.
        float barY = textSize * 1.5f + radius;
        float left = toX(absoluteMin.doubleValue()), right = toX(absoluteMax.doubleValue());
        float minX = toX(selectedMin), maxX = toX(selectedMax);

        paint.setStrokeWidth(4 * density);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(left, barY, right, barY, paint);
        paint.setColor(Color.rgb(255, 64, 129));
        canvas.drawLine(minX, barY, maxX, barY, paint);
        canvas.drawCircle(minX, barY, radius, paint);
        canvas.drawCircle(maxX, barY, radius, paint);

        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(format(toT(selectedMin)), minX, textSize, paint);
        canvas.drawText(format(toT(selectedMax)), maxX, textSize, paint);
        // The end labels sit one thumb radius and one and a half text heights below the bar,
        // aligned to the left and right paddings.
        float labelY = barY + radius + textSize * 1.5f;
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(leftLabel, getPaddingLeft(), labelY, paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(rightLabel, getWidth() - getPaddingRight(), labelY, paint);
    }

    private String format(T value) {
        String text = String.valueOf(value);
        return textFormatterAdapter == null ? text : textFormatterAdapter.format(text);
    }

    /**
     * Thumbs travel between the paddings, inset by a thumb's width so labels over them fit.
     */
    private float inset() {
        return 16 * density;
    }

    private float toX(double value) {
        double span = absoluteMax.doubleValue() - absoluteMin.doubleValue();
        float start = getPaddingLeft() + inset();
        float width = getWidth() - getPaddingRight() - inset() - start;
        // With padding 0, density 1 and a width of 400, the track runs from x 16 to x 384. On a
        // range of 0 to 100, the value 50 maps to 16 + 0.5 × 368 = 200. An empty or inverted range
        // puts every value at the start.
        return span <= 0 ? start : (float) (start + (value - absoluteMin.doubleValue()) / span * width);
    }

    private T toValue(float x) {
        float start = getPaddingLeft() + inset();
        float width = getWidth() - getPaddingRight() - inset() - start;
        // The inverse of toX: x 200 gives (200 − 16) / 368 = 0.5. Touches outside the track clamp
        // to the nearer end, and a view too narrow to have a track reads as the minimum.
        double fraction = width <= 0 ? 0 : clamp((x - start) / width, 0, 1);
        double min = absoluteMin.doubleValue();
        return toT(min + fraction * (absoluteMax.doubleValue() - min));
    }

    @SuppressWarnings("unchecked")
    private T toT(double value) {
        // Integer ranges round to the nearest int, so 49.6 becomes 50. For any other range, the
        // double itself is returned.
        return (T) (absoluteMin instanceof Integer ? (Number) (int) Math.round(value) : (Number) value);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
