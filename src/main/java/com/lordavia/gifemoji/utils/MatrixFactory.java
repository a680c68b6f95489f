package com.lordavia.gifemoji.utils;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.lordavia.gifemoji.bean.DrawableTransform;
import com.lordavia.gifemoji.bean.ShapeBounds;

/**
 * Matrix arithmetic for a drawable that must cover a shape: the starting centre-crop matrix, the
 * smallest covering scale, and the gaps left open after a move or rotation.
 */
public class MatrixFactory {

    /**
     * Scales the drawable so that it covers the shape bounds grown by extraSize on every side, and
     * centres it on the shape.
     */
    public static Matrix createMatrix(ShapeBounds area, Drawable drawable, float extraSize) {
        RectF bounds = area.getBounds();
        float width = drawable.getIntrinsicWidth();
        float height = drawable.getIntrinsicHeight();
        float scale = Math.max((bounds.width() + extraSize * 2) / width, (bounds.height() + extraSize * 2) / height);
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postTranslate(bounds.centerX() - width * scale / 2, bounds.centerY() - height * scale / 2);
        return matrix;
    }

    /**
     * The smallest scale at which the drawable, turned by its current angle, still covers the
     * shape bounds.
     */
    public static float getMinScale(DrawableTransform transform) {
        RectF bounds = transform.getShape().getBounds();
        double radians = Math.toRadians(transform.getRotation());
        float cos = (float) Math.abs(Math.cos(radians));
        float sin = (float) Math.abs(Math.sin(radians));
        float needWidth = bounds.width() * cos + bounds.height() * sin;
        float needHeight = bounds.width() * sin + bounds.height() * cos;
        return Math.max(needWidth / transform.getWidth(), needHeight / transform.getHeight());
    }

    /**
     * Turns the drawable's corners and the shape's corners back by rotationDegrees about the shape
     * centre, where the drawable is an upright rectangle, and tests that it holds every corner.
     */
    public static boolean coversShape(DrawableTransform transform, float rotationDegrees) {
        RectF bounds = transform.getShape().getBounds();
        Matrix unrotate = new Matrix();
        unrotate.setRotate(-rotationDegrees, bounds.centerX(), bounds.centerY());
        float[] content = transform.getMappedPoints().clone();
        unrotate.mapPoints(content);
        float[] corners = {bounds.left, bounds.top, bounds.right, bounds.top,
                bounds.right, bounds.bottom, bounds.left, bounds.bottom};
        unrotate.mapPoints(corners);
        RectF contentRect = new RectF(content[0], content[1], content[0], content[1]);
        for (int i = 2; i < content.length; i += 2) {
            contentRect.union(content[i], content[i + 1]);
        }
        // Half a pixel of slack so that float rounding on an edge does not count as a gap.
        contentRect.inset(-0.5f, -0.5f);
        for (int i = 0; i < corners.length; i += 2) {
            if (!contentRect.contains(corners[i], corners[i + 1])) {
                return false;
            }
        }
        return true;
    }

    /**
     * The open gaps {left, top, right, bottom} between the drawable's mapped bounds and the shape
     * bounds: left and top are positive where the content starts inside the shape, right and
     * bottom negative where it ends inside; covered edges give 0.
     */
    public static float[] getCoverOffsets(DrawableTransform transform) {
        RectF bounds = transform.getShape().getBounds();
        RectF content = transform.getMappedRect();
        return new float[]{
                Math.max(0, content.left - bounds.left),
                Math.max(0, content.top - bounds.top),
                Math.min(0, content.right - bounds.right),
                Math.min(0, content.bottom - bounds.bottom)};
    }

    public static float getMatrixScale(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return (float) Math.sqrt(values[Matrix.MSCALE_X] * values[Matrix.MSCALE_X]
                + values[Matrix.MSKEW_Y] * values[Matrix.MSKEW_Y]);
    }

    public static float getMatrixAngle(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return (float) -Math.toDegrees(Math.atan2(values[Matrix.MSKEW_X], values[Matrix.MSCALE_X]));
    }
}
