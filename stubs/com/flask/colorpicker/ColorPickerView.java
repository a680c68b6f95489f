/*
 * Draws a wheel of colour dots: density rings from the centre, ring r holding 6r dots and the
 * centre one dot, with hue set by angle and saturation by ring. A touch selects the nearest dot's
 * colour and outlines that dot, and the view is measured square from its width.
 */
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the colour picker library's wheel (com.flask.colorpicker, not served): rings of
 * colour dots, hue around the wheel and saturation outwards, {@code density} rings; a touch picks
 * the nearest dot, which is drawn ringed.
 */
public class ColorPickerView extends View {
    public enum WHEEL_TYPE {FLOWER, CIRCLE}

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int density = 10;
    private WHEEL_TYPE wheelType = WHEEL_TYPE.FLOWER;
    private int selectedColor = Color.WHITE;
    private float selectedX = -1, selectedY = -1;

    public ColorPickerView(Context context) {
        super(context);
    }

    public void setDensity(int density) {
        this.density = Math.max(2, density);
    }

    public void setWheelType(WHEEL_TYPE wheelType) {
        this.wheelType = wheelType;
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(size, size);
    }

    /** Calls back for every dot: its colour, centre and radius. */
    private void forEachDot(DotVisitor visitor) {
        float half = getWidth() / 2f;
        float step = half / density;
        for (int ring = 0; ring < density; ring++) {
            float radius = ring * step;
            int dots = ring == 0 ? 1 : ring * 6;
            for (int i = 0; i < dots; i++) {
                float hue = 360f * i / dots;
                float angle = (float) Math.toRadians(hue);
                float sat = ring / (density - 1f);
                float dotRadius = wheelType == WHEEL_TYPE.FLOWER ? step * (0.3f + 0.2f * sat) : step * 0.45f;
                visitor.visit(Color.HSVToColor(new float[]{hue, sat, 1f}),
                        half + radius * (float) Math.cos(angle), half + radius * (float) Math.sin(angle), dotRadius);
            }
        }
    }

    private interface DotVisitor {
        void visit(int color, float x, float y, float radius);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        forEachDot(new DotVisitor() {
            @Override
            public void visit(int color, float x, float y, float radius) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(color);
                canvas.drawCircle(x, y, radius, paint);
                if (x == selectedX && y == selectedY) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(Color.DKGRAY);
                    canvas.drawCircle(x, y, radius * 1.5f, paint);
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        final float[] best = {Float.MAX_VALUE};
        forEachDot(new DotVisitor() {
            @Override
            public void visit(int color, float x, float y, float radius) {
                float d = (x - event.getX()) * (x - event.getX()) + (y - event.getY()) * (y - event.getY());
                if (d < best[0]) {
                    best[0] = d;
                    selectedColor = color;
                    selectedX = x;
                    selectedY = y;
                }
            }
        });
        invalidate();
        return true;
    }
}
