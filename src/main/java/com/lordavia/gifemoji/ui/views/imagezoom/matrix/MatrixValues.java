package com.lordavia.gifemoji.ui.views.imagezoom.matrix;

import android.graphics.Matrix;

/** The nine values of a matrix. */
public class MatrixValues {
    private final float[] values;

    public MatrixValues(float[] values) {
        this.values = values;
    }

    public float[] getValues() {
        return values;
    }

    /** The inverse transform: for an image to view matrix, view px to image px. */
    public MatrixValues inverse() {
        Matrix matrix = new Matrix();
        matrix.setValues(values);
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        float[] result = new float[9];
        inverse.getValues(result);
        return new MatrixValues(result);
    }
}
