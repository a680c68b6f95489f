/*
 * Runs end-to-end checks of the GIF editor through its real screens: the main menu, the photo
 * picker, the editor's buttons, dialogs and popups, and saving. pickFromMenu drives the main
 * screen into the picker and back, and stores the intent the main screen then starts in
 * editorIntent. Tests must therefore call it before openEditor(editorIntent). Each test finishes
 * by saving or inspecting editor state, and the saved GIF is checked through decode for frame
 * count, order, delay, size and centre colour.
 */
package com.lordavia.gifemoji.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SeekBar;

import com.lordavia.gifemoji.R;
import com.lordavia.gifemoji.ui.activitys.GifEditActivity;
import com.lordavia.gifemoji.ui.activitys.MainActivity;
import com.lordavia.gifemoji.ui.activitys.PicListActivity;
import com.lordavia.gifemoji.ui.views.CropImageView;
import com.lordavia.gifemoji.ui.views.imagezoom.ImageViewTouch;
import com.lordavia.gifemoji.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.iwf.photopicker.PhotoPickerActivity;

@RunWith(RobolectricTestRunner.class)
public class GifEditJobsTest extends EditorTestBase {
    /**
     * Set by pickFromMenu to the editor intent the main screen started; null until then.
     */
    private Intent editorIntent;

