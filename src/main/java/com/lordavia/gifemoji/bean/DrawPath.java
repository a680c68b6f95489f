package com.lordavia.gifemoji.bean;

import android.graphics.Paint;
import android.graphics.Path;

/**
 * Stores a path with the paint and mode used to draw it; the fields start null and 0 until set.
 */
public class DrawPath {

    private Path path;

    private Paint paint;

    private int mode;

    public Path getPath() {
        return path;
    }

    public void setMode(int mode) {
        this.mode = mode;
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

    public int getMode() {
        return mode;
    }

}
