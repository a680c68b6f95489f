/*
 * Pairs a shape's outline path with its bounding rectangle; the centre getters read the rectangle,
 * so they need the two-argument constructor, which alone sets it.
 */
package com.lordavia.gifemoji.bean;

import android.graphics.Path;
import android.graphics.RectF;

public class ShapeBounds {

    private RectF bounds;
    private Path path;

    public ShapeBounds() {
    }

    public ShapeBounds(RectF bounds, Path path) {
        this.bounds = bounds;
        this.path = path;
    }

    public float getCenterX() {
        return bounds.centerX();
    }

    public float getCenterY() {
        return bounds.centerY();
    }

    public RectF getBounds() {
        return bounds;
    }

    public Path getPath() {
        return path;
    }
}
