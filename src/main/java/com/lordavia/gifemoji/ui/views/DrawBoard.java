/*
 * A square drawing surface with two bitmap layers: a base image underneath and a transparent
 * overlay that finger strokes are drawn onto. Each finished stroke is copied into trackList
 * together with its paint and mode. Undo and redo move strokes between trackList and redoList,
 * then repaint the overlay from trackList alone. init must run and setBitmaps must supply the
 * layers before any touch or draw call, since the lists, brush and canvases start null. Changes
 * notify the optional Callback and Operation listeners, and getBitmap flattens the overlay onto a
 * background picture.
 */
package com.lordavia.gifemoji.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.support.annotation.Nullable;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.lordavia.gifemoji.R;
import com.lordavia.gifemoji.bean.DrawPath;

import java.util.ArrayList;
import java.util.List;

/**
 * 画板工具
 */
public class DrawBoard extends View {
    /**
     * SRC is used for brush strokes and CLEAR for the eraser; setCurMode puts one of them on
     * brushPaint.
     */
    private Xfermode srcXfermode;
    /**
     * 画笔
     */
    private Paint brushPaint;
    /**
     * 底层的Bitmap
     */
    private Bitmap baseBitmap;
    /**
     * 顶层的BitMap
     */
    private Bitmap overlayBitmap;
    /**
     * 底层的画布
     */
    private Canvas baseCanvas;
    private Xfermode clearXfermode;
    /**
     * 顶层的画布
     */
    private Canvas overlayCanvas;

    /**
     * 当前线
     */
    private Path currentPath;
    /**
     * 手指坐标
     */
    float touchX, touchY;
    /**
     * 上一次手指坐标
     */
    private float lastX, lastY;

    /**
     * 当前的模式，默认是画笔模式
     */
    private int mode = 1;
    /**
     * Strokes now on the overlay, oldest first. redoList holds undone strokes, with the most
     * recently undone at the end.
     */
    public List<DrawPath> trackList;
    public List<DrawPath> redoList;
    private Callback operationListener;
    private Operation operation;

    public interface Operation {
        void onTrackChanged();
    }

    public void setOperation(Operation operation) {
        this.operation = operation;
    }

    public interface Callback {
        void onOperationChanged();

    }

    public DrawBoard(Context context) {
        this(context, null);
    }

