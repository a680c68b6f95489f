/*
 * Draws a movable, resizable crop rectangle over an image area. Everything outside the rectangle
 * is dimmed with a shade paint, and a handle bitmap marks each corner. The caller first sets the
 * image bounds with setCropRect or setCropRectWithRatio. On ACTION_DOWN a touch is assigned either
 * to dragging the whole rectangle or to dragging one corner. Each change first copies the
 * rectangle into previousRect, so a change that breaks the size or ratio rules can be rolled back.
 * The corner hit areas are recomputed in draw, so hit-testing uses the handle positions from the
 * last frame.
 */
package com.lordavia.gifemoji.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lordavia.gifemoji.R;
import com.lordavia.gifemoji.utils.PaintUtils;

public class CropImageView extends View {
    private Context context;
    private Paint paint;
    private float lastX, lastY;

    /**
     * Smallest allowed crop width and height in pixels, and also the side length of each square
     * corner handle.
     */
    private int minSize = 46;
    /**
     * Width-to-height ratio; a negative value means free resizing.
     */
    private float ratio = -1;

    private RectF shadeTop, shadeLeft, shadeRight, shadeBottom;
    /**
     * imageBounds limits cropRect; previousRect holds cropRect as it was before the current move
     * or resize.
     */
    private RectF imageBounds, cropRect, previousRect;
    private Rect bitmapBounds;
    private RectF handleTopLeft, handleTopRight, handleBottomLeft, handleBottomRight;
    private Bitmap handleBitmap;
    private static final int STATE_IDLE = 1,
            STATE_DRAG = 2,
            STATE_RESIZE = 3;
    private static final int HANDLE_TOP_LEFT = 1,
            HANDLE_TOP_RIGHT = 2,
            HANDLE_BOTTOM_LEFT = 3,
            HANDLE_BOTTOM_RIGHT = 4;
    private int state = STATE_IDLE;
    /**
     * Which corner is being dragged; set only on an ACTION_DOWN that lands on a handle.
     */
    private int handle;

