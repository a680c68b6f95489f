/*
 * Drives CutoutActivity with a generated 200 by 200 red-and-blue PNG: redBluePicture writes it,
 * openWithPicture starts the activity and spins the main looper until the PicView holds the
 * picture, and stickerPicker reaches the editor's sticker dialog. The first test runs the whole
 * path from GifEditActivity through the gallery pick, cutout and preview back into the sticker
 * list; the others check a template chosen in the grid and the permission-then-gallery path from
 * an empty picture.
 */
package com.lordavia.gifemoji.cutout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.providers.media.MediaProvider;
import com.lordavia.gifemoji.R;
import com.lordavia.gifemoji.ui.activitys.CutoutActivity;
import com.lordavia.gifemoji.ui.activitys.GifEditActivity;
import com.lordavia.gifemoji.ui.dialogs.CutoutPreviewFragment;
import com.lordavia.gifemoji.ui.views.PicView;
import com.lordavia.gifemoji.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CutoutActivityTest {

    /** Left half red, right half blue. */
    static File redBluePicture() throws Exception {
        Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[200 * 200];
        for (int i = 0; i < pixels.length; i++) {
            // Pixel i sits in column i % 200, so columns 0 to 99 are red and 100 to 199 blue; for
            // example i = 250 is column 50, red.
            pixels[i] = i % 200 < 100 ? Color.RED : Color.BLUE;
        }
        picture.setPixels(pixels, 0, 200, 0, 0, 200, 200);
        // Written to the cache dir under a fixed name, so each call overwrites the previous file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "red_blue.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static CutoutActivity openWithPicture(File picture) throws Exception {
        return openWithPicture(new Intent(RuntimeEnvironment.getApplication(), CutoutActivity.class)
                .putExtra("PIC_PATH", picture.getAbsolutePath()));
    }

    static CutoutActivity openWithPicture(Intent intent) throws Exception {
        ActivityController<CutoutActivity> controller = Robolectric.buildActivity(CutoutActivity.class, intent).setup();
        PicView picView = controller.get().findViewById(R.id.picview);
        // Glide decodes on its own threads and hands the bitmap to the main looper.
        for (int i = 0; i < 200 && picView.isShowAddIcon(); i++) {
            // At most 200 rounds of 20 ms real sleep, about four seconds, each followed by an idle
            // so a bitmap posted to the main looper is delivered.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse("picture loaded", picView.isShowAddIcon());
        return controller.get();
    }

    @Test
    public void pictureFromTheStickerPickerFlippedAndCutIsListedFirstAsATransparentSticker() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // The picture is stored on external storage and read back through the media store, which
        // needs storage mounted, the provider registered and read access granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File picture = new File(Environment.getExternalStorageDirectory(), "red_blue.png");
        // Moves the cache file to the external storage root; the query further down finds its row
        // by this path.
        redBluePicture().renameTo(picture);
        // The editor is opened on the first bundled template GIF with operation code 3.
        GifEditActivity editor = Robolectric.buildActivity(GifEditActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GifEditActivity.class)
                        .putExtra("intent_gif_operation", 3)
                        .putExtra("intent_img_path", "templates/template_1.gif")).setup().get();
        // the GIF loads on a background thread; until a frame is in, the editor's buttons do nothing
        for (int i = 0; i < 200 && editor.frames.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        editor.findViewById(R.id.add_sticker).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The picker is a dialog window, so its button is found through stickerPicker rather than
        // through the activity's views.
        stickerPicker(editor).findViewById(R.id.fab_cutout).performClick();

        // the gallery answers with the picture's media store row
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // a row the media store doesn't have opens no cutout
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 404)));
        // A null here means the unknown row started no cutout screen.
        assertEquals(null, shadowOf(editor).getNextStartedActivityForResult());
        // The picture's own id is looked up by its _data path, so the second result points at a
        // row that exists; moveToFirst is assumed to find it.
        Cursor row = editor.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id"}, "_data = ?", new String[]{picture.getPath()}, null);
        row.moveToFirst();
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getLong(0))));
        row.close();

        // The cutout request the editor started for result is used as the activity's intent, so
        // the picture arrives the way the editor sends it.
        Intent cutout = shadowOf(editor).getNextStartedActivityForResult().intent;
        CutoutActivity activity = openWithPicture(cutout);
        activity.findViewById(R.id.btn_flip_horizontal).performClick();
        activity.findViewById(R.id.iv_finish).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the preview's finish button: the cutout screen is hidden, so only the preview's is shown
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CutoutPreviewFragment) {
                // Only the preview fragment's finish button is clicked, not the cutout screen's
                // button with the same id.
                fragment.getView().findViewById(R.id.iv_finish).performClick();
            }
        }

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Exactly one sticker file on disk: the cutout just saved.
        File[] stickers = FileUtils.getStickerDir(activity).listFiles();
        assertEquals(1, stickers.length);
        Bitmap sticker = BitmapFactory.decodeFile(stickers[0].getAbsolutePath());
        // Probes are placed relative to the saved size, so they do not depend on the output
        // dimensions.
        int w = sticker.getWidth(), h = sticker.getHeight();
        // the first template's cut shape is a circle: corners are cut away
        assertEquals(0, Color.alpha(sticker.getPixel(1, 1)));
        // Two pixels in from the bottom-right corner, the counterpart of the probe at 1,1.
        assertEquals(0, Color.alpha(sticker.getPixel(w - 2, h - 2)));
        // inside, flipped left to right: blue on the left, red on the right
        assertEquals(Color.BLUE, sticker.getPixel(w / 4, h / 2));
        // Before the flip the left quarter was red and the right blue, so the swap shows the flip
        // reached the saved sticker.
        assertEquals(Color.RED, sticker.getPixel(w * 3 / 4, h / 2));

        // The cutout's result intent is delivered to the editor for the request that started it,
        // as the system would.
        shadowOf(editor).receiveResult(cutout, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = stickerPicker(editor).findViewById(R.id.recyclerview);
        // files on disk come first and can be deleted; the bundled stickers after them cannot
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delete).getVisibility());
        // Position 1 is a bundled sticker, so its delete view is gone.
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.delete).getVisibility());
    }

    static View stickerPicker(GifEditActivity editor) {
        // Looks the dialog fragment up by tag in the framework fragment manager and returns its
        // window's decor view; it throws a NullPointerException if the picker is not showing.
        return ((DialogFragment) editor.getFragmentManager().findFragmentByTag("StickerListDialogFragment")).getDialog()
                .getWindow().getDecorView();
    }

    @Test
    public void templateChosenInTheGridCutsItsOwnShape() throws Exception {
        // No storage or media store setup is needed here; the picture comes straight from the
        // cache file.
        CutoutActivity activity = openWithPicture(redBluePicture());
        RecyclerView grid = activity.findViewById(R.id.recyclerview);
        // the third template is a diamond: a point near the corner, inside the circle, is cut away
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        activity.findViewById(R.id.iv_finish).performClick();

        Bitmap cut = activity.getBitmap();
        // A point one fifth in from the top-left corner falls outside the diamond, so it must be
        // transparent.
        assertEquals(0, Color.alpha(cut.getPixel(cut.getWidth() / 5, cut.getHeight() / 5)));
        // The left quarter at mid height is inside the shape and, with no flip, still red.
        assertEquals(Color.RED, cut.getPixel(cut.getWidth() / 4, cut.getHeight() / 2));
    }

    @Test
    public void tappingTheEmptyPictureAsksForReadAccessThenOpensTheGallery() {
        CutoutActivity activity = Robolectric.buildActivity(CutoutActivity.class).setup().get();
        activity.findViewById(R.id.picview).performClick();
        // Clicks the first entry of the list dialog that the tap opens.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records a runtime permission request as a started activity with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request is answered by hand as granted, which is what lets the gallery pick start.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // a row the media store doesn't have leaves the picture empty
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The provider is registered only now, after the pick has started, because only the result
        // lookup needs it.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/404")));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((PicView) activity.findViewById(R.id.picview)).isShowAddIcon());
    }
}