    public DrawBoard(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawBoard(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void drawBaseBitmap(Canvas canvas) {
        if (baseBitmap != null) {
            canvas.drawBitmap(baseBitmap, 0, 0, null);
        }
    }

    private void drawOverlayBitmap(Canvas canvas) {
        if (overlayBitmap != null) {
            canvas.drawBitmap(overlayBitmap, 0, 0, null);
        }
    }

    /**
     * Copies the path and paint, so resetting currentPath or changing the brush later leaves the
     * saved stroke unchanged. The mode is stored: 1 for brush, otherwise eraser.
     */
    private void saveCurrentPath() {
        Path p = new Path(currentPath);
        Paint pt = new Paint(brushPaint);
        DrawPath drawPath = new DrawPath();
        drawPath.setPaint(pt);
        drawPath.setPath(p);
        drawPath.setMode(mode);
        trackList.add(drawPath);
        // A new stroke ends the strokes that could be redone.
        redoList.clear();
        // Both listeners are told that the undo and redo state has changed.
        if (operationListener != null) {
            operationListener.onOperationChanged();
        }
        if (operation != null) {
            operation.onTrackChanged();
        }
    }

    /**
     * Wipes the overlay and replays trackList, which is how undo removes a stroke. Eraser strokes
     * clear pixels again because each saved paint copy keeps its xfermode.
     */
    private void redrawTracks() {
        if (trackList != null) {
            overlayBitmap.eraseColor(Color.TRANSPARENT);
            for (DrawPath drawPath : trackList) {
                overlayCanvas.drawPath(drawPath.getPath(), drawPath.getPaint());
            }
            invalidate();
        }
        if (operationListener != null) {
            operationListener.onOperationChanged();
        }
        if (operation != null) {
            operation.onTrackChanged();
        }
    }

    public void init() {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Must run before any stroke or undo, because the lists and the brush are created here and
        // not in the constructors.
        trackList = new ArrayList<>();
        redoList = new ArrayList<>();
        srcXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC);
        clearXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        brushPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        brushPaint.setStyle(Paint.Style.STROKE);
        brushPaint.setFilterBitmap(true);
        brushPaint.setStrokeJoin(Paint.Join.ROUND);
        brushPaint.setStrokeCap(Paint.Cap.ROUND);
        // The brush starts with no xfermode. Because mode already starts at 1, setCurMode(1) does
        // nothing at first; SRC is set only after switching away and back.
        brushPaint.setStrokeWidth(15);
        brushPaint.setColor(Color.RED);
    }

    /**
     * 设置地步的BitMap
     */
    public void setBitmaps(Bitmap baseBitmap, Bitmap emptyBitmap) {
        this.baseBitmap = baseBitmap;
        // The canvases draw directly into the given bitmaps, so both bitmaps must be mutable.
        this.baseCanvas = new Canvas(this.baseBitmap);
        this.overlayBitmap = emptyBitmap;
        this.overlayCanvas = new Canvas(overlayBitmap);
    }

    /**
     * Draws stored strokes onto the base layer as a faint guide. Brush strokes are translucent
     * black, eraser strokes are opaque white, and any other mode is skipped. The xfermode is
     * removed so erasers paint white instead of clearing. Both lists are cleared, so undo cannot
     * reach these strokes.
     */
    public void restoreBaseTracks(ArrayList<DrawPath> baseTrackList) {
        this.trackList.clear();
        this.redoList.clear();
        Log.v("DrawBoard", baseTrackList.size() + "下面一层的");
        for (DrawPath drawPath : baseTrackList) {
            Path path = new Path(drawPath.getPath());
            Paint paint = new Paint(drawPath.getPaint());
            paint.setXfermode(null);
            //图层设置
            if (drawPath.getMode() == 1) {
                paint.setColor(0x2D000000);
            } else if (drawPath.getMode() == 2) {
                paint.setColor(Color.WHITE);
            } else {
                continue;
            }
            baseCanvas.drawPath(path, paint);
        }
        invalidate();
    }

    /**
     * Notifies only the Operation listener, not the Callback.
     */
    public void notifyTrackChanged() {
        if (operation != null) {
            operation.onTrackChanged();
        }
    }

    /**
     * Paints the given strokes onto the overlay with their own paints but leaves them out of
     * trackList. They cannot be undone, and the next redrawTracks erases them unless they are also
     * added with setLastTrackList.
     */
    public void restoreOverlayTracks(ArrayList<DrawPath> overlayTrackList) {
        this.trackList.clear();
        this.redoList.clear();
        Log.v("DrawBoard", overlayTrackList.size() + "上面一层的笔记");
        for (DrawPath drawPath : overlayTrackList) {
            Path path = new Path(drawPath.getPath());
            Paint paint = new Paint(drawPath.getPaint());
            overlayCanvas.drawPath(path, paint);
        }
        invalidate();
    }

    /**
     * Moves the last undone stroke back onto trackList. redrawTracks already notifies both
     * listeners, so a successful redo notifies them twice, and an empty redo list still notifies
     * once.
     */
    public void redo() {
        int size = redoList == null ? 0 : redoList.size();
        if (size > 0) {
            DrawPath drawPath = redoList.remove(size - 1);
            trackList.add(drawPath);
            redrawTracks();
        }

        if (operationListener != null) {
            operationListener.onOperationChanged();
        }
        if (operation != null) {
            operation.onTrackChanged();
        }
    }

    /**
     * 撤销上一笔操作
     */
    public void undo() {
        // The mirror of redo: the newest stroke moves to redoList, and the overlay is repainted
        // without it.
        int size = trackList == null ? 0 : trackList.size();
        if (size > 0) {
            DrawPath drawPath = trackList.remove(size - 1);
            redoList.add(drawPath);
            redrawTracks();
        }
        if (operationListener != null) {
            operationListener.onOperationChanged();
        }
        if (operation != null) {
            operation.onTrackChanged();
        }
    }

    public boolean canUndo() {
        int size = trackList == null ? 0 : trackList.size();
        return size > 0;
    }

    public boolean canRedo() {
        int size = redoList == null ? 0 : redoList.size();
        return size > 0;
    }

    /**
     * 清空所有
     */
    public void clear() {
        // Acts only after setBitmaps has run. Both lists are emptied, so the wipe cannot be
        // undone.
        if (overlayBitmap != null) {
            if (redoList != null)
                redoList.clear();
            if (trackList != null)
                trackList.clear();
            overlayBitmap.eraseColor(Color.TRANSPARENT);
            invalidate();
        }
        if (operationListener != null) {
            operationListener.onOperationChanged();
        }
        if (operation != null) {
            operation.onTrackChanged();
        }
    }

    /**
     * 将此画板的内容绘制到bitmap 上
     */
    public Bitmap getBitmap() {
        // Builds a square of the overlay's width, scales the background drawable to the base width
        // and paints it with SRC, then draws the overlay on top. RGB_565 has no alpha channel, so
        // the background shows wherever the overlay is transparent.
        Bitmap bitmap = Bitmap.createBitmap(overlayBitmap.getWidth(), overlayBitmap.getWidth(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.draw_bg);
        b = Bitmap.createScaledBitmap(b, baseBitmap.getWidth(), baseBitmap.getWidth(), false);
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        paint.setShader(new BitmapShader(b, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        canvas.drawPaint(paint);
        canvas.drawBitmap(overlayBitmap, 0, 0, null);
        return bitmap;
    }

    /**
     * Returns a new list holding the same DrawPath objects, so callers can change the list but not
     * the view's own.
     */
    public ArrayList<DrawPath> getTrackList() {
        ArrayList<DrawPath> list = new ArrayList<>();
        list.addAll(trackList);
        return list;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The base is drawn first, so strokes appear above it.
        drawBaseBitmap(canvas);
        drawOverlayBitmap(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Forces a square by using the measured width as the height as well.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = MotionEventCompat.getActionMasked(event);
        touchX = event.getX();
        touchY = event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A fresh path for each stroke, because the saved copy must not share it.
                currentPath = new Path();
                lastX = touchX;
                lastY = touchY;
                currentPath.moveTo(touchX, touchY);
                break;
            case MotionEvent.ACTION_MOVE:
                // Smooths the line with a quadratic curve that uses the previous point as control
                // and ends halfway to the current point. Example: last (0,0) and touch (10,4) give
                // control (0,0) and end (5,2).
                currentPath.quadTo(lastX, lastY, (touchX + lastX) / 2, (touchY + lastY) / 2);
                // The whole growing path is redrawn onto the overlay on each move, so the stroke
                // shows while it is drawn.
                overlayCanvas.drawPath(currentPath, brushPaint);
                lastX = touchX;
                lastY = touchY;
                break;
            case MotionEvent.ACTION_UP:
                // The stroke is copied before reset clears the path.
                saveCurrentPath();
                currentPath.reset();
                break;
            default:
                break;
        }
        invalidate();
        // Always consumes the event so the view receives the whole gesture.
        return true;

    }

    public void setBrushWidth(int width) {
        brushPaint.setStrokeWidth(width);
    }

    /**
     * 设置模式
     * 1      画笔
     * 其他   橡皮
     */
    public void setCurMode(int mode) {
        if (this.mode == mode) return;
        this.mode = mode;
        // Eraser strokes use CLEAR, which makes overlay pixels transparent so the base shows
        // through.
        if (this.mode == 1) {
            brushPaint.setXfermode(srcXfermode);
        } else {
            brushPaint.setXfermode(clearXfermode);
        }
    }

    public void setLastTrackList(ArrayList<DrawPath> lastTrackList) {
        // Adds strokes to the undo history without drawing them; they appear only when
        // redrawTracks next runs.
        trackList.addAll(lastTrackList);
    }

    public void setCallback(Callback operationListener) {
        this.operationListener = operationListener;
    }

    public void setPaintColor(int color) {
        brushPaint.setColor(color);
    }

}
