/*
 * A custom Android view that shows one user image clipped to a chosen outline, with an optional
 * template picture, a mask overlay and a single caption line along the bottom. An image arrives
 * through setBitmap or setDrawable. setupPiece builds a ShapeBounds for the current shape and a
 * starting Matrix, and wraps both in a DrawableTransform that onDraw paints. Touch gestures go
 * through onTouchEvent, which sets a TouchMode and forwards finger offsets to that transform. The
 * rotate, flip and zoom API calls do the same. captureBitmap renders the whole view into a bitmap,
 * and getCutout crops the centre region from that capture and clips it with a mask resource.
 */
package com.lordavia.gifemoji.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.lordavia.gifemoji.R;
import com.lordavia.gifemoji.bean.DrawableTransform;
import com.lordavia.gifemoji.bean.ShapeBounds;
import com.lordavia.gifemoji.utils.MatrixFactory;
import com.lordavia.gifemoji.utils.TextMetrics;

public class PicView extends View {

    /**
     * Not read anywhere in the shown code.
     */
    private static float defaultRatio = 16f / 9f;
    private RectF viewRect;
    /**
     * Width-to-height ratio used by onMeasure. It keeps its field default of 0 unless the picRatio
     * attribute sets it, and 0 means the measured height is kept.
     */
    private float ratio;
    /**
     * The transform wrapping the current drawable. It stays null until setDrawable runs, which is
     * why every gesture and API method checks it first.
     */
    private DrawableTransform handlePiece;
    /**
     * Fraction of width and height trimmed from each side of the plain-rectangle area. It must be
     * assigned before setupPiece, because createRectArea reads it.
     */
    private float percentage;
    private RectF tempRect;
    /**
     * Gap in pixels between the view edge and every shape outline.
     */
    private int inset;
    private Drawable templateDrawable;
    private int textColor;
    private int textBgColor;
    private String textContent;
    private TextPaint textPaint;
    private Paint textBgPaint;
    private float textSize;
    /**
     * Line budget for fitText. A value of 0, a negative value or Integer.MAX_VALUE disables
     * fitting altogether.
     */
    private int maxLines;
    private float minTextSize;
    private float maxTextSize;
    /**
     * Stop width for the binary search in fitTextSize: once the search range is narrower than
     * this, its lower end is returned.
     */
    private float textPrecision;
    private Drawable maskDrawable;
    private boolean drawEmotion;
    private int fallbackWidth;
    private int fallbackHeight;
    /**
     * Passed to MatrixFactory.createMatrix when each piece is built.
     */
    private float extraSize;
    private int animDuration;
    private float[] values;
    private boolean outline;
    private boolean touchable;


    /**
     * NONE before any touch and after release, DRAG for one finger, ZOOM once a second finger
     * lands during a drag, SWAP after a 500 ms hold without moving.
     */
    private enum TouchMode {NONE, DRAG, ZOOM, SWAP}

    private TouchMode touchMode;

    /**
     * Position of the first finger at ACTION_DOWN. Every move and zoom passes its offset from here
     * to the piece.
     */
    private float downX, downY;
    /**
     * Distance and angle between pointers 0 and 1 when the second finger lands. Zoom scale and
     * rotation are measured against these.
     */
    private float startDistance;
    private float startAngle;
    private PointF midPoint = new PointF();

    /**
     * Posted on each single-finger down and cancelled by movement or release, so SWAP is entered
     * only if the finger stays put for the whole delay.
     */
    private Runnable swapModeRunnable = new Runnable() {
        @Override
        public void run() {
            touchMode = TouchMode.SWAP;
            invalidate();
        }
    };
    private boolean textVertical;
    /**
     * mask图片资源
     */
    private int maskResId = R.drawable.mask0_1;
    private boolean showAddIcon;
    private boolean showMask;
    private Paint fillPaint;
    private Paint strokePaint;
    /**
     * Centre region cropped by getCutout. It is filled in by createRectArea.
     */
    private RectF cutoutRect;
    private Drawable addIconDrawable;
    /**
     * 占位颜色
     */
    private int placeholderColor;
    /**
     * 图片形状：0 矩形，1 圆角矩形，2 左侧缺口形，3 菱形
     */
    private int shapeType;
    /**
     * 圆角大小
     */
    private float baseRadius;
    /**
     * Per-corner radii. The round-rect shape uses all four, and the notched shape uses the two
     * right-hand ones.
     */
    private float topRightRadius;
    private float bottomRightRadius;
    private float bottomLeftRadius;
    private float topLeftRadius;

