/*
 * Tests the My GIFs list. PicListActivity queries the media store on a pool thread and posts
 * results to the main looper, so each test waits with idleUntil before reading the adapter. The
 * tests cover newest-first ordering by modification time and opening the preview with the whole
 * list and a position. They also cover deleting a selected GIF together with its history record,
 * reloading after a permission grant, and the app settings route after a refused read permission.
 */
package com.lordavia.gifemoji.mygifs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lordavia.gifemoji.R;
import com.lordavia.gifemoji.bean.Photo;
import com.lordavia.gifemoji.ui.activitys.PicListActivity;
import com.lordavia.gifemoji.ui.activitys.PicPreviewActivity;
import com.lordavia.gifemoji.utils.GifRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PicListActivityTest extends GifsTestBase {

    @Test
    public void listsGifsOpensPreviewAndDeletesSelected() throws Exception {
        File older = placeGif("older.gif");
        // Setting older.gif one minute back makes newer.gif row 0, which the preview check below
        // relies on.
        older.setLastModified(System.currentTimeMillis() - 60000);
        File newer = placeGif("newer.gif");
        final PicListActivity activity = Robolectric.buildActivity(PicListActivity.class).setup().get();
        final RecyclerView list = activity.findViewById(R.id.list);
        idleUntil(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(2, list.getAdapter().getItemCount());

        cell(list, 0).performClick();
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PicPreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The preview gets the full list plus flag_position; the entry at that index must be
        // newer.gif's path.
        List<Photo> sent = (List<Photo>) preview.getSerializableExtra("image_list");
        assertEquals(newer.getPath(), sent.get(preview.getIntExtra("flag_position", -1)).getData());

        // the older GIF was shared, so it has a history record
        new GifRepository().prepareShare(activity, sent.get(1));
        // Row 1 is older.gif, the same entry as sent.get(1) that was just shared.
        cell(list, 1).performLongClick();
        activity.findViewById(R.id.delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_ok).performClick();
        idleUntil(() -> list.getAdapter().getItemCount() == 1);

        // Deleting a selected GIF removes the file and its history record, while the unselected
        // GIF is untouched.
        assertFalse(older.exists());
        assertTrue(newer.exists());
        assertEquals(1, activity.queryGifs().size());
        List<Photo> history = new ArrayList<>();
        new GifRepository().queryAll(activity, history);
        assertTrue(history.isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.history).getVisibility());
    }

    @Test
    public void aReloadChangesTheShownListOnlyOnTheMainThread() throws Exception {
        placeGif("first.gif");
        PicListActivity activity = Robolectric.buildActivity(PicListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.list);
        idleUntil(() -> list.getAdapter().getItemCount() == 1);
        placeGif("second.gif");
        // the grant reloads: the query runs on a pool thread and its result waits for the main looper
        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Half a second without idling gives the pool thread time to finish, yet the count must
        // stay at 1 until the main looper runs the posted result.
        Thread.sleep(500);
        assertEquals(1, list.getAdapter().getItemCount());
        idleUntil(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void readPermissionIsAskedForAndRefusalForGoodOpensSettings() {
        // Denied before the activity is built, so setup requests the permission with code 101.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        PicListActivity activity = Robolectric.buildActivity(PicListActivity.class).setup().get();
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);

        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // Started intents are queued in order and the permission requests come first, so the loop
        // skips them. It would fail with a NullPointerException if no settings intent was started.
        while (!Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(settings.getAction())) {
            settings = shadowOf(activity).getNextStartedActivity(); // past the permission requests
        }
        // The details settings URI has the form package:<name>, so its scheme-specific part must
        // be the app's package.
        assertEquals(activity.getPackageName(), settings.getData().getSchemeSpecificPart());
    }
}
