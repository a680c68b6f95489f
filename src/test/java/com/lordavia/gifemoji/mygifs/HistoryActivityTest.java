/*
 * Tests the share history screen. shareTwo places two GIFs, reads them back through
 * PicListActivity.queryGifs and records shares with GifRepository.prepareShare, first.gif before
 * second.gif. The tests then open HistoryActivity, click and long-click rows, and check what
 * remains by asking the repository directly with queryAll rather than the adapter. The share order
 * matters because every row position the tests touch assumes the newest share is listed first.
 */
package com.lordavia.gifemoji.mygifs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.lordavia.gifemoji.R;
import com.lordavia.gifemoji.bean.Photo;
import com.lordavia.gifemoji.ui.activitys.HistoryActivity;
import com.lordavia.gifemoji.ui.activitys.PicListActivity;
import com.lordavia.gifemoji.ui.activitys.PicPreviewActivity;
import com.lordavia.gifemoji.utils.GifRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest extends GifsTestBase {

    /** Shares both GIFs, the second last, so it heads the history. */
    private List<Photo> shareTwo() throws Exception {
        placeGif("first.gif");
        placeGif("second.gif");
        List<Photo> gifs = Robolectric.buildActivity(PicListActivity.class).setup().get().queryGifs();
        GifRepository repository = new GifRepository();
        for (Photo photo : gifs) {
            if (photo.getData().endsWith("first.gif")) {
                repository.prepareShare(app, photo);
            }
        }
        // The pause keeps the two shares out of the same millisecond, so the second can be ordered
        // ahead of the first.
        Thread.sleep(2);
        for (Photo photo : gifs) {
            if (photo.getData().endsWith("second.gif")) {
                repository.prepareShare(app, photo);
            }
        }
        return gifs;
    }

    /**
     * Reads the stored records through a new repository, so assertions see what was persisted
     * rather than what the adapter holds.
     */
    private static List<Photo> history(HistoryActivity activity) {
        List<Photo> records = new ArrayList<>();
        new GifRepository().queryAll(activity, records);
        return records;
    }

    @Test
    public void listsSharedGifsOpensPreviewAndDeletesRecords() throws Exception {
        shareTwo();
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getItemCount());

        // Row 0 is second.gif because it was shared last; a plain click outside selection mode
        // opens the preview with that GIF's path.
        cell(list, 0).performClick();
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PicPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertTrue(preview.getStringExtra("intent_img_path").endsWith("second.gif"));

        // Row 1 is first.gif. The long click checks it, and delete plus the confirm button remove
        // only its record.
        cell(list, 1).performLongClick();
        activity.findViewById(R.id.delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_ok).performClick();

        List<Photo> left = history(activity);
        assertEquals(1, left.size());
        assertTrue(left.get(0).getData().endsWith("second.gif"));
        // The file behind the surviving entry still exists: deleting from history removes records,
        // not GIFs.
        assertTrue(new File(activity.queryGifs().get(0).getData()).exists());
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.list)).getAdapter().getItemCount());
    }

    /**
     * Row 0 is checked and then cancel is pressed, which must clear that check. Row 1 is then
     * checked and unchecked, leaving nothing selected. Delete therefore shows the warning_photo
     * toast and both records stay.
     */
    @Test
    public void cancelDropsTheCheckedRecordsSoTheNextDeleteKeepsThem() throws Exception {
        shareTwo();
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.list);
        cell(list, 0).performLongClick();
        activity.findViewById(R.id.cancel).performClick();

        cell(list, 1).performLongClick();
        cell(list, 1).performClick(); // unchecks it again
        activity.findViewById(R.id.delete).performClick();

        assertEquals(activity.getString(R.string.warning_photo), ShadowToast.getTextOfLatestToast());
        assertEquals(2, history(activity).size());
    }
}
