/*
 * Gives the GIF screen tests, before each one, mounted external storage backed by the real
 * MediaProvider, an empty FileProvider root cache and granted storage permissions. Subclasses then
 * build on that state. placeGif copies the bundled animation into the app's save folder. idleUntil
 * pumps the main looper while background work finishes. cell lays out a RecyclerView so one row's
 * image view can be clicked.
 */
package com.lordavia.gifemoji.mygifs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.providers.media.MediaProvider;
import com.lordavia.gifemoji.R;
import com.lordavia.gifemoji.utils.FileUtils;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;

/** Mounted external storage with the media store stand-in, and a 3-frame 20x10 GIF to place on it. */
public abstract class GifsTestBase {

    protected Application app;

    @Before
    public void setUpStorage() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers MediaProvider under the "media" authority, so MediaStore queries made by the
        // activities resolve to a working provider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // FileProvider keeps the roots of the first test's storage folder; each test has its own
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Copies the classpath resource into FileUtils.getSaveDir() under the given name. Files.copy
     * without options throws FileAlreadyExistsException if that name already exists, so a test
     * places each name only once.
     */
    protected File placeGif(String name) throws Exception {
        File file = new File(FileUtils.getSaveDir(), name);
        try (InputStream in = getClass().getResourceAsStream("/gifs/anim.gif")) {
            Files.copy(in, file.toPath());
        }
        return file;
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    protected static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Checks up to 200 times, sleeping 10 ms and then idling the looper each time. It gives up
        // after about two seconds without failing, so callers assert the condition again
        // afterwards.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static View cell(RecyclerView list, int position) {
        // Measuring and laying out at 720x1280 makes the RecyclerView create view holders.
        // findViewHolderForAdapterPosition returns null for a position that was not laid out,
        // which would end in a NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.img);
    }
}
