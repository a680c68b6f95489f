/*
 * Drives the app's video-to-GIF flow under Robolectric: VideoActivity picks or records a video,
 * CutFrameActivity sets a time range and frame rate, and GifEditActivity extracts the frames and
 * saves a GIF. Test videos are made with jcodec, and each half second is one solid colour, so a
 * frame's centre colour shows which moment it came from. Before each test, setUp mounts external
 * storage, registers MediaProvider for the "media" authority and empties FileProvider's root
 * cache. Screens are driven by clicks, touch drags and results sent through Robolectric shadows,
 * and waitFor pumps the main looper while background work finishes.
 */
package com.lordavia.gifemoji.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.providers.media.MediaProvider;
import com.lordavia.gifemoji.R;
import com.lordavia.gifemoji.ui.activitys.CutFrameActivity;
import com.lordavia.gifemoji.ui.activitys.GifEditActivity;
import com.lordavia.gifemoji.ui.activitys.VideoActivity;
import com.lordavia.gifemoji.utils.FileUtils;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.scale.AWTUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import pl.droidsonroids.gif.GifDrawable;

@RunWith(RobolectricTestRunner.class)
public class VideoToGifTest {
    /** One colour per half second of a made clip. */
    private static final int[] COLORS = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00};

    /**
     * The Robolectric application for the current test; its content resolver reaches the provider
     * registered in setUp, and its shadow holds the granted permissions.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Mounted storage lets the app use the folders under
        // Environment.getExternalStorageDirectory, which is also the tree the registered media
        // provider scans.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // As on a device, the public folders (Pictures, Movies) lie in external storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // MediaProvider rescans external storage on every query, so a video written just before a
        // query is already listed with its _data path.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // FileProvider keeps its roots in a static cache, which still holds an earlier test's folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The field is private, so reflection needs setAccessible; get(null) works because it is
        // static, and once it is cleared FileProvider rebuilds its roots from this test's storage
        // paths.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** An H.264 MP4 of 64x48 frames, fps frames a second, one colour of COLORS per half second. */
    static File makeVideo(File file, int fps, int seconds) throws Exception {
        // Creates the Movies or cache folder before the encoder opens the file; a false result
        // because the folder already exists is ignored.
        file.getParentFile().mkdirs();
        SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(file, fps);
        // fps * seconds frames in all, e.g. 8 * 2 = 16 frames for the picked clip.
        for (int i = 0; i < fps * seconds; i++) {
            BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_3BYTE_BGR);
            Graphics g = image.getGraphics();
            // i * 2 / fps is the index of the half second that frame i falls in: at 8 fps, frames
            // 0..3 are red, 4..7 green, 8..11 blue and 12..15 yellow. At 1 fps the index runs 0,
            // 2, 4, 6..., and % 4 turns that into 0, 2, 0, 2, so only red and blue alternate.
            g.setColor(new Color(COLORS[i * 2 / fps % COLORS.length]));
            g.fillRect(0, 0, 64, 48);
            encoder.encodeNativeFrame(AWTUtil.fromBufferedImage(image, ColorSpace.RGB));
        }
        // finish completes the MP4 container, so the file can only be read back after this call.
        encoder.finish();
        return file;
    }

    /** A press at fromX and a release at toX, as a finger drags a thumb. */
    static void drag(View view, float fromX, float toX) {
        // All three events share the down time t, and their event times step by 50 ms, so the view
        // receives one ordered gesture.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        // A single MOVE halfway lets a view that follows movement, not only the end points, track
        // the drag.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    /**
     * Runs the cut screen through setup (create, start, resume, visible) with the video path under
     * the same extra VideoActivity sets in the first test.
     */
    private CutFrameActivity openCutScreen(File video) {
        Intent intent = new Intent(app, CutFrameActivity.class).putExtra("intent_img_path", video.getPath());
        return Robolectric.buildActivity(CutFrameActivity.class, intent).setup().get();
    }

    @Test
    public void pickedVideoCutToOneSecondAtFourFpsGivesAGifOfFourFrames() throws Exception {
        // 8 fps for 2 s in the public Movies folder, where the provider's scan finds it: red 0-0.5
        // s, green 0.5-1, blue 1-1.5, yellow 1.5-2.
        File video = makeVideo(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "clip.mp4"), 8, 2);
        // Both storage permissions are granted before the click, so the picker button starts the
        // pick straight away.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        VideoActivity videoActivity = Robolectric.setupActivity(VideoActivity.class);
        videoActivity.findViewById(R.id.sysvideos).performClick();
        // getNextStartedActivityForResult keeps the request, so the gallery's answer can be routed
        // back with receiveResult.
        Intent pick = shadowOf(videoActivity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, pick.getData());
        assertEquals("video/*", pick.getType());

        // The gallery answers with the video's media store row.
        long id;
        // Looks up the row by its file path; moveToFirst fails the test if the scan did not list
        // the clip.
        try (Cursor c = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media._ID}, MediaStore.Video.Media.DATA + "=?", new String[]{video.getPath()}, null)) {
            assertTrue(c.moveToFirst());
            id = c.getLong(0);
        }
        // a row the media store no longer has opens nothing
        shadowOf(videoActivity).clearNextStartedActivities();
        shadowOf(videoActivity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id + 1)));
        assertNull(shadowOf(videoActivity).getNextStartedActivity());
        Uri picked = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
        shadowOf(videoActivity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // The real row opens the cut screen with the file path taken from _data, not with the
        // content URI.
        Intent cut = shadowOf(videoActivity).getNextStartedActivity();
        assertEquals(CutFrameActivity.class.getName(), cut.getComponent().getClassName());
        assertEquals(video.getPath(), cut.getStringExtra("intent_img_path"));

        CutFrameActivity cutActivity = Robolectric.buildActivity(CutFrameActivity.class, cut).setup().get();
        VideoView videoView = cutActivity.findViewById(R.id.videoView);
        ShadowVideoView player = shadowOf(videoView);
        // The clip is playing as soon as the cut screen is set up.
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        View rangeBar = cutActivity.findViewById(R.id.rangeSeekbar1);
        // The left thumb from 0 s to the middle of the 0..2 s track: 1 s; the video shows it, paused.
        drag(rangeBar, 0, rangeBar.getWidth() / 2f);
        assertEquals(1000, videoView.getCurrentPosition());
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
        // btn_play toggles playback: one click starts it and the next pauses it.
        cutActivity.findViewById(R.id.btn_play).performClick();
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        cutActivity.findViewById(R.id.btn_play).performClick();
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());

        SeekBar fpsBar = cutActivity.findViewById(R.id.fps_seekbar);
        // Progress 3 comes out as the FPS extra 4 checked below.
        fpsBar.setProgress(3);
        // setProgress does not call onStopTrackingTouch, so it is called here by hand to deliver
        // the value as a finished drag.
        shadowOf(fpsBar).getOnSeekBarChangeListener().onStopTrackingTouch(fpsBar);
        // Save hands the cut to the editor: operation 2, start 1 and end 2 in whole seconds from
        // the thumbs, 4 fps, and rotation as the string "0".
        cutActivity.findViewById(R.id.save).performClick();
        Intent edit = shadowOf(cutActivity).getNextStartedActivity();
        assertEquals(2, edit.getIntExtra("intent_gif_operation", 0));
        assertEquals(video.getPath(), edit.getStringExtra("intent_img_path"));
        assertEquals(1, edit.getIntExtra("start", -1));
        assertEquals(2, edit.getIntExtra("end", -1));
        assertEquals(4, edit.getIntExtra("FPS", -1));
        assertEquals("0", edit.getStringExtra("rotation"));

        // The editor takes the frames at 1, 1.25, 1.5 and 1.75 s: blue, blue, yellow, yellow.
        int[] expected = {COLORS[2], COLORS[2], COLORS[3], COLORS[3]};
        // The editor decodes frames in the background and hides loading_layout when it is done,
        // which waitFor polls for.
        GifEditActivity editor = Robolectric.buildActivity(GifEditActivity.class, edit).setup().get();
        View loading = editor.findViewById(R.id.loading_layout);
        waitFor(() -> loading.getVisibility() == View.GONE);
        // The preview shows the first frame; because each frame is one colour, the centre pixel is
        // enough to check it.
        Bitmap preview = ((BitmapDrawable) editor.gifView.getDrawable()).getBitmap();
        assertColor(expected[0], preview.getPixel(preview.getWidth() / 2, preview.getHeight() / 2));
        // One second at 4 fps gives four frames.
        assertEquals(expected.length, editor.frames.size());
        for (int i = 0; i < expected.length; i++) {
            Bitmap frame = editor.frames.get(i).getBitmap();
            assertColor(expected[i], frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2));
        }

        // Saving asks for confirmation in a dialog; after OK the editor writes the GIF and
        // finishes, which isFinishing shows.
        editor.findViewById(R.id.iv_save).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_ok).performClick();
        waitFor(editor::isFinishing);
        // listFiles returns null if the folder is missing, so gifs.length would then fail;
        // otherwise exactly one GIF must be there.
        File[] gifs = FileUtils.getSaveDir().listFiles((dir, name) -> name.endsWith(".gif"));
        assertEquals(1, gifs.length);
        // GifDrawable decodes the saved file, and seekToFrameAndGet reads each frame back by index
        // to compare colours.
        GifDrawable gif = new GifDrawable(gifs[0].getPath());
        assertEquals(expected.length, gif.getNumberOfFrames());
        for (int i = 0; i < expected.length; i++) {
            Bitmap frame = gif.seekToFrameAndGet(i);
            assertColor(expected[i], frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2));
        }
    }

    /** Runs the main looper until the condition holds; background tasks run meanwhile. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 600 rounds of 50 ms, about 30 s; idle runs work posted to the main thread, and
        // the sleep gives background threads time to run.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Checking once more after the loop makes a timeout fail the test instead of returning
        // quietly.
        assertTrue(condition.getAsBoolean());
    }

    /** H.264 and the GIF palette are lossy: each channel within 48. */
    private static void assertColor(int rgb, int pixel) {
        // Shifts 0, 8 and 16 pick blue, green and red; alpha is not compared, since COLORS carry
        // none. E.g. 0x0000FF against 0xFF0A0AE0 gives differences of 31, 10 and 10, all under 48,
        // so it passes.
        for (int shift = 0; shift <= 16; shift += 8) {
            assertTrue(Integer.toHexString(pixel) + " is not " + Integer.toHexString(rgb),
                    Math.abs((rgb >> shift & 0xFF) - (pixel >> shift & 0xFF)) < 48);
        }
    }

    /**
     * Shows that the record button asks for storage again after a request that got no answer, that
     * a grant sends out the capture intent, and that the capture result still reaches a recreated
     * screen.
     */
    @Test
    public void recordingAfterAPickerRequestOpensTheCameraAndThenTheCutScreen() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Record";
        // Gives ACTION_VIDEO_CAPTURE an activity to resolve to; the package and class names only
        // need to match each other.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), camera);
        // The controller is kept so the screen can be recreated while the capture is out.
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class).setup();
        VideoActivity videoActivity = controller.get();
        // The picker asks for storage; no answer comes. Then the record button asks again.
        videoActivity.findViewById(R.id.sysvideos).performClick();
        Thread.sleep(1100); // the screen ignores a tap within a second (wall clock) of the last one
        videoActivity.findViewById(R.id.shootvideos).performClick();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // At this point the request holds only WRITE_EXTERNAL_STORAGE; CAMERA is not part of it.
        assertArrayEquals(storage, shadowOf(videoActivity).getLastRequestedPermission().requestedPermissions);
        shadowOf(videoActivity).clearNextStartedActivities();

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // A grant for request code 3 makes the activity start the capture intent.
        videoActivity.onRequestPermissionsResult(3, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent capture = shadowOf(videoActivity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        // the screen is made anew (a rotation) while the camera records
        videoActivity = controller.recreate().get();
        // The camera app records into the file behind EXTRA_OUTPUT.
        File recorded = makeVideo(new File(app.getCacheDir(), "recorded.mp4"), 8, 2);
        // The bytes are written to the URI the app placed in EXTRA_OUTPUT; the last two asserts
        // show they end up in the file the cut screen receives.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            out.write(Files.readAllBytes(recorded.toPath()));
        }
        // With a null result intent, the path can only come from what the activity chose before it
        // was recreated, so this checks that the choice survives recreate.
        shadowOf(videoActivity).receiveResult(capture, Activity.RESULT_OK, null);

        Intent cut = shadowOf(videoActivity).getNextStartedActivity();
        assertEquals(CutFrameActivity.class.getName(), cut.getComponent().getClassName());
        // The path points into Pictures under the app's chosen name, and the matching length shows
        // the recorded bytes arrived.
        File video = new File(cut.getStringExtra("intent_img_path"));
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), video.getName()), video);
        assertEquals(recorded.length(), video.length());
    }

    @Test
    public void saveRefusesARangeOverTenSecondsOrUnderOne() throws Exception {
        // 12 frames at 1 fps make a 12 s clip, longer than the 10 s the cut screen allows.
        File video = makeVideo(new File(app.getCacheDir(), "long.mp4"), 1, 12);
        CutFrameActivity cutActivity = openCutScreen(video);
        View rangeBar = cutActivity.findViewById(R.id.rangeSeekbar1);
        View save = cutActivity.findViewById(R.id.save);
        TextView duration = cutActivity.findViewById(R.id.frame_duration);
        // The duration label shows the video_duration text followed by the length as (mm:ss).
        assertEquals(app.getString(R.string.video_duration) + "(00:12)", duration.getText().toString());

        // The selection starts at 0..10 of 12 s; the right thumb to the end gives 12 s.
        drag(rangeBar, rangeBar.getWidth() * 0.8f, rangeBar.getWidth());
        save.performClick();
        assertEquals(app.getString(R.string.more_than_10s), ShadowToast.getTextOfLatestToast());
        // Both thumbs on 12 s: no time at all.
        drag(rangeBar, 0, rangeBar.getWidth());
        save.performClick();
        assertEquals(app.getString(R.string.less_than_1s), ShadowToast.getTextOfLatestToast());
        // Neither refused save starts the editor.
        assertNull(shadowOf(cutActivity).getNextStartedActivity());
    }
}