    public PicView(Context context) {
        this(context, null);
    }

    public PicView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Sets the text, touch and shape defaults first, so that any attribute left out of the XML
     * keeps its default.
     */
    public PicView(final Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchMode = TouchMode.NONE;
        animDuration = 300;
        touchable = true;
        textContent = "";
        textColor = Color.parseColor("#272727");
        textBgColor = Color.parseColor("#B4EAAF");
        textSize = 110f;
        maxLines = 1;
        minTextSize = 50;
        maxTextSize = 110;
        textPrecision = 0.5f;
        drawEmotion = true;
        showMask = false;

        inset = 0;//和边框之间的距离
        shapeType = 0;
        baseRadius = 0;
        topRightRadius = baseRadius;//右上角圆角
        bottomRightRadius = baseRadius;//右下角圆角
        bottomLeftRadius = baseRadius;//左下角圆角
        topLeftRadius = baseRadius;//左上角圆角
        // picRadius is first copied to all four corners, and then each per-corner attribute can
        // override its own corner.
        if (attrs != null) {
            TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.PicView);
            ratio = array.getFloat(R.styleable.PicView_picRatio, ratio);
            shapeType = array.getInt(R.styleable.PicView_picType, 0);
            baseRadius = array.getFloat(R.styleable.PicView_picRadius, baseRadius);
            topRightRadius = baseRadius;
            bottomRightRadius = baseRadius;
            bottomLeftRadius = baseRadius;
            topLeftRadius = baseRadius;
            topLeftRadius = array.getFloat(R.styleable.PicView_picRadiusTopLeft, topLeftRadius);
            bottomLeftRadius = array.getFloat(R.styleable.PicView_picRadiusBottomLeft, bottomLeftRadius);
            bottomRightRadius = array.getFloat(R.styleable.PicView_picRightBottomRadius, bottomRightRadius);
            topRightRadius = array.getFloat(R.styleable.PicView_picRightTopRadius, topRightRadius);
            showAddIcon = array.getBoolean(R.styleable.PicView_picShowAddIcon, false);
            showMask = array.getBoolean(R.styleable.PicView_picShowMask, false);
            // A TypedArray must be recycled after its values are read.
            array.recycle();
        }

        placeholderColor = ContextCompat.getColor(context, R.color.light_gray);
        fillPaint = new Paint();
        strokePaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(placeholderColor);
        fillPaint.setAntiAlias(true);
        fillPaint.setStrokeWidth(4);

        viewRect = new RectF();
        tempRect = new RectF();

        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(4);
        strokePaint.setColor(Color.RED);

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(textColor);

        textBgPaint = new Paint();
        textBgPaint.setAntiAlias(true);
        textBgPaint.setColor(textBgColor);
        // Alpha 125 of 255 makes the text background roughly half transparent.
        textBgPaint.setAlpha(125);

