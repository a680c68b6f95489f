/*
 * Sets up a Robolectric device for editor tests and gives them helpers that write coloured
 * pictures, open the GIF editor, tap its controls, save, and read the saved GIF back. setUpDevice
 * mounts external storage, registers the media provider, grants storage permissions and clears the
 * first-run flag. It also routes AsyncTask work into the static background queue. Because of that
 * queue, a test calls idle() after any step that loads or saves, and idle() runs the queued tasks
 * in order. save and the tests check their results by decoding the written GIF with ImageIO and
 * comparing frame counts, delays, sizes and centre pixels.
 */
package com.lordavia.gifemoji.edit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.android.providers.media.MediaProvider;
import com.lordavia.gifemoji.R;
import com.lordavia.gifemoji.ui.activitys.GifEditActivity;
import com.lordavia.gifemoji.utils.FileUtils;
import com.lordavia.gifemoji.utils.GifEncoder;

import android.support.v4.content.FileProvider;

import org.junit.Before;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

/** Storage, media store and permissions as on a device; background tasks run at once. */
public abstract class EditorTestBase {
    /**
     * Opaque ARGB values. Tests paint frames with them and compare decoded pixels against them,
     * and getRGB returns the same ARGB layout.
     */
    static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF, YELLOW = 0xFFFFFF00;

    /** Background work waits here until idle() runs it, as a device's loader finishes after layout. */
    private static final List<Runnable> background = new ArrayList<>();

    @Before
    public void setUpDevice() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers MediaProvider under the "media" authority, so media store queries made by the
        // app reach a provider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // This executor only queues each command and runs nothing itself; queued tasks wait until
        // idle() drains them.
        ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
            @Override
            public void execute(Runnable command) {
                background.add(command);
            }
        });
        // Stores "first" as false, so the editor skips its first-run guides;
        // firstRunGuidesAndBackExit sets it back to true.
        app.getSharedPreferences("date", 0).edit().putBoolean("first", false).commit();
        // FileProvider keeps the roots it read in a static cache; each test has new folders.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /**
     * Creates the public Pictures folder if needed and returns a File in it; the file itself is
     * not created here.
     */
    static File picture(String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        return new File(dir, name);
    }

    /**
     * Writes a w×h PNG filled with one colour. PNG is lossless, so the quality argument of 100 has
     * no effect on the pixels.
     */
    static File writePng(String name, int color, int w, int h) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = picture(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Writes one w×h frame per colour, in the given order, all with the same delay. Repeat count 0
     * makes the GIF loop endlessly.
     */
    static File writeGif(String name, int delay, int w, int h, int... colors) throws Exception {
        GifEncoder encoder = new GifEncoder();
        encoder.setRepeat(0);
        encoder.setDelay(delay);
        File file = picture(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            encoder.start(out);
            for (int color : colors) {
                Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(color);
                encoder.addFrame(bitmap);
            }
            // finish() writes the trailer to the stream, so it must run before try-with-resources
            // closes the file.
            encoder.finish();
        }
        return file;
    }

    static GifEditActivity openEditor(Intent intent) {
        // setup() runs create, start and resume, and visible() attaches the window so views get
        // laid out. idle() then runs the queued loading, so the frames are present when this
        // returns.
        GifEditActivity editor = Robolectric.buildActivity(GifEditActivity.class, intent).setup().visible().get();
        idle();
        return editor;
    }

    /** The editor as the main screen opens it for photos (operation 0) or a GIF (operation 1). */
    static GifEditActivity openEditor(int operation, File... files) {
        // Paths keep the order of the files. intent_img_path is the first file, so an empty files
        // array throws at paths.get(0).
        ArrayList<String> paths = new ArrayList<>();
        for (File file : files) {
            paths.add(file.getPath());
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GifEditActivity.class);
        intent.putExtra("intent_gif_operation", operation);
        intent.putStringArrayListExtra("photo_paths_list", paths);
        intent.putExtra("intent_img_path", paths.get(0));
        return openEditor(intent);
    }

    /** Taps a frame of the grid, as the user selects it. */
    static void tapFrame(GifEditActivity editor, int position) {
        // idle() first makes sure the frames are loaded. RecyclerView only binds holders during
        // layout, so the list is measured and laid out at 320×320.
        // findViewHolderForAdapterPosition returns null for a position without a bound holder, and
        // the chained call then throws.
        idle();
        editor.frameList.measure(0, 0);
        editor.frameList.layout(0, 0, 320, 320);
        editor.frameList.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.frame_image).performClick();
    }

    /**
     * Alternates between running the main looper and running the oldest queued task, because a
     * task can post results to the main thread or queue a further task. For example, a loader
     * whose onPostExecute starts a save gets both run before this returns. It ends once the main
     * looper is idle and the queue is empty.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        while (!background.isEmpty()) {
            background.remove(0).run();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Depth-first search in child order. It returns root itself when root matches, otherwise the
     * first matching descendant, or null when no view matches.
     */
    @SuppressWarnings("unchecked")
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void confirm() {
        // Clicks confirm_ok on the most recently shown dialog, then idles so the work that
        // confirmation starts has finished.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_ok).performClick();
        idle();
    }

    /** Presses save, confirms and returns the one GIF written to the save folder. */
    static File save(GifEditActivity editor) {
        editor.findViewById(R.id.iv_save).performClick();
        confirm();
        // The save folder must hold only this GIF; the assertion fails on any other count.
        // listFiles returns null if the folder is missing.
        File[] files = FileUtils.getSaveDir().listFiles();
        assertEquals(1, files.length);
        return files[0];
    }

    /** The frames of a GIF file, with their delays in ms. */
    static List<BufferedImage> decode(File gif, List<Integer> delays) throws Exception {
        // Takes the first GIF reader that ImageIO has registered.
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            reader.setInput(in);
            List<BufferedImage> frames = new ArrayList<>();
            // getNumImages(true) scans the whole stream to count the frames.
            for (int i = 0; i < reader.getNumImages(true); i++) {
                frames.add(reader.read(i));
                IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
                // GIF stores delays in hundredths of a second, so ×10 gives ms: a stored 15
                // becomes 150. Delays are appended, so an empty list passed in lines up index for
                // index with the frames.
                delays.add(Integer.parseInt(control.getAttribute("delayTime")) * 10);
            }
            return frames;
        }
    }

    /**
     * Integer halves pick the middle pixel: for a 40×30 image that is (20, 15).
     */
    static int center(BufferedImage image) {
        return image.getRGB(image.getWidth() / 2, image.getHeight() / 2);
    }
}
