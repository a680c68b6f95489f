/*
 * Keeps stickers in a list drawn in order, so the last one is on top, plus one selected sticker
 * that the touch code edits. A touch first tries the selected sticker's three handles, then picks
 * the topmost sticker under the finger. Each later move rebuilds the matrix from a copy taken at
 * the start of the gesture. Mode, start matrix, distance, angle and midpoint are fields shared by
 * the events of one gesture, and the listener hears the result when the finger lifts.
 */
package com.lordavia.gifemoji.ui.views.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A layer of stickers. When editable, the selected sticker gets a border and three handles: delete
 * (left top), flip (right top) and scale/rotate (right bottom); it moves with one finger and
 * scales and rotates with two. A locked layer lets touches through.
 */
public class StickerView extends View {
    /**
     * Position flags for addSticker; only the POSITION_TOP bit is tested, so any value without it
     * centres the sticker.
     */
    public static final int POSITION_CENTER = 1;
    public static final int POSITION_TOP = 1 << 1;
    /**
     * Gesture modes: DRAG moves with one finger, ZOOM_ROTATE follows the corner handle around the
     * sticker's centre, and PINCH follows two fingers.
     */
    private static final int NONE = 0, DRAG = 1, ZOOM_ROTATE = 2, PINCH = 3;
    private static final long DOUBLE_TAP_MS = 300;

    public interface OnStickerListener {
        void onStickerSelected(@NonNull Sticker sticker);

        void onStickerMoved(@NonNull Sticker sticker);

        void onStickerDeleted(@NonNull Sticker sticker);

        void onStickerFlipped(@NonNull Sticker sticker);

        void onStickerScaled(@NonNull Sticker sticker);

        void onStickerRotated(@NonNull Sticker sticker);

        void onStickerDoubleTapped(@NonNull Sticker sticker);
    }

    private final List<Sticker> stickers = new ArrayList<>();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Copy of the selected sticker's matrix at the start of a drag, pinch or handle turn; every
     * move is rebuilt from it.
     */
    private final Matrix downMatrix = new Matrix();
    private final float iconRadius;
    /**
     * The selected sticker; it may no longer be in the list, so the code that reads it also checks
     * that the list still holds it.
     */
    private Sticker handling;
    private OnStickerListener listener;
    private boolean editable;
    private boolean locked;
    private int sizeWidth;
    private int sizeHeight;
    private int mode = NONE;
    private float downX, downY, downDistance, downAngle;
    private PointF midPoint = new PointF();
    private long lastUpTime;
    /**
     * Set by any move event in the gesture, so an unmoved tap can be told from a drag.
     */
    private boolean moved;