    /** Opens the main menu item, taps the picker cells at the given positions (and Done when
     * several are asked) and hands the picker's result back to the main screen. */
    private Intent pickFromMenu(int menuId, int... positions) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(menuId).performClick();
        // The request is kept because receiveResult needs the same intent to deliver the picker's
        // result to the main screen.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class, pick.intent).setup().get();
        // Lookups go by index: the picker's root view is taken to hold the Done control at child 0
        // and the grid at child 1.
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        GridView grid = (GridView) root.getChildAt(1);
        for (int position : positions) {
            // A negative position counts from the end of the grid: with 5 cells, -1 clicks cell 4.
            grid.performItemClick(null, position < 0 ? grid.getAdapter().getCount() + position : position, 0);
        }
        // A single pick can finish the picker by itself, so Done is pressed only while the picker
        // is still open, as in a multi-pick.
        if (!picker.isFinishing()) {
            root.getChildAt(0).performClick();
        }
        Intent result = shadowOf(picker).getResultIntent();
        // Delivers the picker's code and data to the main screen, which then starts the editor;
        // that started intent is kept in editorIntent.
        shadowOf(main).receiveResult(pick.intent, shadowOf(picker).getResultCode(), result);
        editorIntent = shadowOf(main).getNextStartedActivity();
        return result;
    }

    /** GIF edit: each frame of a GIF with its delay; a frame deleted, two swapped by a drag, the
     * speed changed and the whole GIF cropped, all of which the saved file shows. */
    @Test
    public void editedGifSavesItsDeleteReorderSpeedAndCrop() throws Exception {
        // Four 80×60 frames at 200 ms: red, green, blue, yellow.
        writeGif("anim.gif", 200, 80, 60, RED, GREEN, BLUE, YELLOW);
        // -1 clicks the last cell of the picker grid.
        pickFromMenu(R.id.menu_gif_edit, -1);
        GifEditActivity editor = openEditor(editorIntent);
        assertEquals(4, editor.frames.size());
        assertEquals(200, editor.frameDelay);

        // Deleting frame 1 (green) leaves [red, blue, yellow].
        tapFrame(editor, 1);
        editor.findViewById(R.id.delete_frame).performClick();
        confirm();
        // Swapping positions 0 and 2 of [red, blue, yellow] gives [yellow, blue, red], the order
        // checked after saving.
        editor.frameAdapter.onMoveItem(0, 2);
        editor.findViewById(R.id.gif_frame_delay).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((SeekBar) ((ViewGroup) popup.findViewById(R.id.speedSeekBar)).getChildAt(0)).setProgress(300 - 20);
        editor.findViewById(R.id.crop_frame).performClick();
        // Opening the crop and applying it with its default box must leave 80×60 frames at 40×30,
        // as the size asserts below show.
        editor.findViewById(R.id.iv_crop).performClick();

        List<Integer> delays = new ArrayList<>();
        List<BufferedImage> frames = decode(save(editor), delays);
        // Four frames minus the deleted one.
        assertEquals(3, frames.size());
        int[] expected = {YELLOW, BLUE, RED};
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i], center(frames.get(i)));
            // The new speed applies to every frame, not only the selected one.
            assertEquals(300, (int) delays.get(i));
        }
        assertEquals(40, frames.get(0).getWidth());
        assertEquals(30, frames.get(0).getHeight());
    }

    /** GIF maker: three photos picked in the picker become a looping GIF of three frames. */
    @Test
    public void photosPickedFromTheMenuSaveAsAnAnimatedGif() throws Exception {
        List<String> colorNames = Arrays.asList("red.png", "green.png", "blue.png");
        int[] colors = {RED, GREEN, BLUE};
        for (int i = 0; i < 3; i++) {
            // Three solid 40×30 PNGs, one per colour.
            writePng(colorNames.get(i), colors[i], 40, 30);
        }
        // Picks cells 1 to 3; cell 0 is not picked.
        Intent result = pickFromMenu(R.id.menu_gif_maker, 1, 2, 3);
        // The picker returns paths in its own order, so each decoded frame is matched back to its
        // colour through its file name below.
        ArrayList<String> picked = result.getStringArrayListExtra("SELECTED_PHOTOS");
        assertEquals(3, picked.size());
        GifEditActivity editor = openEditor(editorIntent);
        File gif = save(editor);

        List<Integer> delays = new ArrayList<>();
        List<BufferedImage> frames = decode(gif, delays);
        assertEquals(3, frames.size());
        for (int i = 0; i < 3; i++) {
            String name = new File(picked.get(i)).getName();
            assertEquals(colors[colorNames.indexOf(name)], center(frames.get(i)));
            // Photos turned into a GIF get 150 ms per frame unless the speed is changed.
            assertEquals(150, (int) delays.get(i));
        }
        assertEquals(40, frames.get(0).getWidth());
        assertEquals(30, frames.get(0).getHeight());
        // After saving, the editor moves on to the list screen.
        Intent next = shadowOf(editor).getNextStartedActivity();
        assertEquals(PicListActivity.class.getName(), next.getComponent().getClassName());
        PicListActivity list = Robolectric.buildActivity(PicListActivity.class, next).setup().get();
        // Runs the list screen's queued main-thread work before it is queried.
        shadowOf(Looper.getMainLooper()).idle();
        boolean listed = false;
        for (com.lordavia.gifemoji.bean.Photo photo : list.queryGifs()) {
            // The check passes if any listed Photo's data path equals the saved file's path, which
            // shows the save was added to the media store.
            listed |= gif.getPath().equals(photo.getData());
        }
        assertTrue(listed);
    }

    /** A template GIF picked in the picker opens as operation 3, frame by frame with its delay. */
    @Test
    public void bundledTemplateOpensFrameByFrame() {
        // Cell 0 of the GIF-edit picker returns a template path in the "path" extra instead of a
        // picked file.
        Intent result = pickFromMenu(R.id.menu_gif_edit, 0);
        assertEquals("templates/template_1.gif", result.getStringExtra("path"));
        assertEquals(3, editorIntent.getIntExtra("intent_gif_operation", -1));
        GifEditActivity editor = openEditor(editorIntent);
        assertEquals(4, editor.frames.size());
        assertEquals(150, editor.frameDelay);
    }

    /** Presses add frame and picks the file, which opens the crop dialog. */
    private static android.app.DialogFragment addFrame(GifEditActivity editor, File file) {
        // Add frame starts the picker for a result. The grid is found by type, and the picker's
        // "items" field, read by reflection, gives the cell index of the file's path.
        editor.findViewById(R.id.add_frame).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class, pick.intent).setup().get();
        GridView grid = find(picker.findViewById(android.R.id.content), GridView.class);
        List<String> items = ReflectionHelpers.getField(picker, "items");
        grid.performItemClick(null, items.indexOf(file.getPath()), 0);
        // Passing the picker's result back to the editor opens the crop dialog, which is then
        // looked up by tag; the lookup returns null if no dialog opened.
        shadowOf(editor).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
        return (android.app.DialogFragment) editor.getFragmentManager().findFragmentByTag("CropDialogFragment");
    }

    /** Add frame: a GIF picked and cropped in the crop dialog is appended frame by frame, each with
     * a sticker layer of its own, and the last one is shown; a crop dialog left with back keeps none. */
    @Test
    public void addedGifIsCroppedAndAppendedWithItsOwnLayers() throws Exception {
        // Two 80×60 photos make the first two frames.
        GifEditActivity editor = openEditor(0, writePng("a.png", RED, 80, 60), writePng("b.png", GREEN, 80, 60));
        // Three frames: blue, yellow, blue.
        File added = writeGif("added.gif", 100, 80, 60, BLUE, YELLOW, BLUE);
        android.app.DialogFragment crop = addFrame(editor, added);
        // Backing out of the crop dialog must leave the editor's pending bitmaps empty, so nothing
        // is appended.
        crop.getDialog().onBackPressed();
        idle();
        assertTrue(editor.bitmaps.isEmpty());
        // The second pick is cropped and applied.
        addFrame(editor, added).getView().findViewById(R.id.iv_crop).performClick();
        idle();

        // Two photos plus three GIF frames make five frames and five sticker layers.
        assertEquals(5, editor.frames.size());
        assertEquals(5, editor.stickerContainer.getChildCount());
        for (int i = 0; i < 5; i++) {
            // Each layer's tag equals its frame index.
            assertEquals(i, editor.frames.get(i).getStickerView().getTag());
        }
        // The last added frame, index 4, becomes the current frame.
        assertEquals(4, editor.currentFrame);
        // Frame 3 is the added GIF's second frame (yellow); (20, 15) falls inside the cropped
        // frame.
        assertEquals(YELLOW, editor.frames.get(3).getBitmap().getPixel(20, 15));
        assertTrue(editor.bitmaps.isEmpty());
    }

    /** The text, sticker and crop dialogs close when the system recreates the editor, which loads
     * its frames anew, and a crop of the whole photo keeps its frame. */
    @Test
    public void dialogsCloseInARecreatedEditorAndAWholePhotoCropKeepsItsFrame() throws Exception {
        String a = writePng("a.png", RED, 80, 60).getPath();
        // Built by hand so the controller below can recreate the same editor.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GifEditActivity.class)
                .putExtra("intent_gif_operation", 0).putExtra("intent_img_path", a)
                .putStringArrayListExtra("photo_paths_list", new ArrayList<>(Arrays.asList(a, writePng("b.png", GREEN, 80, 60).getPath())));
        // The controller is kept so recreate() can rebuild the activity from the same intent.
        ActivityController<GifEditActivity> controller = Robolectric.buildActivity(GifEditActivity.class, intent).setup().visible();
        idle();
        GifEditActivity editor = controller.get();
        // Opens the text, sticker and crop dialogs before recreation.
        editor.findViewById(R.id.add_text).performClick();
        editor.findViewById(R.id.add_sticker).performClick();
        File photo = writePng("c.png", BLUE, 80, 60);
        addFrame(editor, photo);
        // recreate() destroys and rebuilds the editor the way a configuration change does. None of
        // the three dialog fragments may come back.
        editor = controller.recreate().get();
        idle();
        for (String dialog : new String[]{"AddTextDialogFragment", "StickerListDialogFragment", "CropDialogFragment"}) {
            assertNull(dialog, editor.getFragmentManager().findFragmentByTag(dialog));
        }

        View crop = addFrame(editor, photo).getView();
        // the crop box's corners dragged out to the photo's
        CropImageView cropView = crop.findViewById(R.id.cropview);
        RectF bounds = ((ImageViewTouch) crop.findViewById(R.id.imageview)).getBitmapRect();
        // The crop rectangle is read again for each drag, because the first drag changes it.
        dragCorner(cropView, cropView.getCropRect().left, cropView.getCropRect().top, bounds.left, bounds.top);
        dragCorner(cropView, cropView.getCropRect().right, cropView.getCropRect().bottom, bounds.right, bounds.bottom);
        crop.findViewById(R.id.iv_crop).performClick();
        idle();
        // The two photos plus the added photo.
        assertEquals(3, editor.frames.size());
        Bitmap added = editor.frames.get(2).getBitmap();
        // With the crop box over the whole photo, the added frame is the blue photo, checked at
        // its centre.
        assertEquals(BLUE, added.getPixel(added.getWidth() / 2, added.getHeight() / 2));
    }

    private static void dragCorner(View view, float fromX, float fromY, float toX, float toY) {
        // Down, move and up at event times 0, 10 and 20 ms move the corner in one stroke.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0));
        // the corner handles follow the box when it is drawn
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Hide and reverse: playing backwards skips hidden frames at both ends, and the reverse save
     * writes the visible frames last to first. */
    @Test
    public void reverseSkipsHiddenFramesInPlaybackAndSave() throws Exception {
        // Frames 0 to 3 are red, green, blue and yellow.
        GifEditActivity editor = openEditor(0, writePng("a.png", RED, 40, 30), writePng("b.png", GREEN, 40, 30),
                writePng("c.png", BLUE, 40, 30), writePng("d.png", YELLOW, 40, 30));
        // Hiding frames 0 and 3 leaves green (1) and blue (2) visible.
        for (int frame : new int[]{0, 3}) {
            tapFrame(editor, frame);
            editor.findViewById(R.id.hide_frame).performClick();
        }
        tapFrame(editor, 1);
        // Selects frame 1, turns on reverse and starts playback; the idle lets one playback step
        // run.
        editor.findViewById(R.id.reverse).performClick();
        editor.findViewById(R.id.gif_state).performClick();
        idle();
        // Indicator text is 1-based, so "3/4" means frame 2. Going backwards from frame 1, the
        // hidden frame 0 and the hidden frame 3 beyond it are skipped.
        assertEquals("3/4", editor.indicator.getText().toString());
        // Stops playback before saving.
        editor.findViewById(R.id.gif_state).performClick();

        // a save that can't write is not reported as saved
        File saveDir = FileUtils.getSaveDir();
        // Swaps the save folder for a plain file of the same name so the write fails. The &&
        // requires both steps to succeed.
        assertTrue(saveDir.delete() && saveDir.createNewFile());
        editor.findViewById(R.id.iv_save).performClick();
        confirm();
        // After the failed save, the progress dialog is closed, the editor stays open and no next
        // screen starts.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(editor.isFinishing());
        assertNull(shadowOf(editor).getNextStartedActivity());
        // Removes the blocking file so the next save can create the folder.
        assertTrue(saveDir.delete());

        // saving once storage is granted still saves in reverse
        Application app = RuntimeEnvironment.getApplication();
        // With write access denied, save asks for permission instead of saving. The grant is then
        // delivered through onRequestPermissionsResult with the request code the editor uses.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        editor.findViewById(R.id.iv_save).performClick();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        editor.onRequestPermissionsResult(105, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        File[] saved = FileUtils.getSaveDir().listFiles();
        assertEquals(1, saved.length);

        List<BufferedImage> frames = decode(saved[0], new ArrayList<Integer>());
        // Only the two visible frames are saved, in reverse: blue, then green.
        assertEquals(2, frames.size());
        assertEquals(BLUE, center(frames.get(0)));
        assertEquals(GREEN, center(frames.get(1)));
    }

    /** Deleting renumbers the layers after the frame is gone, so each frame keeps its stickers,
     * and deleting the last frame leaves a shown frame that saves. */
    @Test
    public void deleteKeepsStickersOnTheirFramesAndTheLastFrameCanGo() throws Exception {
        // Frames red, green, blue.
        GifEditActivity editor = openEditor(0, writePng("a.png", RED, 40, 30), writePng("b.png", GREEN, 40, 30),
                writePng("c.png", BLUE, 40, 30));
        tapFrame(editor, 1);
        editor.findViewById(R.id.add_text).performClick();
        idle();
        // The dialog's add button puts the default text on the current frame's layer, which is
        // frame 1's layer.
        editor.addTextDialog.getView().findViewById(R.id.add_text).performClick();
        idle();
        com.lordavia.gifemoji.ui.views.sticker.StickerView textLayer = editor.frames.get(1).getStickerView();

        tapFrame(editor, 0);
        // Deleting frame 0 moves the green frame to index 0. Its text layer must be retagged 0 and
        // stay visible.
        editor.findViewById(R.id.delete_frame).performClick();
        confirm();
        assertEquals(0, textLayer.getTag());
        assertEquals(View.VISIBLE, textLayer.getVisibility());
        // Frames are now [green, blue]; deleting index 1, the last one, must leave frame 0
        // current.
        tapFrame(editor, 1);
        editor.findViewById(R.id.delete_frame).performClick();
        confirm();
        assertEquals(0, editor.currentFrame);

        List<BufferedImage> frames = decode(save(editor), new ArrayList<Integer>());
        assertEquals(1, frames.size());
        // The 0xFFF0F0F0 mask ignores the low 4 bits of each channel, which tolerates small
        // palette error. Pixel (0,0) is a corner, away from the text.
        assertEquals(GREEN & 0xFFF0F0F0, frames.get(0).getRGB(0, 0) & 0xFFF0F0F0);
    }

    /** First run: the four guides follow each other on taps and the tips banner slides in; back
     * asks before leaving for the main screen. */
    @Test
    public void firstRunGuidesAndBackExit() throws Exception {
        // Turns the first-run flag back on before the editor opens.
        RuntimeEnvironment.getApplication().getSharedPreferences("date", 0).edit().putBoolean("first", true).commit();
        GifEditActivity editor = openEditor(0, writePng("a.png", RED, 40, 30), writePng("b.png", GREEN, 40, 30));
        ViewGroup decor = (ViewGroup) editor.getWindow().getDecorView();
        // Each ACTION_UP at (5, 5) dismisses the guide overlay currently attached, and the idle
        // lets the next one appear.
        for (int guide = 0; guide < 4; guide++) {
            View overlay = find(decor, com.lordavia.gifemoji.utils.GuideView.class);
            long now = android.os.SystemClock.uptimeMillis();
            overlay.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
            idle();
        }
        assertEquals(null, find(decor, com.lordavia.gifemoji.utils.GuideView.class));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.tv_tips).getVisibility());

        // Back shows a confirmation; confirming starts the main screen and finishes the editor.
        editor.onBackPressed();
        confirm();
        assertEquals(MainActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        assertTrue(editor.isFinishing());
    }
}
