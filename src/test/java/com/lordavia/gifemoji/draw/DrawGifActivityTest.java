/*
 * Exercises DrawGifActivity, a paged drawing board saved as a GIF, through its views: open builds
 * it fresh with external storage mounted, stroke fakes a finger drag, tapPage and pickColor reach
 * the page list and the colour wheel dialog, and near and onScreen compare or capture pixels.
 * Tests cover saving two pages as a two-frame GIF listed by PicListActivity, a save that cannot
 * write, undo and redo with eraser and clear, and the faint previous page and page copy.
 */
package com.lordavia.gifemoji.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.providers.media.MediaProvider;
import com.flask.colorpicker.ColorPickerView;
import com.lordavia.gifemoji.R;
import com.lordavia.gifemoji.ui.activitys.DrawGifActivity;
import com.lordavia.gifemoji.ui.activitys.PicListActivity;
import com.lordavia.gifemoji.ui.views.DrawBoard;
import com.lordavia.gifemoji.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import pl.droidsonroids.gif.GifDrawable;

@RunWith(RobolectricTestRunner.class)
public class DrawGifActivityTest {

    private DrawGifActivity activity;

    @Before
    public void open() {
        // Mounted before the activity is built, so saves have external storage to write to.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(DrawGifActivity.class).setup().get();
    }

