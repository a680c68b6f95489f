/*
 * Drives the editor's text and sticker dialogs, then saves and counts pixels near a given colour
 * in the decoded frames. The counts show on which frames each layer appears. openDialog clicks a
 * button, idles, and returns the view of the dialog fragment found by its tag. count treats a
 * pixel as matching when each of its red, green and blue channels is within 23 of the target,
 * which absorbs palette rounding and antialiasing.
 */
package com.lordavia.gifemoji.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.flask.colorpicker.ColorPickerView;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.lordavia.gifemoji.R;
import com.lordavia.gifemoji.ui.activitys.ChooseTextFontActivity;
import com.lordavia.gifemoji.ui.activitys.GifEditActivity;
import com.lordavia.gifemoji.ui.views.sticker.Sticker;
import com.lordavia.gifemoji.ui.views.sticker.StickerView;
import com.lordavia.gifemoji.ui.views.sticker.TextSticker;
import com.lordavia.gifemoji.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TextStickerJobsTest extends EditorTestBase {
    private static final int WHITE = 0xFFFFFFFF, ORANGE = 0xFFFF9800;

    /**
     * Only shifts 0, 8 and 16 are compared, so alpha is ignored. For example, 0xFFFF1010 against
     * red differs by at most 16 and is counted.
     */
    private static int count(BufferedImage image, int color) {
        int n = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int p = image.getRGB(x, y);
                int d = 0;
                for (int shift = 0; shift < 24; shift += 8) {
                    d = Math.max(d, Math.abs(((p >> shift) & 255) - ((color >> shift) & 255)));
                }
                n += d < 24 ? 1 : 0;
            }
        }
        return n;
    }

    private static View openDialog(GifEditActivity editor, int buttonId, String tag) {
        editor.findViewById(buttonId).performClick();
        idle();
        // A missing fragment makes this throw instead of returning null.
        return ((DialogFragment) editor.getFragmentManager().findFragmentByTag(tag)).getView();
    }

    /** Text with the scale effect, in a picked font and colour, on the global layer, and a sticker
     * from the second category on the first frame: the saved GIF shows the text on every frame and
     * the sticker on the first only. */
    @Test
    public void textEffectAndStickerReachTheSavedFrames() throws Exception {
        // White 320×240 frames, so coloured text and sticker pixels stand out.
        GifEditActivity editor = openEditor(0, writePng("a.png", WHITE, 320, 240),
                writePng("b.png", WHITE, 320, 240), writePng("c.png", WHITE, 320, 240));
        View dialog = openDialog(editor, R.id.add_text, "AddTextDialogFragment");

        // The font button starts the font chooser for a result. Position 2 is picked and OK sends
        // it back to the editor.
        dialog.findViewById(R.id.text_category).performClick();
        ShadowActivity.IntentForResult fontRequest = shadowOf(editor).getNextStartedActivityForResult();
        ChooseTextFontActivity fonts = Robolectric.buildActivity(ChooseTextFontActivity.class, fontRequest.intent).setup().visible().get();
        RecyclerView fontList = (RecyclerView) fonts.findViewById(R.id.font_list1);
        assertEquals(4, fontList.getAdapter().getItemCount());
        fontList.findViewHolderForAdapterPosition(2).itemView.performClick();
        fonts.findViewById(R.id.b_ok).performClick();
        shadowOf(editor).receiveResult(fontRequest.intent, shadowOf(fonts).getResultCode(), shadowOf(fonts).getResultIntent());

        // Typing in the input dialog sets the text to HELLO.
        dialog.findViewById(R.id.text_content).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.text_input)).setText("HELLO");
        ShadowDialog.getLatestDialog().findViewById(R.id.text_input_ok).performClick();

        dialog.findViewById(R.id.text_color).performClick();
        idle();
        AlertDialog colors = (AlertDialog) ShadowDialog.getLatestDialog();
        ColorPickerView wheel = find(colors.getWindow().getDecorView(), ColorPickerView.class);
        long now = SystemClock.uptimeMillis();
        // Touching at 90% of the wheel's width, away from its white centre, picks a colour other
        // than white, as the assert checks.
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, wheel.getWidth() * 0.9f, wheel.getHeight() / 2f, 0));
        colors.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        int picked = wheel.getSelectedColor();
        assertNotEquals(WHITE, picked);
        assertEquals(picked, editor.mainColor);

        ((MaterialSpinner) dialog.findViewById(R.id.spinner)).getListView().performItemClick(null, 0, 0);
        dialog.findViewById(R.id.add_text).performClick();
        idle();
        // Text with an effect goes to the editor's effects list, which applies to all frames,
        // instead of to one frame's layer.
        assertEquals(1, editor.effects.size());
        TextSticker text = editor.effects.get(0).getSticker();
        assertEquals("HELLO", text.getText());
        assertEquals(editor.typefaces.get(2), text.getTypeface());
        assertEquals(picked, text.getTextColor());

        View stickers = openDialog(editor, R.id.add_sticker, "StickerListDialogFragment");
        // Picks the second category and adds a sticker from it to the current frame, frame 0.
        stickers.findViewById(R.id.category_2).performClick();
        stickers.findViewById(R.id.add_sticker).performClick();
        idle();
        assertEquals(31, editor.selectedStickerIndex);

        List<BufferedImage> frames = decode(save(editor), new ArrayList<Integer>());
        assertEquals(3, frames.size());
        for (int i = 0; i < 3; i++) {
            // The effect text shows on every saved frame, while the orange sticker shows on frame
            // 0 only.
            assertTrue(count(frames.get(i), picked) > 20);
        }
        assertTrue(count(frames.get(0), ORANGE) > 1000);
        assertEquals(0, count(frames.get(1), ORANGE));
    }

    /** Sticker gestures and copy: a plain text dragged on its frame, flipped, and the frame copied;
     * the copy keeps the text where it was moved, and a deleted sticker leaves every layer. */
    @Test
    public void movedTextIsCopiedWithItsFrameAndDeleteClearsIt() throws Exception {
        GifEditActivity editor = openEditor(0, writePng("a.png", WHITE, 320, 240), writePng("b.png", WHITE, 320, 240));
        // The picture area is shorter here than the 300 dp the layers are sized for: they shrink with the shown picture.
        View area = editor.findViewById(R.id.main_container), layers = editor.findViewById(R.id.sticker_container);
        // The layers must match the picture area's height, and their width must keep the 320×240
        // ratio of 4:3, within 1 px.
        assertEquals(area.getHeight(), layers.getHeight());
        assertEquals(area.getHeight() * 4 / 3f, layers.getWidth(), 1);
        View dialog = openDialog(editor, R.id.add_text, "AddTextDialogFragment");
        // Adds the default text to frame 0's layer without typing anything.
        dialog.findViewById(R.id.add_text).performClick();
        idle();
        StickerView layer = editor.frames.get(0).getStickerView();
        Sticker text = layer.getAllStickers().get(0);
        float x = text.getCenter().x, y = text.getCenter().y;
        long now = SystemClock.uptimeMillis();
        // Drags the text from its centre by (60, 50), and the centre must follow within half a
        // pixel.
        layer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        layer.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x + 60, y + 50, 0));
        layer.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x + 60, y + 50, 0));
        assertEquals(x + 60, text.getCenter().x, 0.5f);
        assertEquals(y + 50, text.getCenter().y, 0.5f);

        // The copy is inserted after frame 0 and selected, giving three frames with the copy at
        // index 1.
        editor.findViewById(R.id.copy_frame).performClick();
        idle();
        assertEquals(3, editor.frames.size());
        assertEquals(1, editor.currentFrame);
        Sticker copy = editor.frames.get(1).getStickerView().getAllStickers().get(0);
        assertEquals(((TextSticker) text).getText(), ((TextSticker) copy).getText());
        assertEquals(text.getCenter(), copy.getCenter());

        List<BufferedImage> frames = decode(save(editor), new ArrayList<Integer>());
        int color = editor.mainColor;
        assertTrue(count(frames.get(0), color) > 20);
        assertEquals(count(frames.get(0), color), count(frames.get(1), color));
        // Frame 2 is b.png, which has no text.
        assertEquals(0, count(frames.get(2), color));
        assertFalse(FileUtils.getSaveDir().listFiles().length == 0);

        // Maps the sticker's local (0, 0) through its matrix to layer coordinates: the corner that
        // the delete tap targets.
        float[] corner = {0, 0};
        copy.getMatrix().mapPoints(corner);
        StickerView copyLayer = editor.frames.get(1).getStickerView();
        // The first tap at the text's centre selects the copy, and a press on its corner then
        // deletes it from the layer.
        copyLayer.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_DOWN, x + 60, y + 50, 0));
        copyLayer.dispatchTouchEvent(MotionEvent.obtain(now, now + 160, MotionEvent.ACTION_UP, x + 60, y + 50, 0));
        copyLayer.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_DOWN, corner[0], corner[1], 0));
        assertTrue(copyLayer.isEmpty());

        View again = openDialog(editor, R.id.add_text, "AddTextDialogFragment");
        assertEquals(22, ((RecyclerView) again.findViewById(R.id.recyclerview)).getAdapter().getItemCount());
    }

    /** A user's sticker, listed first, is deleted after a confirmation; a GIF sticker, tapped in
     * the grid, goes on the global layer and steps through its own frames across the saved frames. */
    @Test
    public void userStickerDeletesAndGifStickerAnimatesAcrossTheSavedFrames() throws Exception {
        GifEditActivity editor = openEditor(0, writePng("a.png", WHITE, 320, 240), writePng("b.png", WHITE, 320, 240));
        // Moves a.png into the sticker folder as a user's sticker. The editor has already loaded
        // it as a frame.
        File own = new File(FileUtils.getStickerDir(editor), "own.png");
        assertTrue(picture("a.png").renameTo(own));
        View stickers = openDialog(editor, R.id.add_sticker, "StickerListDialogFragment");
        RecyclerView list = (RecyclerView) stickers.findViewById(R.id.recyclerview);
        // The user's sticker is listed first; deleting it and confirming removes the file.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delete).performClick();
        confirm();
        assertFalse(own.exists());

        stickers = openDialog(editor, R.id.add_sticker, "StickerListDialogFragment");
        RecyclerView grid = (RecyclerView) stickers.findViewById(R.id.recyclerview);
        // Grid position 5 is taken as a GIF sticker; adding it must create one overlay GIF.
        grid.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.img).performClick();
        stickers.findViewById(R.id.add_sticker).performClick();
        idle();
        assertEquals(1, editor.overlayGifs.size());

        List<BufferedImage> frames = decode(save(editor), new ArrayList<Integer>());
        // The same colour covers a different number of pixels on frames 0 and 1, which shows the
        // sticker changes frame to frame; frame 0 has more.
        int big = count(frames.get(0), 0xFFF44336), small = count(frames.get(1), 0xFFF44336);
        assertTrue(small > 0);
        assertTrue(big > small);
    }
}
