package com.lordavia.gifemoji.bean;

import android.graphics.Paint;
import android.graphics.Path;

/**
 * Stores a path with the paint and size used to draw it; the fields start null and 0 until set.
 */
public class DrawPath {

    private Path path;

    private Paint paint;

    private int size;

    public Path getPath() {
        return path;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setPaint(Paint paint) {
        this.paint = paint;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    public Paint getPaint() {
        return paint;
    }

    public int getSize() {
        return size;
    }

}
