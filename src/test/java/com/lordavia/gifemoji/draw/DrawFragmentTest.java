/*
 * Each test starts from openDrawingOnAFrame: the editor is opened on the first template GIF, the
 * main looper is spun until frames load, the draw button opens the drawing view, and one
 * horizontal stroke is drawn across its middle. The tests then save, undo and redo, recreate the
 * activity or go back, and read the frame's centre pixel through frameColorUnderStroke to see
 * whether the stroke reached the frame.
 */
package com.lordavia.gifemoji.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.lordavia.gifemoji.R;
import com.lordavia.gifemoji.ui.activitys.GifEditActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DrawFragmentTest {

    /**
     * Kept so a test can recreate the activity; editor is then replaced with the new instance.
     */
    private ActivityController<GifEditActivity> controller;
    private GifEditActivity editor;
    private View drawImage;

    @Before
    public void openDrawingOnAFrame() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GifEditActivity.class)
                .putExtra("intent_gif_operation", 3)
                .putExtra("intent_img_path", "templates/template_1.gif");
        controller = Robolectric.buildActivity(GifEditActivity.class, intent).setup();
        editor = controller.get();
        // Up to 300 rounds of 20 ms real sleep, about six seconds, each idling the looper so
        // loaded frames are delivered.
        for (int i = 0; i < 300 && editor.frames.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        editor.findViewById(R.id.draw_frame).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        drawImage = editor.findViewById(R.id.draw_image);
        // The stroke runs from 20 to 80 percent of the width at half height, so it crosses the
        // centre point that frameColorUnderStroke reads.
        DrawGifActivityTest.stroke(drawImage, drawImage.getWidth() * 0.2f, drawImage.getHeight() / 2f,
                drawImage.getWidth() * 0.8f, drawImage.getHeight() / 2f);
    }

    private int frameColorUnderStroke() {
        Bitmap frame = editor.frames.get(editor.currentFrame).getBitmap();
        return frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2);
    }

    @Test
    public void strokeDrawnOnAFrameIsInTheFrameAfterSave() {
        editor.findViewById(R.id.save_indraw).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The default pen colour is expected to be red.
        assertEquals(Color.RED, frameColorUnderStroke());
    }

    @Test
    public void aStrokeAfterAnUndoEndsRedoAndUndoPastTwentyKeepsTheFirst() {
        float w = drawImage.getWidth(), h = drawImage.getHeight();
        // Trace: setup stroke A is in the middle, this stroke B at 80 percent height is undone,
        // and stroke C at 10 percent follows the undo, so the redo has nothing to restore;
        // nineteen more make twenty-one, and the last undo removes only a top stroke.
        DrawGifActivityTest.stroke(drawImage, w * 0.2f, h * 0.8f, w * 0.8f, h * 0.8f);
        editor.findViewById(R.id.undo).performClick();
        DrawGifActivityTest.stroke(drawImage, w * 0.2f, h * 0.1f, w * 0.8f, h * 0.1f);
        editor.findViewById(R.id.redo).performClick();
        // with the first, twenty-one strokes: the first leaves the undo history
        for (int i = 0; i < 19; i++) {
            DrawGifActivityTest.stroke(drawImage, w * 0.2f, h * 0.1f, w * 0.8f, h * 0.1f);
        }
        editor.findViewById(R.id.undo).performClick();
        editor.findViewById(R.id.save_indraw).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Stroke A is still on the frame although it has left the undo history.
        assertEquals(Color.RED, frameColorUnderStroke());
        Bitmap frame = editor.frames.get(editor.currentFrame).getBitmap();
        // B was undone and never redone, so its row must not be red.
        assertFalse(Color.RED == frame.getPixel(frame.getWidth() / 2, (int) (frame.getHeight() * 0.8f)));
    }

    @Test
    public void recreatingTheEditorWhileDrawingShowsItsFramesWithoutTheDrawing() throws Exception {
        // the new editor's frames load after the drawing is restored
        List<Runnable> loads = new ArrayList<>();
        // Background tasks are queued instead of run, so the recreated editor restores its state
        // before any frame load runs.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        editor = controller.recreate().get();
        for (Runnable load : loads) {
            load.run();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(editor.frames.isEmpty());
        // No fragment is left, so the drawing view did not come back with the activity.
        assertTrue(editor.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void backDiscardsTheStroke() {
        editor.findViewById(R.id.back_indraw).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Back closes the drawing without writing the stroke into the frame.
        assertFalse(Color.RED == frameColorUnderStroke());
    }
}
