/*
 * Builds an overlay with chained setters, and show() adds it over either the window's decor view
 * or the target ViewGroup. On each layout pass it finds every highlighted view by id in the
 * activity and converts that view's window position into overlay coordinates. The highlight's
 * callback then chooses where its tip goes. onDraw cuts those rectangles out of a dim fill and
 * outlines them. The context must be an Activity, because show(), onLayout and the lookups cast
 * it.
 */
package com.lordavia.gifemoji.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A first-run guide: dims the screen (or the target view), leaves holes around the highlighted
 * views with a border, and shows a tip layout beside each, where its callback places it. A touch
 * closes it and runs the finish callback.
 */
public class GuideView extends FrameLayout {
    /**
     * Chooses a solid or dashed outline; setLineType turns it into the line paint's path effect.
     */
    public enum LineType {FULL_LINE, DASH_LINE}

    /**
     * Gets the highlight rectangle in overlay coordinates, with its centre, and fills the given
     * Position to place that highlight's tip.
     */
    public interface PositionCallback {
        void onPosition(float centerX, float centerY, RectF rect, Position position);
    }

    public interface NextCallback {
        void onNext();
    }

    /** Where a tip goes: its left (x), or its horizontal centre (centerX) when set, and its top. */
    public static class Position {
        public float x;
        public float centerX;
        public float top;
    }

    /**
     * rect is rewritten on each layout pass and stays all zero until the view is found, and a
     * zero-area rect cuts no hole and catches no touch.
     */
    private static class Highlight {
        int viewId;
        View tip;
        PositionCallback callback;
        RectF rect = new RectF();
    }

    private final List<Highlight> highlights = new ArrayList<>();
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private View target;
    /**
     * When true, the decor view is the parent even if target is a ViewGroup.
     */
    private boolean fullScreen;
    /**
     * When false, every touch is still consumed but nothing closes the guide.
     */
    private boolean cancelable = true;
    private boolean outsideTouchable;
    private NextCallback onFinish;

    public GuideView(Context context) {
        super(context);
        // A FrameLayout skips onDraw by default, so without this the mask and outlines would never
        // be painted.
        setWillNotDraw(false);
        maskPaint.setColor(0xB3000000);
        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(3);
    }

    public GuideView setTarget(View target) {
        this.target = target;
        return this;
    }

    public GuideView setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        return this;
    }

    public GuideView setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    /** Whether a touch outside the highlights also closes the guide. */
    public GuideView setOutsideTouchable(boolean outsideTouchable) {
        this.outsideTouchable = outsideTouchable;
        return this;
    }

    public GuideView setLineType(LineType lineType) {
        // Dashes of 12 px with 8 px gaps; null puts back a solid line.
        linePaint.setPathEffect(lineType == LineType.DASH_LINE ? new DashPathEffect(new float[]{12, 8}, 0) : null);
        return this;
    }

    public GuideView addHighlight(@IdRes int viewId, @LayoutRes int tipLayout, PositionCallback callback) {
        Highlight highlight = new Highlight();
        highlight.viewId = viewId;
        highlight.callback = callback;
        // Inflated against this view but not attached, so the tip gets FrameLayout layout params;
        // addView below attaches it.
        highlight.tip = LayoutInflater.from(getContext()).inflate(tipLayout, this, false);
        highlights.add(highlight);
        addView(highlight.tip);
        return this;
    }

    public void setOnFinish(NextCallback onFinish) {
        this.onFinish = onFinish;
    }

    public void show() {
        // Falls back to the decor view when target is null or not a ViewGroup.
        ViewGroup parent = fullScreen || !(target instanceof ViewGroup)
                ? (ViewGroup) ((Activity) getContext()).getWindow().getDecorView() : (ViewGroup) target;
        parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Removes the overlay and then runs the finish callback; getParent() is only non-null after
     * show().
     */
    private void dismiss() {
        ((ViewGroup) getParent()).removeView(this);
        if (onFinish != null) {
            onFinish.onNext();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The overlay's own window position is subtracted so each rect is local to this view, even
        // when it sits inside a target that is offset in the window.
        int[] own = new int[2];
        getLocationInWindow(own);
        for (Highlight highlight : highlights) {
            // Looked up through the activity, so the highlighted view can be anywhere in the
            // window. A missing id skips this highlight and keeps its previous rect.
            View view = ((Activity) getContext()).findViewById(highlight.viewId);
            if (view == null) {
                continue;
            }
            int[] location = new int[2];
            view.getLocationInWindow(location);
            highlight.rect.set(location[0] - own[0], location[1] - own[1],
                    location[0] - own[0] + view.getWidth(), location[1] - own[1] + view.getHeight());
            Position position = new Position();
            highlight.callback.onPosition(highlight.rect.centerX(), highlight.rect.centerY(), highlight.rect, position);
            // A centerX of 0 counts as unset, so x is used instead. For example, centerX 300 with
            // a 200 px wide tip gives a left edge of 200.
            float x = position.centerX != 0 ? position.centerX - highlight.tip.getMeasuredWidth() / 2f : position.x;
            // Keeps the tip inside the overlay. On a 1080 px wide overlay, a 400 px tip asked to
            // start at 900 is moved to 680. A tip wider than the overlay ends at 0.
            highlight.tip.setX(Math.max(0, Math.min(x, getWidth() - highlight.tip.getMeasuredWidth())));
            highlight.tip.setY(Math.max(0, Math.min(position.top, getHeight() - highlight.tip.getMeasuredHeight())));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Path mask = new Path();
        // With even-odd filling, areas covered by both the full rect and a highlight stay
        // unfilled, which makes the holes. Where two highlights overlap, the area is filled again.
        mask.setFillType(Path.FillType.EVEN_ODD);
        mask.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        for (Highlight highlight : highlights) {
            mask.addRect(highlight.rect, Path.Direction.CW);
        }
        canvas.drawPath(mask, maskPaint);
        // The outlines are drawn after the mask so they sit on top of it.
        for (Highlight highlight : highlights) {
            canvas.drawRect(highlight.rect, linePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the finger lift is checked, so one gesture closes the guide at most once.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && cancelable) {
            boolean inside = false;
            for (Highlight highlight : highlights) {
                inside |= highlight.rect.contains(event.getX(), event.getY());
            }
            if (inside || outsideTouchable) {
                dismiss();
            }
        }
        // Returning true for every event keeps touches from reaching the views underneath while
        // the guide is shown.
        return true;
    }
}