    public static void stroke(View board, float x0, float y0, float x1, float y1) {
        // Down at the start point, ten moves at even steps, then up at the end; for 40,100 to
        // 140,100 the moves land at x = 50, 60 and so on up to 140, with event times 0 to 11 ms.
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            board.dispatchTouchEvent(MotionEvent.obtain(0, i, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        board.dispatchTouchEvent(MotionEvent.obtain(0, 11, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    void tapPage(int position) {
        RecyclerView list = activity.findViewById(R.id.draw_list);
        // scrollToPosition takes effect only on the next layout, so the list is measured and laid
        // out at its current size to bind the holder for that position before it is clicked.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Picks a colour in the wheel dialog by touching its dot, then OK. */
    void pickColor(float hue) {
        activity.findViewById(R.id.iv_brush_color).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ColorPickerView wheel = find((ViewGroup) dialog.getWindow().getDecorView());
        // The touch lands at 11/12 of the half width from the centre, at hue degrees from the
        // positive x axis with y growing downward; for hue 240 on a 200-pixel wheel that is about
        // 54, 21.
        float half = wheel.getWidth() / 2f;
        float radius = half * 11 / 12;
        double angle = Math.toRadians(hue);
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                half + radius * (float) Math.cos(angle), half + radius * (float) Math.sin(angle), 0));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ColorPickerView find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ColorPickerView) return (ColorPickerView) child;
            // Depth-first: the first ColorPickerView found is returned, a matching subtree is
            // searched a second time to return it, and null means none was found.
            if (child instanceof ViewGroup && find((ViewGroup) child) != null) return find((ViewGroup) child);
        }
        return null;
    }

    static boolean near(int expected, int actual) {
        // Compares red, green and blue only, each within 39, ignoring alpha; for example 250,10,5
        // counts as near pure red.
        return Math.abs(Color.red(expected) - Color.red(actual)) < 40
                && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40;
    }

    @Test
    public void twoPagesDrawnRedAndBlueBecomeATwoFrameGif() throws Exception {
        View board = activity.findViewById(R.id.draw_board);
        // Page 0 gets a stroke at y = 100 in the default red; page 1 gets a blue one at y = 200
        // after pickColor(240).
        stroke(board, 40, 100, 140, 100);
        tapPage(1);
        pickColor(240);
        stroke(board, 160, 200, 260, 200);

        activity.findViewById(R.id.preview).performClick();
        // Up to 300 rounds of 20 ms real sleep, about six seconds, for the save to finish the
        // activity.
        for (int i = 0; i < 300 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        Intent myGifs = shadowOf(activity).getNextStartedActivity();
        assertEquals(PicListActivity.class.getName(), myGifs.getComponent().getClassName());
        File[] gifs = FileUtils.getSaveDir().listFiles();
        assertEquals(1, gifs.length);
        assertTrue(gifs[0].getName().endsWith(".gif"));
        GifDrawable gif = new GifDrawable(gifs[0].getAbsolutePath());
        assertEquals(2, gif.getNumberOfFrames());
        // The second frame lasts 200 ms.
        assertEquals(200, gif.getFrameDuration(1));
        Bitmap first = gif.seekToFrameAndGet(0);
        Bitmap second = gif.seekToFrameAndGet(1);
        // 90,100 is the middle of the first page's stroke, and 210,200 the middle of the second
        // page's stroke.
        assertTrue(near(Color.RED, first.getPixel(90, 100)));
        assertTrue(near(Color.WHITE, first.getPixel(210, 200)));
        assertTrue(near(Color.BLUE, second.getPixel(210, 200)));
        // the first page shows through the second only on the board, not in the GIF
        assertTrue(near(Color.WHITE, second.getPixel(90, 100)));

        // My GIFs lists it from the media store
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // The list reads from the media store, so the provider and storage permissions are set up
        // before PicListActivity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PicListActivity list = Robolectric.buildActivity(PicListActivity.class, myGifs).setup().get();
        RecyclerView.Adapter listed = ((RecyclerView) list.findViewById(R.id.list)).getAdapter();
        // Waits until the list has items and the empty message is gone, since both change only as
        // the looper runs.
        for (int i = 0; i < 300 && (listed.getItemCount() == 0
                || list.findViewById(R.id.empty_message).getVisibility() != View.GONE); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, list.findViewById(R.id.empty_message).getVisibility());
        assertEquals(1, listed.getItemCount());
    }

    @Test
    public void aSaveThatCannotWriteStaysOnTheDrawingAndATapAfterItSaves() throws Exception {
        stroke(activity.findViewById(R.id.draw_board), 40, 100, 140, 100);
        File saveDir = FileUtils.getSaveDir();
        // Replacing the save folder with a plain file of the same name makes the save fail to
        // write.
        assertTrue(saveDir.delete() && saveDir.createNewFile());
        View preview = activity.findViewById(R.id.preview);
        preview.performClick();
        preview.performClick(); // a quick second tap while the first save runs
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog closing marks the end of the save.
        for (int i = 0; i < 300 && progress.isShowing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(progress.isShowing());
        assertFalse(activity.isFinishing());
        // No screen was started, so the failed save left the user on the drawing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With the blocking file gone, the next tap's save succeeds and leaves one file.
        assertTrue(saveDir.delete());
        preview.performClick();
        for (int i = 0; i < 300 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, FileUtils.getSaveDir().listFiles().length);
    }

    @Test
    public void undoRedoEraserAndClearChangeThePage() {
        DrawBoard board = activity.findViewById(R.id.draw_board);
        View undo = activity.findViewById(R.id.iv_undo);
        View redo = activity.findViewById(R.id.iv_redo);
        stroke(board, 40, 100, 140, 100);
        assertTrue(undo.isEnabled());

        undo.performClick();
        assertEquals(Color.WHITE, board.getBitmap().getPixel(90, 100));
        assertTrue(redo.isEnabled());
        // Undoing the only stroke leaves nothing to undo, so undo is disabled while redo is
        // enabled.
        assertFalse(undo.isEnabled());

        redo.performClick();
        assertEquals(Color.RED, board.getBitmap().getPixel(90, 100));

        activity.findViewById(R.id.iv_eraser).performClick();
        stroke(board, 40, 100, 140, 100);
        // The eraser paints white over the red stroke.
        assertEquals(Color.WHITE, board.getBitmap().getPixel(90, 100));

        activity.findViewById(R.id.iv_pen).performClick();
        stroke(board, 40, 200, 140, 200);
        activity.findViewById(R.id.iv_clear).performClick();
        assertEquals(Color.WHITE, board.getBitmap().getPixel(90, 200));
        // Clear also empties the undo history.
        assertFalse(undo.isEnabled());

        // a stroke after an undo leaves nothing to redo
        stroke(board, 40, 100, 140, 100);
        undo.performClick();
        stroke(board, 40, 200, 140, 200);
        // After the new stroke redo is disabled, and clicking it leaves 90,100 white.
        assertFalse(redo.isEnabled());
        redo.performClick();
        assertEquals(Color.WHITE, board.getBitmap().getPixel(90, 100));
    }

    @Test
    public void aNewPageShowsThePreviousOneFaintlyAndCopyAddsAPage() {
        DrawBoard board = activity.findViewById(R.id.draw_board);
        stroke(board, 40, 100, 140, 100);
        tapPage(1);
        int onion = onScreen(board).getPixel(90, 100);
        // The faint copy is expected to have a red channel between 150 and 240 that equals its
        // blue channel, neither full red nor white.
        assertTrue(Color.red(onion) > 150 && Color.red(onion) < 240 && Color.red(onion) == Color.blue(onion));

        tapPage(0);
        assertEquals(Color.RED, onScreen(board).getPixel(90, 100));

        activity.findViewById(R.id.copy).performClick();
        // The list is expected to hold four items after the copy.
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.draw_list)).getAdapter().getItemCount());
    }

    static Bitmap onScreen(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Captures what the view draws on screen, which is what the faint-page check reads.
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