    public StickerView(Context context) {
        this(context, null);
    }

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        iconRadius = 12 * context.getResources().getDisplayMetrics().density;
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(2);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    public void setOnStickerListener(OnStickerListener listener) {
        this.listener = listener;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        invalidate();
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /** The layer's size in px, used before it is laid out. */
    public void setSize(int width, int height) {
        sizeWidth = width;
        sizeHeight = height;
    }

    /**
     * Falls back to the size given to setSize while the view is not yet laid out and its width is
     * still 0.
     */
    private int layerWidth() {
        return getWidth() > 0 ? getWidth() : sizeWidth;
    }

    private int layerHeight() {
        return getHeight() > 0 ? getHeight() : sizeHeight;
    }

    public boolean isEmpty() {
        return stickers.isEmpty();
    }

    /**
     * Returns the live list, so changes made through it change the layer.
     */
    public List<Sticker> getAllStickers() {
        return stickers;
    }

    public Sticker getCurrentSticker() {
        return handling;
    }

    /** Centred and fitted to half the layer. */
    public void addSticker(Sticker sticker) {
        addSticker(sticker, POSITION_CENTER);
    }

    /** With transform false the sticker keeps its matrix, so one sticker can sit on several layers. */
    public void addSticker(Sticker sticker, boolean transform) {
        if (transform) {
            addSticker(sticker);
        } else {
            stickers.add(sticker);
            handling = sticker;
            invalidate();
        }
    }

    /** Moves the sticker to the centre, or the top centre, and fits it to half the layer. */
    public void addSticker(Sticker sticker, int position) {
        // The translation and scale are posted onto whatever matrix the sticker already has.
        // Example: a 1000 x 800 layer and a 200 x 100 sticker, centred: offsets 400 and 350 put
        // its centre at (500, 400), and scale min(5, 8) / 2 = 2.5 about that point gives 500 x
        // 250. With POSITION_TOP the centre sits a quarter of the way down, at y = 200.
        int w = layerWidth(), h = layerHeight();
        float offsetX = (w - sticker.getWidth()) / 2f;
        float offsetY = (position & POSITION_TOP) != 0 ? h / 4f - sticker.getHeight() / 2f : (h - sticker.getHeight()) / 2f;
        Matrix matrix = sticker.getMatrix();
        matrix.postTranslate(offsetX, offsetY);
        float scale = Math.min(w * 1f / sticker.getWidth(), h * 1f / sticker.getHeight()) / 2;
        matrix.postScale(scale, scale, w / 2f, offsetY + sticker.getHeight() / 2f);
        addSticker(sticker, false);
    }

    public void removeSticker(Sticker sticker) {
        if (stickers.remove(sticker) && handling == sticker) {
            handling = null;
        }
        invalidate();
    }

    /** Re-measures a text sticker after a change of its text or font. */
    public void refreshSticker(Sticker sticker) {
        if (sticker instanceof TextSticker) {
            ((TextSticker) sticker).resizeText();
        }
        invalidate();
    }

    /** Deselects the current sticker. */
    @Override
    public void clearFocus() {
        super.clearFocus();
        handling = null;
        invalidate();
    }

    /** A new bitmap of the layer's size with the stickers alone. */
    public Bitmap getBitmap() {
        // Each side is at least 1 px, because a bitmap can't be created with a zero size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, layerWidth()), Math.max(1, layerHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (Sticker sticker : stickers) {
            sticker.draw(canvas);
        }
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Sticker sticker : stickers) {
            sticker.draw(canvas);
        }
        // The border joins left-top, right-top, right-bottom and left-bottom; the delete, flip and
        // scale handles then go on left-top, right-top and right-bottom.
        if (editable && handling != null && stickers.contains(handling)) {
            float[] c = handling.getMappedCorners();
            canvas.drawLine(c[0], c[1], c[2], c[3], borderPaint);
            canvas.drawLine(c[2], c[3], c[6], c[7], borderPaint);
            canvas.drawLine(c[6], c[7], c[4], c[5], borderPaint);
            canvas.drawLine(c[4], c[5], c[0], c[1], borderPaint);
            drawIcon(canvas, c[0], c[1], 0xFFE53935);
            drawIcon(canvas, c[2], c[3], 0xFF1E88E5);
            drawIcon(canvas, c[6], c[7], 0xFF43A047);
        }
    }

    private void drawIcon(Canvas canvas, float x, float y, int color) {
        iconPaint.setColor(color);
        canvas.drawCircle(x, y, iconRadius, iconPaint);
    }

    private boolean onIcon(float iconX, float iconY, float x, float y) {
        // A hit lies within the radius times the square root of 2 from the handle's centre, about
        // 17 dp for the 12 dp radius.
        return (iconX - x) * (iconX - x) + (iconY - y) * (iconY - y) <= 2 * iconRadius * iconRadius;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the touch reach the views below; for a down event it also means no
        // later events of that gesture arrive here.
        if (locked || !editable) {
            return false;
        }
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reset so that the lift after a delete or flip tap fires no move, scale or
                // double-tap callback.
                mode = NONE;
                moved = false;
                if (handling != null && stickers.contains(handling)) {
                    // Handles are tried before the hit test, in the order delete, flip, scale, so
                    // where they overlap on a tiny sticker, delete wins.
                    float[] c = handling.getMappedCorners();
                    if (onIcon(c[0], c[1], x, y)) {
                        Sticker deleted = handling;
                        removeSticker(deleted);
                        if (listener != null) listener.onStickerDeleted(deleted);
                        return true;
                    }
                    if (onIcon(c[2], c[3], x, y)) {
                        handling.setFlipped(!handling.isFlipped());
                        invalidate();
                        if (listener != null) listener.onStickerFlipped(handling);
                        return true;
                    }
                    if (onIcon(c[6], c[7], x, y)) {
                        mode = ZOOM_ROTATE;
                        // The centre stays fixed for the whole turn; scale and angle are measured
                        // from it to the finger.
                        midPoint = handling.getCenter();
                        startGesture(x, y, midPoint.x, midPoint.y);
                        return true;
                    }
                }
                Sticker touched = null;
                // Walks from the end of the list, where the topmost sticker is, and stops at the
                // first sticker that contains the point.
                for (int i = stickers.size() - 1; i >= 0 && touched == null; i--) {
                    if (stickers.get(i).contains(x, y)) {
                        touched = stickers.get(i);
                    }
                }
                if (touched == null) {
                    return false;
                }
                if (listener != null) listener.onStickerSelected(touched);
                handling = touched;
                mode = DRAG;
                downX = x;
                downY = y;
                downMatrix.set(handling.getMatrix());
                invalidate();
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger starts a pinch; its midpoint is taken once and stays the
                // pivot while the fingers move.
                if (handling != null && event.getPointerCount() == 2) {
                    mode = PINCH;
                    midPoint = new PointF((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                    startGesture(event.getX(1), event.getY(1), event.getX(0), event.getY(0));
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (handling == null) {
                    return true;
                }
                moved = true;
                Matrix matrix = handling.getMatrix();
                if (mode == DRAG) {
                    // Rebuilt from the start matrix plus the total offset, not the last step, so
                    // the sticker stays under the finger.
                    matrix.set(downMatrix);
                    matrix.postTranslate(x - downX, y - downY);
                } else if (mode == ZOOM_ROTATE || (mode == PINCH && event.getPointerCount() > 1)) {
                    float fromX = mode == PINCH ? event.getX(0) : midPoint.x;
                    float fromY = mode == PINCH ? event.getY(0) : midPoint.y;
                    float toX = mode == PINCH ? event.getX(1) : x;
                    float toY = mode == PINCH ? event.getY(1) : y;
                    // Both changes are measured against the start: fingers 100 px apart at the
                    // start and 150 px now give scale 1.5, and a line turned from 0 to 30 degrees
                    // rotates the sticker 30 degrees, both about the midpoint.
                    float scale = distance(fromX, fromY, toX, toY) / downDistance;
                    matrix.set(downMatrix);
                    matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                    matrix.postRotate(angle(fromX, fromY, toX, toY) - downAngle, midPoint.x, midPoint.y);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (handling != null && listener != null) {
                    // A drag that moved reports a move; a handle turn or pinch reports both scaled
                    // and rotated; an unmoved tap within 300 ms of the last lift reports a double
                    // tap.
                    if (mode == DRAG && moved) {
                        listener.onStickerMoved(handling);
                    } else if (mode == ZOOM_ROTATE || mode == PINCH) {
                        listener.onStickerScaled(handling);
                        listener.onStickerRotated(handling);
                    } else if (mode == DRAG && event.getEventTime() - lastUpTime < DOUBLE_TAP_MS) {
                        listener.onStickerDoubleTapped(handling);
                    }
                }
                lastUpTime = event.getEventTime();
                mode = NONE;
                return true;
            default:
                return true;
        }
    }

    private void startGesture(float x, float y, float fromX, float fromY) {
        downMatrix.set(handling.getMatrix());
        // At least 1 px, so the scale ratio never divides by zero when the two points coincide.
        downDistance = Math.max(1, distance(fromX, fromY, x, y));
        downAngle = angle(fromX, fromY, x, y);
    }

    private static float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }

    private static float angle(float x1, float y1, float x2, float y2) {
        // Degrees in -180..180 from atan2; a change across the ±180 edge gives a step of 360
        // degrees, which leaves the orientation the same.
        return (float) Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));
    }
}
