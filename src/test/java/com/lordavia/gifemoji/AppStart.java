/*
 * The walk is one JUnit method: it prepares storage, the media provider and permissions, launches
 * the launcher intent, then advances the paused main looper in 100 ms slices and launches each
 * activity the app records as started until one named MainActivity is current. launch builds each
 * screen through its full lifecycle and hands its decor view to snap; main runs the same test as a
 * program with an exit status.
 */
package com.lordavia.gifemoji;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.android.providers.media.MediaProvider;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start (README): the host's part of launching the app as Android does. MyApp comes from the
 * manifest, the launcher activity from the launcher intent; the looper runs on, the user accepts
 * the agreement, and each screen the app opens is started in turn until MainActivity shows. A PNG
 * of each screen goes to target/screens. Not a test: surefire skips the name.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Relative to the working directory; start creates it before the first snapshot is written.
     */
    private static final File SCREENS = new File("target/screens");

    public static void main(String[] args) {
        // Failures are printed as stack traces, and the process exits with 0 only if the whole run
        // passed, 1 otherwise.
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // Grants every permission the manifest requests, read with GET_PERMISSIONS, so the app's
        // permission checks pass without a prompt.
        shadowOf(app).grantPermissions(info.requestedPermissions);
        SCREENS.mkdirs();

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = launch(intent);
        // Only the latest dialog is looked at; it is taken to be the agreement and accepted only
        // while it is showing.
        Dialog consent = ShadowDialog.getLatestDialog();
        if (consent != null && consent.isShowing()) {
            snap(consent.getWindow().getDecorView(), "agreement");
            ((AlertDialog) consent).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // At most 300 slices of 100 ms, about 30 seconds of looper time; the loop ends as soon as
        // MainActivity is current.
        for (int step = 0; step < 300 && !activity.getClass().getSimpleName().equals("MainActivity"); step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Step 10 comes after eleven slices, so this snapshot shows the current screen about
            // 1.1 seconds in.
            if (step == 10) {
                snap(activity.getWindow().getDecorView(), activity.getClass().getSimpleName() + "-ad");
            }
            // Each call removes one recorded intent, so at most one new screen is launched per
            // slice.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                activity = launch(next);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Snapped only if it is a dialog other than the agreement already handled.
        if (dialog != null && dialog.isShowing() && dialog != consent) {
            snap(dialog.getWindow().getDecorView(), "MainActivity-dialog");
        }
        if (!activity.getClass().getSimpleName().equals("MainActivity")) {
            throw new AssertionError("MainActivity never showed; last screen " + activity.getClass().getName());
        }
    }

    private Activity launch(Intent intent) throws Exception {
        // The intent needs an explicit component; a class that is not an Activity fails here with
        // a ClassCastException.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        System.out.println("screen: " + cls.getSimpleName());
        snap(activity.getWindow().getDecorView(), cls.getSimpleName());
        return activity;
    }

    private static void snap(View view, String name) throws Exception {
        // Bitmap.createBitmap rejects a zero size, so a view that was never laid out is skipped
        // rather than saved.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(SCREENS, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  png: " + file.getPath());
    }
}
