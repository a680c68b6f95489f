/*
 * Draws a circular countdown: a background disc, a white arc that grows clockwise from the top as
 * time passes, and the remaining whole seconds in the centre, switching to the skip label for the
 * last second. run() counts remainingMs down in 100 ms steps, requests redraws with
 * postInvalidate, which works from a worker thread, and calls the timeout listener at the end.
 * onMeasure must run before drawing, since only there are the label text sizes and the arc
 * rectangle computed.
 */
package com.lordavia.core.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.lordavia.core.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 倒计时的View
 */
public class SkipCounterView extends View implements Runnable {

    private RectF arcRect;
    private Paint arcPaint;
    private Paint circlePaint;

    private TextPaint textPaint;
    /**
     * Index 0 is the skip label, index 1 a "9" used only to size and centre the digits, so every
     * digit is placed by that one box.
     */
    private List<Label> labels = null;

    private long durationMs = 6000;
    private long remainingMs = durationMs;
    private boolean running = false;

    private OnTimeOutListener timeOutListener;

    private final class Label {
        String text;
        Rect bounds;
        float textSize;

        Label(String t) {
            text = t;
            bounds = new Rect();
        }
    }

    public SkipCounterView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        arcRect = new RectF();
        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(4);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setStrokeJoin(Paint.Join.ROUND);
        arcPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStyle(Paint.Style.FILL_AND_STROKE);

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.SANS_SERIF);

        arcPaint.setColor(Color.WHITE);
        circlePaint.setColor(Color.BLACK);

        labels = new ArrayList<>();
        labels.add(new Label(getContext().getString(R.string._skip)));
        labels.add(new Label("9"));

        // In the layout preview the count starts at zero, so the full arc and the skip label
        // appear.
        if(this.isInEditMode()){
            remainingMs = 0;
        }
    }

    private void updateArcRect(int w, int h){
        // Insetting by 2 keeps the 4-pixel stroke, which is centred on the rectangle edge, inside
        // the view.
        arcRect.left = 2;
        arcRect.right = w - 2;
        arcRect.top = 2;
        arcRect.bottom = h - 2;
    }

    private void fitLabel(int maxW, int maxH, Label lbl){
        float ts = maxH;
        textPaint.setTextSize(ts);
        textPaint.getTextBounds(lbl.text, 0, lbl.text.length(), lbl.bounds);
        // Text starts at the full height; if too wide it shrinks in proportion, e.g. width 120 at
        // size 60 with maxW 60 gives 60*60/120 = 30, and the bounds are then measured again.
        if(lbl.bounds.width() > maxW) {
            ts *= maxW;
            ts /= lbl.bounds.width();
            textPaint.setTextSize(ts);
            textPaint.getTextBounds(lbl.text, 0, lbl.text.length(), lbl.bounds);
        }
        lbl.textSize = ts;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int cx = getWidth() / 2;
        final int cy = getHeight() / 2;

        // Elapsed fraction of a full turn, e.g. 6000 ms with 4500 left gives 1500/6000*360 = 90
        // degrees; the start angle 270 below is the top of the circle.
        final float sweepAngle = (float)(durationMs - remainingMs) / (float)durationMs * 360.0f;

        // draw the background circle
        canvas.drawCircle(cx, cy, cx, circlePaint);

        // draw the arc
        canvas.drawArc(arcRect, 270f, sweepAngle, false, arcPaint);

        // draw the centered label
        Label lbl = labels.get(remainingMs < 1000 ? 0 : 1);
        textPaint.setTextSize(lbl.textSize);
        // Subtracting the bounds offsets centres the glyph box rather than the baseline; above one
        // second the number is whole seconds, e.g. 4500 shows 4.
        canvas.drawText(remainingMs < 1000 ? lbl.text : Long.toString(remainingMs/1000),
                cx - lbl.bounds.width()/2 - lbl.bounds.left,
                cy - lbl.bounds.height()/2 - lbl.bounds.top, textPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int defW = 90;
        int defH = 90;

        final int wm = MeasureSpec.getMode(widthMeasureSpec);
        final int ws = MeasureSpec.getSize(widthMeasureSpec);
        final int hm = MeasureSpec.getMode(heightMeasureSpec);
        final int hs = MeasureSpec.getSize(heightMeasureSpec);

        if(wm == MeasureSpec.EXACTLY){
            defW = ws;
        } else if(wm == MeasureSpec.AT_MOST){
            defW = Math.min(defW, ws);
        }

        if(hm == MeasureSpec.EXACTLY){
            defH = hs;
        } else if(hm == MeasureSpec.AT_MOST){
            defH = Math.min(defH, hs);
        }

        setMeasuredDimension(defW, defH);

        // Labels may fill two thirds of each side; integer maths gives 90/3*2 = 60.
        final int maxW = defW / 3 * 2;
        final int maxH = defH / 3 * 2;
        for(Label lbl : labels){
            fitLabel(maxW, maxH, lbl);
        }

        updateArcRect(defW, defH);
    }

    @Override
    public void run() {
        running = true;
        try{
            // Each pass redraws and then removes 100 ms, so the default 6000 ms takes 60 passes,
            // about six seconds.
            while(running && remainingMs > 0){
                postInvalidate();
                remainingMs -= 100;
                Thread.sleep(100);
            }
        } catch (InterruptedException e){}

        // An interrupt ends the loop silently and still reaches this check; the listener runs on
        // the thread executing run(), not necessarily the UI thread.
        if(timeOutListener != null && (running || remainingMs <= 100)){
            timeOutListener.onTimeOut();
        }
    }

    /**
     * Set the duration in milliseconds
     */
    public void setDuration(long millis){
        // Resets the remaining time as well, so call it before starting run().
        durationMs = millis;
        remainingMs = durationMs;
    }

    public void setOnTimeOutListener(OnTimeOutListener listener){
        timeOutListener = listener;
    }

    public interface OnTimeOutListener{
        void onTimeOut();
    }

}
