/*
 * Tests PicView on its own: laidOut gives it a size through an exact measure and layout with no
 * window, green makes a solid picture, and results are read through captureBitmap and getCutout.
 * The first test covers a wide shape with zoom-in, the second a shrunk, dragged picture that
 * rotation must bring back over the shape.
 */
package com.lordavia.gifemoji.cutout;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.lordavia.gifemoji.ui.views.PicView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PicViewTest {

    private static PicView laidOut(int width, int height) {
        PicView picView = new PicView(RuntimeEnvironment.getApplication());
        // Exact specs make the view take exactly the given size, so pixel positions in captured
        // bitmaps are view pixels.
        picView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        picView.layout(0, 0, width, height);
        return picView;
    }

    private static Bitmap green(int width, int height) {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GREEN);
        return picture;
    }

    @Test
    public void aWideRectangleCutsOutItsMiddleAndKeepsThePictureInsideTheShape() {
        PicView picView = laidOut(400, 200);
        // a touch before any picture is set
        picView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // A tap with no picture set must pass through without an error.
        picView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 100, 100, 0));

        picView.setBitmap(green(400, 200), 0.1f);
        picView.zoomIn();
        picView.zoomIn();
        // the shape is the middle 80 percent: the enlarged picture stays inside it
        Bitmap shot = picView.captureBitmap();
        // x = 10 lies outside the middle 80 percent, which spans 40 to 360 of 400, so the white
        // background shows there.
        assertEquals(Color.WHITE, shot.getPixel(10, 100));
        assertEquals(Color.GREEN, shot.getPixel(200, 100));

        Bitmap cutout = picView.getCutout();
        assertEquals(224, cutout.getWidth());
        assertEquals(112, cutout.getHeight());
    }

    @Test
    public void rotatingAShrunkPictureGrowsAndMovesItBackOverTheShape() {
        PicView picView = laidOut(400, 400);
        picView.setBitmap(green(200, 100), 0);
        picView.zoomOut();
        picView.zoomOut();
        // dragged away to the right: the left part of the shape is left open
        picView.getHandlePiece().saveMatrix();
        // Moves the picture 250 pixels right of its saved position, uncovering the left part of
        // the shape.
        picView.getHandlePiece().moveFromSaved(250, 0);

        picView.rotate(90);

        Bitmap shot = picView.captureBitmap();
        // Samples every seventh pixel in each direction, 58 by 58 points, so any part of the view
        // left uncovered fails.
        for (int x = 0; x < 400; x += 7) {
            for (int y = 0; y < 400; y += 7) {
                assertEquals("pixel " + x + "," + y, Color.GREEN, shot.getPixel(x, y));
            }
        }
    }
}