        cutoutRect = new RectF();
        addIconDrawable = ContextCompat.getDrawable(context, R.drawable.ic_add_pic_gray);
    }

    /**
     * 获取差值计算里目标尺寸
     */
    private static float fitTextSize(CharSequence text, TextPaint paint, float targetWidth, int maxlines, float lowerTextSize, float higherTextSize, float threshold, DisplayMetrics metrics) {
        // Binary search for the largest text size that keeps the text within maxlines lines and
        // targetWidth. For example, with the range 0 to 110 it tries 55; if that is too wide it
        // tries 27.5 within 0 to 55, and so on, until the range is narrower than threshold, when
        // it returns the lower bound.
        float textSize = (lowerTextSize + higherTextSize) / 2;
        // With COMPLEX_UNIT_PX, applyDimension returns the size unchanged, so the paint gets the
        // midpoint in pixels.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, textSize, metrics));
        StaticLayout layout;
        int lineCount;
        // For a single line no StaticLayout is built. lineCount is fixed at 1, so only the width
        // test below decides the direction of the search.
        if (maxlines != 1) {
            layout = new StaticLayout(text, paint, (int) targetWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, true);
            lineCount = layout.getLineCount();
        } else {
            layout = null;
            lineCount = 1;
        }
        // Too many lines means the midpoint is too big, so the search continues in the lower half.
        // Too few lines sends it to the upper half.
        if (lineCount > maxlines) {
            if (higherTextSize - lowerTextSize < threshold) {
                return lowerTextSize;
            }
            return fitTextSize(text, paint, targetWidth, maxlines, lowerTextSize, textSize, threshold, metrics);
        } else if (lineCount < maxlines) {
            return fitTextSize(text, paint, targetWidth, maxlines, textSize, higherTextSize, threshold, metrics);
        }
        // 行数刚好等于最大行数时，按最宽一行的宽度继续二分
        float maxLineWidth = 0;
        if (maxlines == 1) {
            maxLineWidth = paint.measureText(text, 0, text.length());
        } else {
            for (int i = 0; i < lineCount; i++) {
                if (layout.getLineWidth(i) > maxLineWidth) {
                    maxLineWidth = layout.getLineWidth(i);
                }
            }
        }
        // At the exact line count the widest line decides the next half. If the range has already
        // narrowed below threshold, the lower bound is returned.
        if (higherTextSize - lowerTextSize < threshold) {
            return lowerTextSize;
        }
        if (maxLineWidth > targetWidth) {
            return fitTextSize(text, paint, targetWidth, maxlines, lowerTextSize, textSize, threshold, metrics);
        } else if (maxLineWidth < targetWidth) {
            return fitTextSize(text, paint, targetWidth, maxlines, textSize, higherTextSize, threshold, metrics);
        }
        // Reached only when the widest line equals targetWidth exactly.
        return textSize;
    }

    /**
     * Sets the paint to textSize as a side effect and returns how many lines a StaticLayout wraps
     * the text into at targetWidth.
     */
    private static int measureLineCount(CharSequence text, TextPaint paint, float textSize, float targetWidth, DisplayMetrics metrics) {
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, textSize, metrics));
        StaticLayout layout = new StaticLayout(text, paint, (int) targetWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, true);
        return layout.getLineCount();
    }

    /**
     * While touchable, every event is consumed and followed by a redraw, so the view receives the
     * whole gesture. When not touchable, handling falls back to View.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchable) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                updateTouchMode(event);
                applyTouch(event);
                break;
            // The second finger records the start distance, start angle and midpoint. The saved
            // matrix still comes from ACTION_DOWN, so a zoom is applied on top of the state at the
            // first touch.
            case MotionEvent.ACTION_POINTER_DOWN:
                startDistance = distance(event);
                startAngle = angle(event);
                computeMidpoint(event, midPoint);
                updateTouchMode(event);
                break;
            case MotionEvent.ACTION_MOVE:
                handleTouchMove(event);
                // A move of more than 10 px on either axis cancels the pending long press. Once
                // SWAP has begun, it stays on until release.
                if (Math.abs(event.getX() - downX) > 10 || Math.abs(event.getY() - downY) > 10) {
                    if (touchMode != TouchMode.SWAP) {
                        removeCallbacks(swapModeRunnable);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchMode = TouchMode.NONE;
                removeCallbacks(swapModeRunnable);
                break;
        }
        invalidate();
        return true;
    }

    //根据触点数量切换触摸模式
    private void updateTouchMode(MotionEvent event) {
        // A third finger leaves the mode at ZOOM, but ACTION_POINTER_DOWN still resets the start
        // distance and angle. A second finger during SWAP does not switch to ZOOM.
        if (event.getPointerCount() == 1) {
            touchMode = TouchMode.DRAG;
            postDelayed(swapModeRunnable, 500);//长按500毫秒进入交换模式
        } else if (event.getPointerCount() > 1 && touchMode == TouchMode.DRAG) {
            touchMode = TouchMode.ZOOM;
        }
    }

    /**
     * Saves the piece's matrix at the start of a drag, so moveFromSaved and transformFromSaved
     * measure from that state.
     */
    private void applyTouch(MotionEvent event) {
        // A touch before any drawable is set has no piece to save.
        if (handlePiece == null)
            return;
        switch (touchMode) {
            case DRAG:
            case ZOOM:
                handlePiece.saveMatrix();
                break;
        }
    }

    /**
     * SWAP moves the piece exactly like DRAG. NONE ignores moves.
     */
    private void handleTouchMove(MotionEvent event) {
        switch (touchMode) {
            case NONE:
                break;
            case DRAG:
            case SWAP:
                movePiece(handlePiece, event);
                break;
            case ZOOM:
                scalePiece(handlePiece, event);
                break;
        }
    }

    private void computeMidpoint(MotionEvent event, PointF point) {
        float x = (event.getX(0) + event.getX(1)) / 2;
        float y = (event.getY(0) + event.getY(1)) / 2;
        point.x = x;
        point.y = y;
    }

    /**
     * Angle in degrees from atan2, within -180 to 180, of the vector from pointer 1 to pointer 0.
     */
    private float angle(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.toDegrees(Math.atan2(y, x));
    }

    private float distance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Scale is uniform. For example, fingers that start 200 px apart and are now 300 px apart give
     * 1.5 on both axes, with rotation equal to the change in the inter-finger angle.
     */
    private void scalePiece(DrawableTransform piece, MotionEvent event) {
        if (piece == null)
            return;
        if (event == null || event.getPointerCount() < 2)
            return;
        float distance = distance(event);
        float scaleX = distance / startDistance;
        float scaleY = scaleX;
        float angle = angle(event) - startAngle;
        piece.transformFromSaved(scaleX, scaleY, angle, midPoint, event.getX() - downX, event.getY() - downY);
    }


    private void movePiece(DrawableTransform piece, MotionEvent event) {
        if (piece == null)
            return;
        if (event == null)
            return;
        piece.moveFromSaved(event.getX() - downX, event.getY() - downY);
    }

    /**
     * Maps shapeType to an outline. Any value other than 1, 2 or 3 falls back to the plain
     * rectangle.
     */
    private ShapeBounds getDrawArea() {
        switch (shapeType) {
            case 1:
                return createRoundRectArea();
            case 2:
                return createChevronArea();
            case 3:
                return createDiamondArea();
            default:
                return createRectArea();
        }
    }

    /**
     * 普通矩形
     *
     * @return
     */
    private ShapeBounds createRectArea() {
        // Uses the display size, so this shape also works before the first measure. For example,
        // 1000x500 with percentage 0.1 and inset 0 gives the rect 100,50 to 900,450.
        Path mask = new Path();
        int width = getDisplayWidth();
        int height = getDisplayHeight();
        viewRect.set(inset, inset, width - inset, height - inset);
        RectF rect = new RectF(inset + (percentage * width), inset + (percentage * height), width - (percentage * width) - inset, height - (percentage * height) - inset);
        mask.addRect(rect, Path.Direction.CCW);

        // The cutout is the centred 56% of each side. For 1000x500, left = (1000 - 560) / 2 = 220
        // and top = (500 - 280) / 2 = 110, giving 220,110 to 780,390.
        float maskCutLeft = (width - (width * 0.56f)) / 2;//透明区域左右缩进
        float maskCutTop = (height - (height * 0.56f)) / 2;//透明区域上下缩进
        cutoutRect.set(maskCutLeft, maskCutTop, width - maskCutLeft, height - maskCutTop);
        return new ShapeBounds(rect, mask);
    }

    private ShapeBounds createRoundRectArea() {
        Path mask = new Path();
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        RectF rect = new RectF(inset, inset, width - inset, height - inset);
        // addRoundRect takes x and y radius pairs in the order top-left, top-right, bottom-right,
        // bottom-left.
        float[] outerR = new float[]{topLeftRadius, topLeftRadius, topRightRadius, topRightRadius, bottomRightRadius, bottomRightRadius, bottomLeftRadius, bottomLeftRadius};
        mask.addRoundRect(rect, outerR, Path.Direction.CCW);
        return new ShapeBounds(rect, mask);
    }

    /**
     * Traces the left edge inward to a point at width/5 on the vertical centre. It then runs along
     * the bottom and right, rounding the right corners, and closes along the top. For a width of
     * 500 the notch tip is at x = 100 (integer division).
     */
    private ShapeBounds createChevronArea() {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        RectF rect = new RectF(inset, inset, width - inset, height - inset);
        Path mask = new Path();
        mask.moveTo(inset, inset);
        float triWidth = width / 5;
        mask.lineTo(triWidth, height / 2);
        mask.lineTo(inset, height - inset);
        mask.lineTo(width - inset - bottomRightRadius, height - inset);
        mask.arcTo(new RectF(width - inset - bottomRightRadius * 2, height - inset - bottomRightRadius * 2, width - inset, height - inset), 0, 90);
        mask.lineTo(width - inset, height - inset - bottomRightRadius);
        mask.lineTo(width - inset, inset + topRightRadius);
        mask.arcTo(new RectF(width - inset - topRightRadius * 2, inset, width - inset, inset + topRightRadius * 2), 0, -90);
        mask.lineTo(width - inset - topRightRadius, inset);
        mask.close();
        return new ShapeBounds(rect, mask);
    }

    /**
     * Connects the middle of each side of the view, inset from the edges, into a closed four-point
     * path.
     */
    private ShapeBounds createDiamondArea() {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        RectF rect = new RectF(inset, inset, width - inset, height - inset);
        Path mask = new Path();
        mask.moveTo(inset, height / 2);
        mask.lineTo(width / 2, inset);
        mask.lineTo(width - inset, height / 2);
        mask.lineTo(width / 2, height - inset);
        mask.close();
        return new ShapeBounds(rect, mask);
    }

    //更新文字
    private void updateTextSize() {
        // textSize copies the paint's size after fitting. If fitText returned early, for example
        // at zero width, textSize takes whatever size the paint already held.
        fitText(textPaint, minTextSize, maxTextSize, maxLines, textPrecision);
        textSize = textPaint.getTextSize();
    }

    /**
     * If the text fits at maxTextSize, that size is kept. Otherwise fitTextSize searches from 0 to
     * maxTextSize, and the result is raised to minTextSize if it falls below it. For example, with
     * a minimum of 50, a fitted 40 becomes 50.
     */
    private void fitText(final TextPaint paint, float minTextSize, float maxTextSize, int maxLines, float precision) {
        if (maxLines <= 0 || maxLines == Integer.MAX_VALUE) {
            return;
        }
        final int targetWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        if (targetWidth <= 0) {
            return;
        }
        CharSequence text = textContent;
        Context context = getContext();
        Resources res = context == null ? Resources.getSystem() : context.getResources();
        DisplayMetrics displayMetrics = res.getDisplayMetrics();
        paint.setTextSize(maxTextSize);
        // && binds tighter than ||: the single-line width test applies only when maxLines is 1,
        // while the line count is checked for every value. The line count check also leaves the
        // paint set at maxTextSize.
        if (maxLines == 1 && paint.measureText(text, 0, text.length()) > targetWidth
                || measureLineCount(text, paint, maxTextSize, targetWidth, displayMetrics) > maxLines) {
            maxTextSize = fitTextSize(text, paint, targetWidth, maxLines, 0, maxTextSize, precision, displayMetrics);
        }
        if (maxTextSize < minTextSize) {
            maxTextSize = minTextSize;
        }
        paint.setTextSize(maxTextSize);
    }

    //设置贴图位置
    private void setupPiece(Drawable drawable) {
        // Replaces any previous piece. It reads percentage, extraSize and the current size, so
        // these must be set before this call.
        ShapeBounds areas = getDrawArea();
        Matrix matrix = MatrixFactory.createMatrix(areas, drawable, extraSize);
        handlePiece = new DrawableTransform(drawable, areas, matrix);
        handlePiece.setAnimDuration(animDuration);
    }

    //旋转图片
    public void rotate(float degrees) {
        if (handlePiece == null)
            return;
        // Each API edit ends with saveMatrix, as applyTouch does on a new touch.
        handlePiece.rotateAndFit(degrees);
        handlePiece.saveMatrix();
        invalidate();
    }

