package com.lordavia.gifemoji.cutout;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.lordavia.gifemoji.ui.views.PicView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PicViewTest {

    @Test
    public void rotatingAShrunkPictureGrowsAndMovesItBackOverTheShape() {
        PicView picView = new PicView(RuntimeEnvironment.getApplication());
        picView.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        picView.layout(0, 0, 400, 400);
        Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GREEN);
        picView.setBitmap(picture, 0);
        picView.zoomOut();
        picView.zoomOut();
        // dragged away to the right: the left part of the shape is left open
        picView.getHandlePiece().saveMatrix();
        picView.getHandlePiece().moveFromSaved(250, 0);

        picView.rotate(90);

        Bitmap shot = picView.captureBitmap();
        for (int x = 0; x < 400; x += 7) {
            for (int y = 0; y < 400; y += 7) {
                assertEquals("pixel " + x + "," + y, Color.GREEN, shot.getPixel(x, y));
            }
        }
    }
}
