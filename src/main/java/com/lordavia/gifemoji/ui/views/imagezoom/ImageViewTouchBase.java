package com.lordavia.gifemoji.ui.views.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that places its image by a matrix fitted to the view (see {@link DisplayType}) and
 * tells where the image is drawn, so that a crop box on the view maps back to image pixels.
 */
public class ImageViewTouchBase extends ImageView {
    public enum DisplayType {
        /** The image at its own size, at the left top. */
        NONE,
        /** Scaled to fit the view and centred. */
        FIT_TO_SCREEN,
        /** Shrunk to fit only if bigger than the view, and centred. */
        FIT_IF_BIGGER
    }

    private DisplayType displayType = DisplayType.FIT_TO_SCREEN;
    private final Matrix imageMatrix = new Matrix();

    public ImageViewTouchBase(Context context) {
        this(context, null);
    }

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void setDisplayType(DisplayType type) {
        displayType = type;
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        fitImage();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        fitImage();
    }

    private void fitImage() {
        Drawable drawable = getDrawable();
        imageMatrix.reset();
        if (drawable != null && displayType != null && getWidth() > 0 && getHeight() > 0) {
            float dw = drawable.getIntrinsicWidth(), dh = drawable.getIntrinsicHeight();
            float scale = displayType == DisplayType.NONE ? 1 : Math.min(getWidth() / dw, getHeight() / dh);
            if (displayType == DisplayType.FIT_IF_BIGGER) {
                scale = Math.min(1, scale);
            }
            imageMatrix.postScale(scale, scale);
            if (displayType != DisplayType.NONE) {
                imageMatrix.postTranslate((getWidth() - dw * scale) / 2, (getHeight() - dh * scale) / 2);
            }
        }
        setImageMatrix(imageMatrix);
    }

    /** The image to view matrix. */
    public Matrix getImageViewMatrix() {
        return new Matrix(imageMatrix);
    }

    /** Where the image is drawn, in view coordinates. */
    public RectF getBitmapRect() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return null;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        imageMatrix.mapRect(rect);
        return rect;
    }
}
