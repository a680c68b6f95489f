/*
 * Lets the user paint over an ImageView's picture on a separate overlay bitmap, with an eraser,
 * undo and redo, and export. setSize must come before initialize, which builds the overlay at the
 * view size, and both must come before any touch, because onTouchEvent, setMode and the setters
 * use the paint and canvas made there. Each touch gesture builds a smoothed path, draws it live
 * onto the overlay, and on release stores a copy as a Stroke. Undo and redo move strokes between
 * two lists and rebuild the overlay from the kept ones, and a registered ChangeListener hears each
 * change.
 */
package com.lordavia.gifemoji.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class DrawImage extends AppCompatImageView {
    /**
     * Strokes still shown, oldest first; undo takes from the end and pushStroke drops from the
     * front.
     */
    public List<Stroke> undoStack;
    /**
     * Strokes taken back by undo, the latest at the end, so redo restores them in reverse order of
     * undoing.
     */
    public List<Stroke> redoStack;
    /**
     * Position of the latest touch event, where onDraw puts the eraser cursor.
     */
    float touchX;
    float touchY;
    /**
     * Overlay and measured size from setSize; zero until it is called.
     */
    int viewWidth;
    int viewHeight;
    private Paint paint;
    private Path path;
    /**
     * Cursor radius; stays 0 until setPaintWidth is called, although the paint starts at width 20.
     */
    private int paintWidth;
    /**
     * Overlay that strokes are drawn into, scaled to the view size by initialize and drawn over
     * the picture at the view origin.
     */
    private Bitmap canvasBitmap;
    /**
     * Strokes dropped from the capped undo history, drawn under the others when the overlay is
     * rebuilt; null until the cap is first reached.
     */
    private Bitmap droppedStrokes;
    /**
     * All-black bitmap whose shader fills the eraser cursor.
     */
    private Bitmap shaderBitmap;
    private Shader shader;
    private boolean isDrawing = false;
    private Drawable drawable;
    private Stroke currentStroke;
    private Paint cursorPaint;
    private Canvas bitmapCanvas;
    private int mode = 1; //1:draw 2:eraser
    /**
     * Previous touch point, used as the control point of the next smoothing curve.
     */
    private float lastX;
    private float lastY;
    private Xfermode drawXfermode;
    private Xfermode clearXfermode;

    public DrawImage(Context context) {
        this(context, null);
    }

    public DrawImage(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawImage(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Copies the bitmap's colors with every pixel's alpha set to the given value.
     *
     * @param bitmap source bitmap
     * @param alpha  alpha value for the copied pixels
     * @return the new bitmap
     */
    private Bitmap withAlpha(Bitmap bitmap, int alpha) {
        Bitmap alphaMap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        int[] originPixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        int[] nPixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(originPixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int i = 0; i < originPixels.length; i++) {
            // For example, opaque red 0xFFFF0000 with alpha 1 becomes 0x01FF0000: the same color,
            // almost fully transparent.
            nPixels[i] = Color.argb(
                    alpha,
                    Color.red(originPixels[i]),
                    Color.green(originPixels[i]),
                    Color.blue(originPixels[i]));
        }
        alphaMap.setPixels(nPixels, 0, alphaMap.getWidth(), 0, 0, alphaMap.getWidth(), alphaMap.getHeight());
        return alphaMap;
    }

    /**
     * A BitmapDrawable returns its own bitmap. Any other drawable is rendered at its intrinsic
     * size into a new bitmap, which uses RGB_565 only when the drawable reports itself opaque.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(w, h, drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    private void drawCanvasBitmap(Canvas canvas) {
        if (null != canvasBitmap) {
            canvas.drawBitmap(canvasBitmap, 0, 0, null);
        }
    }

    /**
     * Undo history is capped at 20; when full, the oldest stroke is moved into droppedStrokes
     * before adding, so undo can never return to the state before it but the stroke stays drawn.
     */
    private void pushStroke() {
        if (undoStack.size() == 20) {
            //如果超过20，移除最早的一条
            Stroke oldest = undoStack.remove(0);
            if (droppedStrokes == null) {
                droppedStrokes = Bitmap.createBitmap(canvasBitmap.getWidth(), canvasBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            }
            // The stroke is drawn with its own paint, so a dropped eraser stroke clears pixels
            // from strokes dropped before it.
            new Canvas(droppedStrokes).drawPath(oldest.path, oldest.paint);
        }
        // A new stroke ends the strokes that could be redone.
        redoStack.clear();
        // Copies are needed because the live path is reset on release, and the live paint can
        // later change color, width or mode.
        Path p = new Path(path);
        Paint mp = new Paint(paint);
        Stroke stroke = new Stroke();
        stroke.path = p;
        stroke.paint = mp;
        undoStack.add(stroke);
        if (mCallback != null) {
            mCallback.onChanged();
        }
    }

    /**
     * Rebuilds the overlay from scratch: it is cleared to transparent, the dropped-stroke bitmap
     * is laid down first, then each kept stroke oldest first, so each eraser stroke clears only
     * strokes drawn before it. The faint image copy made by initialize is not redrawn.
     */
    private void redrawStrokes() {
        if (undoStack != null) {
            canvasBitmap.eraseColor(Color.TRANSPARENT);
            if (droppedStrokes != null) {
                bitmapCanvas.drawBitmap(droppedStrokes, 0, 0, null);
            }
            for (Stroke stroke : undoStack) {
                bitmapCanvas.drawPath(stroke.path, stroke.paint);
            }
            invalidate();
        }
        if (mCallback != null) {
            mCallback.onChanged();
        }
    }

    /**
     * Reads getDrawable and scales the overlay to viewWidth by viewHeight, so the image and
     * setSize must both be set first. For example, a 100x50 image in a 400x200 view is scaled by 4
     * on both axes.
     */
    public void initialize() {
        drawable = getDrawable();
        canvasBitmap = drawableToBitmap(drawable);
        cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        cursorPaint.setColor(Color.BLACK);
        cursorPaint.setStrokeWidth(10);
        shaderBitmap = Bitmap.createBitmap(canvasBitmap.getWidth(), canvasBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        shaderBitmap.eraseColor(Color.BLACK);
        shader = new BitmapShader(shaderBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        undoStack = new ArrayList<Stroke>();
        redoStack = new ArrayList<Stroke>();
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // The overlay starts as the image's colors at alpha 1, nearly invisible over the picture.
        canvasBitmap = withAlpha(canvasBitmap, 1);
        Matrix matrix = new Matrix();
        matrix.postScale(viewWidth / (float) canvasBitmap.getWidth(), viewHeight / (float) canvasBitmap.getHeight());
        canvasBitmap = Bitmap.createBitmap(canvasBitmap, 0, 0, canvasBitmap.getWidth(), canvasBitmap.getHeight(), matrix, true);
        bitmapCanvas = new Canvas(canvasBitmap);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setFilterBitmap(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(20);
        paint.setColor(Color.RED);
        // SRC makes paint strokes replace overlay pixels; CLEAR, used by the eraser, sets them
        // fully transparent.
        drawXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC);
        clearXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        paint.setXfermode(drawXfermode);
        invalidate();
    }

    public void setSize(int w, int h) {
        viewWidth = w;
        viewHeight = h;
    }

    public void clearAll() {
        if (null != canvasBitmap) {
            if (redoStack != null) {
                redoStack.clear();
            }
            if (undoStack != null) {
                undoStack.clear();
            }
            // Discarding the capped-history bitmap keeps a later rebuild from bringing old strokes
            // back.
            droppedStrokes = null;
            canvasBitmap.eraseColor(Color.TRANSPARENT);
            invalidate();
        }
        if (mCallback != null) {
            mCallback.onChanged();
        }
    }

    /**
     * The listener is told by redrawStrokes and again here, so one redo fires onChanged twice;
     * with nothing to redo it still fires once.
     */
    public void redo() {
        if ((redoStack == null ? 0 : redoStack.size()) > 0) {
            Stroke stroke = redoStack.remove(redoStack.size() - 1);
            undoStack.add(stroke);
            redrawStrokes();
        }
        if (mCallback != null) {
            mCallback.onChanged();
        }
    }

    /**
     * Moves the newest stroke to redoStack and rebuilds the overlay without it.
     */
    public void undo() {
        if ((undoStack == null ? 0 : undoStack.size()) > 0) {
            Stroke stroke = undoStack.remove(undoStack.size() - 1);
            if (redoStack == null) {
                redoStack = new ArrayList<Stroke>(20);
            }
            redoStack.add(stroke);
            redrawStrokes();
        }
        if (mCallback != null) {
            mCallback.onChanged();
        }
    }

    public boolean canUndo() {
        return (undoStack == null ? 0 : undoStack.size()) > 0;
    }

    public boolean canRedo() {
        return (redoStack == null ? 0 : redoStack.size()) > 0;
    }

    /**
     * Renders the whole view, picture and overlay, through draw into a bitmap the size of the
     * overlay, which initialize made equal to the view size.
     */
    public Bitmap exportBitmap() {
        Bitmap b = Bitmap.createBitmap(canvasBitmap.getWidth(), canvasBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        draw(c);
        return b;
    }

    /**
     * The order matters: the picture first, then the eraser cursor, then the overlay on top, so
     * strokes with color hide the cursor where they overlap.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mode == 2 && isDrawing) {
            canvas.drawCircle(touchX, touchY, paintWidth, cursorPaint);
        }
        drawCanvasBitmap(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Replaces whatever the image would measure with the size from setSize, so the view
        // matches the overlay.
        setMeasuredDimension(viewWidth, viewHeight);
    }

    /**
     * Always returns true so the view keeps receiving the move and up events of each gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = MotionEventCompat.getActionMasked(event);
        touchX = event.getX();
        touchY = event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                isDrawing = true;
                currentStroke = new Stroke();
                path = new Path();
                currentStroke.path = path;
                currentStroke.paint = paint;
                lastX = touchX;
                lastY = touchY;
                path.moveTo(touchX, touchY);
                break;
            case MotionEvent.ACTION_MOVE:
                // Curves through the previous point to the midpoint. For example, last (10,10) and
                // touch (20,30) give control (10,10) and end (15,20). The whole path so far is
                // redrawn onto the overlay on each move.
                path.quadTo(lastX, lastY, (touchX + lastX) / 2, (touchY + lastY) / 2);
                bitmapCanvas.drawPath(path, paint);
                lastX = touchX;
                lastY = touchY;
                break;
            case MotionEvent.ACTION_UP:
                isDrawing = false;
                if (mode == 2) {
                    cursorPaint.setShader(null);
                }
                pushStroke();
                // pushStroke has already copied the path, so resetting it leaves the stored stroke
                // intact.
                path.reset();
                break;
        }
        invalidate();
        return true;
    }

    /**
     * Any value other than 1 switches to erasing, but onDraw shows the cursor only for 2. Changes
     * go to the shared paint, so they affect the next stroke, not stored ones.
     */
    public void setMode(int mode) {
        if (this.mode == mode) {
            return;
        }
        this.mode = mode;
        switch (this.mode) {
            case 1:
                paint.setXfermode(drawXfermode);
                cursorPaint.setShader(null);
                break;
            default:
                paint.setXfermode(clearXfermode);
                cursorPaint.setShader(shader);
                break;
        }
    }

    public void setPaintColor(int color) {
        paint.setColor(color);
    }

    /**
     * The same value serves as stroke width and cursor radius.
     */
    public void setPaintWidth(int width) {
        paintWidth = width;
        paint.setStrokeWidth(paintWidth);
    }

    /**
     * A path with the paint it was drawn with; stored strokes hold their own copies made in
     * pushStroke.
     */
    class Stroke {
        public Path path;
        public Paint paint;
    }

    public ChangeListener getmCallback() {
        return mCallback;
    }

    public void setmCallback(ChangeListener callback) {
        this.mCallback = callback;
    }

    private ChangeListener mCallback;

    /**
     * Called after a stroke is stored and after undo, redo, clearAll or a rebuild, so callers can
     * refresh canUndo and canRedo.
     */
    public interface ChangeListener {
        public void onChanged();
    }


}
