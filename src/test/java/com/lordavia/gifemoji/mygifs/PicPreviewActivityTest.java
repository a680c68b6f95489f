/*
 * Tests PicPreviewActivity opened the way the list opens it. openPreview places shown.gif, takes
 * every GIF from PicListActivity.queryGifs, passes them with position 0 and stores the file in gif
 * for the assertions. The tests cover sharing through the FileProvider with a history record, and
 * the info dialog for the bundled 20x10, three-frame GIF. They also cover opening the editor,
 * deleting down to an empty store, deleting a GIF the store does not list, and back with no
 * extras.
 */
package com.lordavia.gifemoji.mygifs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.lordavia.gifemoji.R;
import com.lordavia.gifemoji.bean.Photo;
import com.lordavia.gifemoji.ui.activitys.GifEditActivity;
import com.lordavia.gifemoji.ui.activitys.PicListActivity;
import com.lordavia.gifemoji.ui.activitys.PicPreviewActivity;
import com.lordavia.gifemoji.utils.FileUtils;
import com.lordavia.gifemoji.utils.GifRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PicPreviewActivityTest extends GifsTestBase {

    /**
     * Set only by openPreview; tests that do not call it leave it null.
     */
    private File gif;

    /** The preview as My GIFs opens it: every GIF of the media store, at the tapped one. */
    private PicPreviewActivity openPreview() throws Exception {
        gif = placeGif("shown.gif");
        PicListActivity list = Robolectric.buildActivity(PicListActivity.class).setup().get();
        // putExtra needs a Serializable here, while queryGifs returns a List, hence the cast.
        Intent intent = new Intent(app, PicPreviewActivity.class)
                .putExtra("flag_position", 0)
                .putExtra("image_list", (Serializable) list.queryGifs());
        return Robolectric.buildActivity(PicPreviewActivity.class, intent).setup().get();
    }

    @Test
    public void shareSendsTheGifThroughTheFileProviderAndRecordsIt() throws Exception {
        PicPreviewActivity activity = openPreview();
        activity.findViewById(R.id.share).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/gif", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.lordavia.emojigifmaker.fileprovider", uri.getAuthority());
        // read returns -1 at end of stream, so a value of 0 or more shows the content URI opens to
        // a file with at least one byte.
        assertTrue(activity.getContentResolver().openInputStream(uri).read() >= 0);

        List<Photo> history = new ArrayList<>();
        new GifRepository().queryAll(activity, history);
        assertEquals(1, history.size());
        assertEquals(gif.getPath(), history.get(0).getData());
    }

    @Test
    public void infoShowsPathSizeResolutionAndFrames() throws Exception {
        PicPreviewActivity activity = openPreview();
        activity.findViewById(R.id.btn_info).performClick();
        // The info dialog is a DialogFragment committed through a transaction; idling the main
        // looper commits it so the tag lookup finds it.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("GifInfoDialogFragment");
        View view = dialog.getView();
        assertEquals(gif.getPath(), ((TextView) view.findViewById(R.id.info_location)).getText().toString());
        assertEquals(FileUtils.formatFileSize(gif.length()), ((TextView) view.findViewById(R.id.info_size)).getText().toString());
        // 20 x 10 and 3 frames are the dimensions and frame count of the bundled anim.gif.
        assertEquals("20 x 10", ((TextView) view.findViewById(R.id.info_resolution)).getText().toString());
        assertEquals(activity.getString(R.string.frames, 3), ((TextView) view.findViewById(R.id.info_frames)).getText().toString());
    }

    @Test
    public void editOpensTheEditorOnTheGif() throws Exception {
        PicPreviewActivity activity = openPreview();
        activity.findViewById(R.id.edit).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(GifEditActivity.class.getName(), edit.getComponent().getClassName());
        // Operation 1 marks editing an existing GIF; MainActivity sends 0 when it passes picked
        // photos.
        assertEquals(1, edit.getIntExtra("intent_gif_operation", 0));
        assertEquals(gif.getPath(), edit.getStringExtra("intent_img_path"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deletingTheLastGifReturnsToMyGifs() throws Exception {
        PicPreviewActivity activity = openPreview();
        activity.findViewById(R.id.delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_ok).performClick();

        // With the only GIF deleted, the media store is empty, so the preview starts
        // PicListActivity and finishes.
        assertFalse(gif.exists());
        assertTrue(activity.queryGifs().isEmpty());
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(PicListActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // a GIF not yet in the media store (no media URI) is removed from storage too
        File unlisted = placeGif("unlisted.gif");
        ArrayList<Photo> one = new ArrayList<>();
        // A hand-made Photo for a file the media store has not indexed; deletion must still remove
        // it from storage.
        one.add(new Photo(7, null, unlisted.getPath(), true, null, 0));
        Intent intent = new Intent(app, PicPreviewActivity.class).putExtra("image_list", one);
        PicPreviewActivity second = Robolectric.buildActivity(PicPreviewActivity.class, intent).setup().get();
        second.findViewById(R.id.delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_ok).performClick();
        assertFalse(unlisted.exists());
    }

    @Test
    public void backClosesAPreviewOpenedWithoutAList() {
        // No extras at all: with no list, back must still finish the activity.
        PicPreviewActivity activity = Robolectric.buildActivity(PicPreviewActivity.class).setup().get();
        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
    }
}
