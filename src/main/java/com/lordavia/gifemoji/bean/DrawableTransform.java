/*
 * Places a drawable inside a shape and draws it clipped to the shape's path. One matrix maps the
 * drawable's intrinsic rectangle onto the canvas. Gestures call saveMatrix once, then
 * moveFromSaved or transformFromSaved per event; each rebuilds from that snapshot, so the deltas
 * are totals since the save. Zoom, flip and rotateAndFit change the live matrix about the shape's
 * centre, and rotateAndFit uses MatrixFactory to keep the shape covered.
 */
package com.lordavia.gifemoji.bean;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.animation.DecelerateInterpolator;

import com.lordavia.gifemoji.utils.MatrixFactory;

public class DrawableTransform {
    private static Xfermode srcInXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
    private Drawable drawable;
    private Matrix matrix;
    private Matrix savedMatrix;
    private Rect drawableRect;
    private float[] srcPoints;
    private float[] dstPoints;
    private final RectF mappedRect;
    private final PointF pivot;
    private final PointF center;
    private Matrix tmpMatrix;
    private ShapeBounds shape;
    private int animDuration = 300;
    private ValueAnimator animator;

    public DrawableTransform(Drawable drawable, ShapeBounds shape, Matrix matrix) {
        this.drawable = drawable;
        this.shape = shape;
        // Stored by reference, so the caller's matrix object changes along with this transform.
        this.matrix = matrix;
        this.savedMatrix = new Matrix();
        this.drawableRect = new Rect(0, 0, getWidth(), getHeight());
        // Corners clockwise from top-left; getMappedPoints writes their mapped positions into one
        // reused array, which the next call overwrites.
        this.srcPoints = new float[]{
                0, 0,
                getWidth(), 0,
                getWidth(), getHeight(),
                0, getHeight()
        };
        this.dstPoints = new float[8];
        this.mappedRect = new RectF();
        this.pivot = new PointF(shape.getCenterX(), shape.getCenterY());
        this.center = new PointF();
        this.animator = ValueAnimator.ofFloat(0, 1);
        this.animator.setInterpolator(new DecelerateInterpolator());
        this.tmpMatrix = new Matrix();
    }

    private void postScaleAt(float sx, float sy, PointF pivot) {
        matrix.postScale(sx, sy, pivot.x, pivot.y);
    }

    private void postRotateAt(float degrees, PointF pivot) {
        matrix.postRotate(degrees, pivot.x, pivot.y);
    }

    private void drawContent(Canvas canvas, int alpha, boolean useMask) {
        if (drawable instanceof BitmapDrawable) {
            // Bitmap drawables go into a separate layer, where the shape is filled first and the
            // bitmap kept only inside it with source-in; they are not given the alpha.
            int saveCount = canvas.saveLayer(null, null, Canvas.ALL_SAVE_FLAG);
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            Paint paint = ((BitmapDrawable) drawable).getPaint();
            paint.setStyle(Paint.Style.FILL);
            if (useMask) {
                // The path is drawn before drawBitmap applies the matrix, so the mask stays fixed
                // in canvas space while the image moves.
                canvas.drawPath(shape.getPath(), paint);
                paint.setXfermode(srcInXfermode);
            }
            canvas.drawBitmap(bitmap, matrix, paint);
            // The paint belongs to the drawable, so its transfer mode is cleared to leave later
            // draws with that paint unaffected.
            paint.setXfermode(null);
            canvas.restoreToCount(saveCount);
        } else {
            canvas.save();
            // Clipping before concat keeps the clip in canvas coordinates, matching the bitmap
            // branch.
            if (useMask) {
                canvas.clipPath(shape.getPath());
            }
            canvas.concat(matrix);
            drawable.setBounds(drawableRect);
            drawable.setAlpha(alpha);
            drawable.draw(canvas);
            canvas.restore();
        }

    }

    private void postTranslate(float dx, float dy) {
        matrix.postTranslate(dx, dy);
    }

    private PointF computeCenter() {
        final RectF rect = getMappedRect();
        center.x = rect.centerX();
        center.y = rect.centerY();
        return center;
    }

    public ShapeBounds getShape() {
        return shape;
    }

    public void rotateAndFit(float degrees) {
        matrix.postRotate(degrees, shape.getCenterX(), shape.getCenterY());
        float fitScale = MatrixFactory.getMinScale(this);
        // Scales about the image's own centre by the missing factor, e.g. scale 0.8 with fit scale
        // 1.0 multiplies by 1.25.
        if (getScale() < fitScale) {
            PointF center = new PointF();
            center.set(computeCenter());
            postScaleAt(fitScale / getScale(), fitScale / getScale(), center);
        }

        // move back inside the shape when it is no longer covered
        if (!MatrixFactory.coversShape(this, getRotation())) {
            final float offsets[] = MatrixFactory.getCoverOffsets(this);
            // The offsets are summed in pairs, indices 0 and 2 for x and 1 and 3 for y, and each
            // sum is subtracted.
            postTranslate(-(offsets[0] + offsets[2]), -(offsets[1] + offsets[3]));
        }
    }

    public void moveFromSaved(float dx, float dy) {
        matrix.set(savedMatrix);
        postTranslate(dx, dy);
    }

    public void transformFromSaved(float sx, float sy, float degrees, PointF pivot, float dx, float dy) {
        // Steps run translate, then scale, then rotate; the pivot is in canvas coordinates after
        // the translation.
        matrix.set(savedMatrix);
        postTranslate(dx, dy);
        postScaleAt(sx, sy, pivot);
        postRotateAt(degrees, pivot);
    }

    public void setAnimDuration(int duration) {
        this.animDuration = duration;
    }

    public void draw(Canvas canvas) {
        drawContent(canvas, 255, true);
    }

    public int getWidth() {
        return drawable.getIntrinsicWidth();
    }

    public int getHeight() {
        return drawable.getIntrinsicHeight();
    }

    public RectF getMappedRect() {
        // mapRect gives the axis-aligned box of the transformed rectangle, so a 100 by 100 image
        // rotated 45 degrees reports about 141 by 141.
        matrix.mapRect(mappedRect, new RectF(drawableRect));
        return mappedRect;
    }

    public float getScale() {
        return MatrixFactory.getMatrixScale(matrix);
    }

    public float getRotation() {
        return MatrixFactory.getMatrixAngle(matrix);
    }

    public float[] getMappedPoints() {
        matrix.mapPoints(dstPoints, srcPoints);
        return dstPoints;
    }

    public void saveMatrix() {
        savedMatrix.set(matrix);
    }

    public void zoomIn() {
        // Zooms are not inverses: 1.1 followed by 0.9 leaves 0.99 of the scale.
        matrix.postScale(1.1f, 1.1f, shape.getCenterX(), shape.getCenterY());
    }

    public void zoomOut() {
        matrix.postScale(0.9f, 0.9f, shape.getCenterX(), shape.getCenterY());
    }

    public void flipVertical() {
        // A scale of -1 mirrors about the centre of the shape's bounds.
        matrix.postScale(1, -1, shape.getCenterX(), shape.getCenterY());
    }

    public void flipHorizontal() {
        matrix.postScale(-1, 1, shape.getCenterX(), shape.getCenterY());
    }
}