    public CropImageView(Context context) {
        super(context);
        init(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Free-mode correction. If a side is now smaller than minSize, both edges on that axis go back
     * to previousRect; after that, each edge is pulled inside imageBounds. For example, dragging
     * the left edge past the right edge makes the width negative, so left and right both revert.
     */
    private void clampCropRect() {
        if (cropRect.width() < minSize) {
            cropRect.left = previousRect.left;
            cropRect.right = previousRect.right;
        }
        if (cropRect.height() < minSize) {
            cropRect.top = previousRect.top;
            cropRect.bottom = previousRect.bottom;
        }
        if (cropRect.left < imageBounds.left)
            cropRect.left = imageBounds.left;
        if (cropRect.right > imageBounds.right)
            cropRect.right = imageBounds.right;
        if (cropRect.top < imageBounds.top)
            cropRect.top = imageBounds.top;
        if (cropRect.bottom > imageBounds.bottom)
            cropRect.bottom = imageBounds.bottom;
    }

    /**
     * Shifts the rectangle by the finger delta, then slides it back inside imageBounds one edge at
     * a time without changing its size. Example: bounds left 0, rect left 10, dx -25 gives left
     * -15, and a delta of 15 moves it back to 0.
     */
    private void moveCropRect(float dx, float dy) {
        float delta;
        previousRect.set(cropRect);
        translateRect(cropRect, dx, dy);
        delta = imageBounds.left - cropRect.left;
        if (delta > 0)
            translateRect(cropRect, delta, 0);
        delta = imageBounds.right - cropRect.right;
        if (delta < 0)
            translateRect(cropRect, delta, 0);
        delta = imageBounds.top - cropRect.top;
        if (delta > 0)
            translateRect(cropRect, 0, delta);
        delta = imageBounds.bottom - cropRect.bottom;
        if (delta < 0)
            translateRect(cropRect, 0, delta);
        invalidate();
    }

    /**
     * Creates the shade paint, the handle bitmap with its full source rectangle, and empty working
     * rectangles. The handle squares start at minSize and are repositioned in every draw.
     */
    private void init(Context ctx) {
        this.context = ctx;
        paint = PaintUtils.createShadePaint(ctx);
        handleBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.sticker_rotate);
        bitmapBounds = new Rect(0, 0, handleBitmap.getWidth(), handleBitmap.getHeight());

        shadeTop = new RectF();
        shadeLeft = new RectF();
        shadeRight = new RectF();
        shadeBottom = new RectF();

        cropRect = new RectF();
        previousRect = new RectF();
        imageBounds = new RectF();

        handleTopLeft = new RectF(0, 0, minSize, minSize);
        handleTopRight = new RectF(handleTopLeft);
        handleBottomLeft = new RectF(handleTopLeft);
        handleBottomRight = new RectF(handleTopLeft);
    }

    private static final void translateRect(RectF r, float dx, float dy) {
        r.left += dx;
        r.right += dx;
        r.top += dy;
        r.bottom += dy;
    }

    /**
     * Moves the corner chosen on ACTION_DOWN to the finger. In ratio mode one horizontal edge is
     * then recomputed from the new width, and the whole change is rejected if it leaves
     * imageBounds or drops under minSize. In free mode, clampCropRect corrects the rectangle
     * instead.
     */
    private void resizeCropRect(float x, float y) {
        previousRect.set(cropRect);
        switch (handle) {
            case HANDLE_TOP_LEFT:
                cropRect.left = x;
                cropRect.top = y;
                break;
            case HANDLE_TOP_RIGHT:
                cropRect.right = x;
                cropRect.top = y;
                break;
            case HANDLE_BOTTOM_LEFT:
                cropRect.left = x;
                cropRect.bottom = y;
                break;
            case HANDLE_BOTTOM_RIGHT:
                cropRect.right = x;
                cropRect.bottom = y;
                break;
            default:
                break;
        }
        if (ratio >= 0) {
            switch (handle) {
                case HANDLE_TOP_LEFT:
                case HANDLE_TOP_RIGHT:
                    // The top handles keep top at the finger and derive bottom from the width. For
                    // example, width 200 with ratio 2 puts bottom at top + 100.
                    cropRect.bottom = cropRect.top + (cropRect.right - cropRect.left) / ratio;
                    break;
                case HANDLE_BOTTOM_LEFT:
                case HANDLE_BOTTOM_RIGHT:
                    cropRect.top = cropRect.bottom - (cropRect.right - cropRect.left) / ratio;
            }
            // In ratio mode an out-of-range result is restored entirely from previousRect rather
            // than clamped, so the rectangle stays where it was.
            if (cropRect.left < imageBounds.left || cropRect.right > imageBounds.right || cropRect.top < imageBounds.top
                    || cropRect.bottom > imageBounds.bottom || cropRect.width() < minSize || cropRect.height() < minSize)
                cropRect.set(previousRect);
        } else
            clampCropRect();
        invalidate();
    }

    private static void scaleRect(RectF r, float scale) {
        scaleRect(r, scale, scale);
    }

    /**
     * Scales about the centre: each edge moves by half the size change. Example: width 100 and sx
     * 0.5 give dx -25, so left and right each move in by 25, leaving a width of 50.
     */
    private static void scaleRect(RectF r, float sx, float sy) {
        float w = r.width();
        float h = r.height();

        float dx = (w * sx - w) / 2;
        float dy = (h * sy - h) / 2;

        r.left -= dx;
        r.top -= dy;
        r.right += dx;
        r.bottom += dy;
    }

    /**
     * Returns -1 when no handle contains the point. Handles are checked in a fixed order, so where
     * they overlap on a small rectangle the top-left one wins.
     */
    private int getTouchedHandle(float x, float y) {
        int handle = -1;

        if (handleTopLeft.contains(x, y))
            handle = HANDLE_TOP_LEFT;
        else if (handleTopRight.contains(x, y))
            handle = HANDLE_TOP_RIGHT;
        else if (handleBottomLeft.contains(x, y))
            handle = HANDLE_BOTTOM_LEFT;
        else if (handleBottomRight.contains(x, y))
            handle = HANDLE_BOTTOM_RIGHT;
        return handle;
    }

    /**
     * Stores the ratio and centres a rectangle of that ratio inside maxRect, starting from half
     * the shorter side. Example: maxRect 400 by 200 with ratio 1 gives sH 100 and sW 100; the
     * scales 0.25 and 0.5 then produce a 100 by 100 square centred in the bounds.
     */
    public void setCropRectWithRatio(RectF maxRect, float ratio) {
        this.ratio = ratio;
        if (ratio < 0) {
            setCropRect(maxRect);
            return;
        }
        imageBounds.set(maxRect);
        cropRect.set(maxRect);
        float scaleX, scaleY;
        float sW, sH;

        if (cropRect.width() >= cropRect.height()) {
            sH = cropRect.height() / 2;
            sW = this.ratio * sH;
        } else {
            // Taller bounds start from half the width instead.
            sW = maxRect.width() / 2;
            sH = sW / this.ratio;
        }
        // A ratio far from the bounds' shape is fitted back inside them.
        if (sW > cropRect.width()) {
            sW = cropRect.width();
            sH = sW / this.ratio;
        }
        if (sH > cropRect.height()) {
            sH = cropRect.height();
            sW = this.ratio * sH;
        }
        scaleX = sW / cropRect.width();
        scaleY = sH / cropRect.height();
        scaleRect(cropRect, scaleX, scaleY);
        invalidate();
    }

    /**
     * Paints the four shade strips around cropRect, then a handle centred on each corner. The
     * handle rectangles set here are also the hit areas used by getTouchedHandle.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        final int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0)
            return;
        // The strips cover the view except for the crop area: top and bottom span the full width,
        // and left and right fill the band between them.
        shadeTop.set(0, 0, w, cropRect.top);
        shadeLeft.set(0, cropRect.top, cropRect.left, cropRect.bottom);
        shadeRight.set(cropRect.right, cropRect.top, w, cropRect.bottom);
        shadeBottom.set(0, cropRect.bottom, w, h);
        canvas.drawRect(shadeTop, paint);
        canvas.drawRect(shadeLeft, paint);
        canvas.drawRect(shadeRight, paint);
        canvas.drawRect(shadeBottom, paint);

        // Half the handle size, so each handle square is centred on its corner.
        int offset = minSize >> 1;

        handleTopLeft.set(cropRect.left - offset, cropRect.top - offset, cropRect.left + offset, cropRect.top
                + offset);
        handleTopRight.set(cropRect.right - offset, cropRect.top - offset, cropRect.right + offset, cropRect.top
                + offset);
        handleBottomLeft.set(cropRect.left - offset, cropRect.bottom - offset, cropRect.left + offset, cropRect.bottom
                + offset);
        handleBottomRight.set(cropRect.right - offset, cropRect.bottom - offset, cropRect.right + offset,
                cropRect.bottom + offset);
        canvas.drawBitmap(handleBitmap, bitmapBounds, handleTopLeft, null);
        canvas.drawBitmap(handleBitmap, bitmapBounds, handleTopRight, null);
        canvas.drawBitmap(handleBitmap, bitmapBounds, handleBottomLeft, null);
        canvas.drawBitmap(handleBitmap, bitmapBounds, handleBottomRight, null);
    }

    /**
     * Returns a copy, so callers cannot move the live rectangle.
     */
    public RectF getCropRect() {
        return new RectF(cropRect);
    }

    public float getRatio() {
        return ratio;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = super.onTouchEvent(event);

        final int action = event.getAction();
        final float x = event.getX();
        final float y = event.getY();

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                int handle = getTouchedHandle(x, y);
                // Handles are tested before the interior because they overlap the rectangle's
                // edges.
                if (handle > 0) {
                    this.handle = handle;
                    state = STATE_RESIZE;
                } else if (cropRect.contains(x, y)) {
                    state = STATE_DRAG;
                } else
                    break;
                // Returns true when the gesture starts on a handle or inside the rectangle, so the
                // following MOVE events are delivered here.
                result = true;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                state = STATE_IDLE;
                break;

            case MotionEvent.ACTION_MOVE:
                if (state == STATE_RESIZE) {
                    resizeCropRect(x, y);
                } else if (state == STATE_DRAG) {
                    moveCropRect(x - lastX, y - lastY);
                }
                break;
        }

        // Stored after every event, including DOWN, so the first MOVE measures its delta from the
        // touch-down point.
        lastX = x;
        lastY = y;

        return result;
    }

    /**
     * Free-mode start: the crop rectangle is the bounds shrunk to half size around their centre.
     * The stored ratio is left unchanged.
     */
    public void setCropRect(RectF maxRect) {
        imageBounds.set(maxRect);
        cropRect.set(maxRect);
        scaleRect(cropRect, .5f);
        invalidate();
    }

    /**
     * 小于0为自由模式
     *
     * @param ratio 宽高比
     */
    public void setRatio(float ratio) {
        // Only stores the value; the rectangle is not reshaped until the next resize.
        this.ratio = ratio;
    }
}