//===================api====================

    public void setDisplaySize(int width, int height) {
        // Only used while the measured size is 0.
        fallbackWidth = width;
        fallbackHeight = height;
    }

    /**
     * 添加图片(所有添加的图片的入口)
     */
    public void setBitmap(Bitmap bitmap, float percentage) {

        // Anti-aliasing and bitmap filtering smooth the image when it is scaled or rotated by the
        // piece's matrix.
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        drawable.setAntiAlias(true);
        drawable.setFilterBitmap(true);
        setDrawable(drawable, percentage);
    }

    public void setDrawable(Drawable drawable, float percentage) {
        // Hiding the add icon lets onDraw paint the piece instead.
        showAddIcon = false;
        this.percentage = percentage;
        setupPiece(drawable);
        invalidate();
    }

    public boolean isShowAddIcon() {
        return showAddIcon;
    }

    public void flipHorizontal() {
        if (handlePiece == null)
            return;
        handlePiece.flipHorizontal();
        handlePiece.saveMatrix();
        invalidate();
    }

    public void flipVertical() {
        if (handlePiece == null)
            return;
        handlePiece.flipVertical();
        handlePiece.saveMatrix();
        invalidate();
    }

    public void zoomIn() {
        if (handlePiece == null)
            return;
        handlePiece.zoomIn();
        handlePiece.saveMatrix();
        invalidate();
    }

    public void zoomOut() {
        if (handlePiece == null)
            return;
        handlePiece.zoomOut();
        handlePiece.saveMatrix();
        invalidate();
    }

    /**
     * 截图所有
     */
    public Bitmap captureBitmap() {
        // RGB_565 has no alpha channel, so the white fill gives transparent areas a solid
        // background. Both view sizes must be above 0, or createBitmap throws.
        Bitmap original = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
        Canvas cache = new Canvas(original);
        cache.drawColor(Color.WHITE);
        draw(cache);
        return original;
    }

    /**
     * 截取遮罩区域的图片
     */
    public Bitmap getCutout() {
        // Turns the overlay off before capturing, so drawMask skips it. createBitmap throws if
        // cutoutRect reaches outside the capture.
        showMask = false;

        Bitmap original = captureBitmap();
        // 截取矩形区域
        Bitmap cutout = Bitmap.createBitmap(original, (int) cutoutRect.left, (int) cutoutRect.top, (int) cutoutRect.width(),
                (int) cutoutRect.height());
        // 绘制透明背景
        Bitmap maskedBitmap = Bitmap.createBitmap(cutout.getWidth(), cutout.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas cache = new Canvas(maskedBitmap);
        Bitmap mask = BitmapFactory.decodeResource(getResources(), maskResId);
        // The mask resource is stretched to exactly the cutout size, without filtering, so the two
        // line up pixel for pixel.
        mask = Bitmap.createScaledBitmap(mask, cutout.getWidth(), cutout.getHeight(), false);
        cache.drawBitmap(mask, 0, 0, fillPaint);
        // SRC_IN keeps the cutout's pixels only where the mask already drew alpha, with the mask's
        // coverage.
        fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        cache.drawBitmap(cutout, 0, 0, fillPaint);
        // fillPaint is a shared field, so its transfer mode is cleared before the next use.
        fillPaint.setXfermode(null);
        return maskedBitmap;
    }

    /**
     * 测量高度：如果为0 返回备用值
     */
    public int getDisplayHeight() {
        return getMeasuredHeight() == 0 ? fallbackHeight : getMeasuredHeight();
    }

    /**
     * 测量宽度：如果为0 返回备用值
     */
    public int getDisplayWidth() {
        return getMeasuredWidth() == 0 ? fallbackWidth : getMeasuredWidth();
    }

    public DrawableTransform getHandlePiece() {
        return handlePiece;
    }

    public float getPercentage() {
        return percentage;
    }

    public int getTextBgColor() {
        return textBgColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public String getTextContent() {
        return textContent;
    }

    public float getTextSize() {
        return textSize;
    }

    /**
     * Layer order is white background, template, then either the add icon or the piece, then the
     * mask, with the caption last so it sits on top of everything.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.WHITE);//背景
        drawTemplate(canvas);
        if (showAddIcon) {
            drawAddIcon(canvas);
        } else if (handlePiece != null) {
            handlePiece.draw(canvas);
        }
        drawMask(canvas);
        drawTextContent(canvas);
    }

    //绘制遮罩
    private void drawMask(Canvas canvas) {
        // The add icon state suppresses the mask even when showMask is set.
        if (showMask && !showAddIcon && maskDrawable != null) {
            maskDrawable.setBounds(0, 0, getDisplayWidth(), getDisplayHeight());
            maskDrawable.draw(canvas);
        }
    }

    private void drawAddIcon(Canvas canvas) {
        // Centres the icon at its intrinsic size. For example, a 48 px icon in a 400 px wide view
        // gets left 176 and right 224.
        int l = (getWidth() - addIconDrawable.getIntrinsicWidth()) / 2;
        int t = (getHeight() - addIconDrawable.getIntrinsicHeight()) / 2;
        int r = (getWidth() + addIconDrawable.getIntrinsicWidth()) / 2;
        int b = (getHeight() + addIconDrawable.getIntrinsicHeight()) / 2;
        addIconDrawable.setBounds(l, t, r, b);
        addIconDrawable.draw(canvas);
    }

    private void drawTextContent(Canvas canvas) {
        if (!textContent.isEmpty()) {
            float margin = 20;
            float height = TextMetrics.getTextHeight(textPaint);
            // Only rect.centerX() is used. It equals displayWidth / 2, which, with the CENTER
            // alignment set in the constructor, centres the caption horizontally.
            RectF rect = new RectF(margin, getMeasuredHeight() - height - margin, getDisplayWidth() - margin, getDisplayHeight() - margin);
            // The baseline sits a fixed 40 px above the measured bottom, whatever the text height.
            float baseline = getMeasuredHeight() - 40;
            canvas.drawText(textContent, rect.centerX(), baseline, textPaint);
        }
    }


    //绘制模板
    private void drawTemplate(Canvas canvas) {
        if (templateDrawable != null) {
            if (textContent.isEmpty()) {
                templateDrawable.setBounds(0, 0, getDisplayWidth(), getMeasuredHeight());
            } else {
                // Shrinks the template by the text height and narrows it by the same factor,
                // centred. For a height of 600, a text height of 100 and a width of 600, scale is
                // 500/600, w is 50, and the bounds are 50,0 to 550,500.
                int textAreaHeight = (int) TextMetrics.getTextHeight(textPaint);
                float scale = (getMeasuredHeight() - textAreaHeight) * 1f / getMeasuredHeight();
                int w = (int) ((getDisplayWidth() - (getDisplayWidth() * scale)) / 2);
                templateDrawable.setBounds(w, 0, getDisplayWidth() - w, getMeasuredHeight() - textAreaHeight);
            }
            requestLayout();
            templateDrawable.draw(canvas);
        }
    }

    /**
     * Derives height from width when a ratio is set. For example, 1080 wide with ratio 1.5 gives
     * 720.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = ratio != 0 ? (int) (width / ratio) : getMeasuredHeight();
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

    }

    public void setDrawEmotion(boolean drawEmotion) {
        this.drawEmotion = drawEmotion;
    }

    public void setExtrasize(float extra) {
        extraSize = extra;
    }

    public void setFacesMaskRid(int resId) {
        maskResId = resId;
    }

    public void setMaskDrawable(Drawable maskDrawable) {
        this.maskDrawable = maskDrawable;
        invalidate();
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    public void setOutline(boolean outline) {
        this.outline = outline;
        invalidate();
    }

    public void setPercentage(float percentage) {
        this.percentage = percentage;
    }

    public void setShowAddIcon(boolean showAddIcon) {
        this.showAddIcon = showAddIcon;
    }

    public void setShowMask(boolean showMask) {
        this.showMask = showMask;
    }

    public void setTemplateDrawable(Drawable drawable) {
        this.templateDrawable = drawable;
        invalidate();
    }

    public void setTextBgColor(int textBgColor) {
        this.textBgColor = textBgColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        textPaint.setColor(textColor);
        invalidate();
    }

    /**
     * Refits the caption to the current width before redrawing.
     */
    public void setTextContent(String textContent) {
        this.textContent = textContent;
        updateTextSize();
        invalidate();
    }

    /**
     * Sets the size directly, without the fitting that setTextContent applies.
     */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
        textPaint.setTextSize(textSize);
        invalidate();
    }

    public void setTextVertical(boolean textVertical) {
        this.textVertical = textVertical;
        invalidate();
    }
    public void setValues(float[] values) {
        this.values = values;
    }
}
