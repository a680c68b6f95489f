/*
 * Drives the app shell through Robolectric. It covers the splash consent dialog, the permission
 * request with code 1024, the splash ad and the handoff to MainActivity, and the main menu tiles
 * including the picker result sent to GifEditActivity. It also covers the storage request with
 * code 3, the rating comment dialog and bottom exit dialog, the prompt and splash ad after a
 * return from the background, and the settings screen. Time moves only through idle, which
 * advances the main looper's clock, so delays such as the 5-second splash ad pass instantly. Every
 * test ends by dismissing all shown dialogs.
 */
package com.lordavia.gifemoji.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lordavia.ad.AdManager;
import com.lordavia.ad.DefaultAdsProvider;
import com.lordavia.ad.adtuia.AdWebActivity;
import com.lordavia.core.rate.RateManager;
import com.lordavia.core.view.SkipCounterView;
import com.lordavia.gifemoji.R;
import com.lordavia.gifemoji.application.MyApp;
import com.lordavia.gifemoji.ui.activitys.GifEditActivity;
import com.lordavia.gifemoji.ui.activitys.MainActivity;
import com.lordavia.gifemoji.ui.activitys.PicListActivity;
import com.lordavia.gifemoji.ui.activitys.SettingActivity;
import com.lordavia.gifemoji.ui.activitys.SplashActivity;
import com.lordavia.gifemoji.ui.activitys.VideoActivity;
import com.lordavia.userdatacollection.core.utils.WebViewActivity;
import com.qq.e.ads.nativ.NativeExpressADView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import me.iwf.photopicker.PhotoPickerActivity;

/**
 * RateActivity reads System.currentTimeMillis: instrumented, it follows the looper's clock. The
 * instrumented package also gives these tests their own sandbox, so the comment dialog's static
 * "showing" flag is not left set by other classes' tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lordavia.core.rate2")
public class ShellJobsTest {

    /**
     * idleFor advances the looper clock by the given time and runs every task due by then; idle(0)
     * runs only tasks already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void grant(String... permissions) {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /**
     * Takes one queued intent per call. It gives the class name for explicit intents, the action
     * for implicit ones such as settings or store pages, and null when none is queued.
     */
    private static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }

    /**
     * Idling after the click runs whatever the button handler posted before the caller asserts.
     */
    private static void click(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        idle(0);
    }

    /**
     * The comment dialog keeps a static "showing" flag until it is dismissed.
     */
    @After
    public void dismissDialogs() {
        // All shown dialogs are dismissed, not only the latest, since a test can leave several
        // open.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
        idle(0);
    }

    @Test
    public void splashRunsConsentPermissionsAndItsAdIntoMain() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The first dialog is the consent; the positive button accepts it.
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // 400 ms lets the splash move on from consent to its permission request.
        idle(400);
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(1024, request.requestCode);
        grant(request.requestedPermissions);
        // A new int array is all zeros and PERMISSION_GRANTED is 0, so every requested permission
        // reports granted.
        int[] granted = new int[request.requestedPermissions.length];
        splash.onRequestPermissionsResult(1024, request.requestedPermissions, granted);
        idle(100);
        ViewGroup ad = splash.findViewById(R.id.ad_container);
        assertEquals(1, ad.getChildCount());
        // Discards the intent queued by the permission request, so the null check shows nothing
        // else started before the ad's time is up.
        next(splash); // the permission request
        assertNull(next(splash));
        // After 5000 ms the splash starts MainActivity and finishes.
        idle(5000);
        assertEquals(MainActivity.class.getName(), next(splash));
        assertTrue(splash.isFinishing());

        // the skip counter counts down when run and then reports the time out
        SkipCounterView counter = splash.findViewById(R.id.skipCounter1);
        final boolean[] timedOut = {false};
        counter.setDuration(200);
        counter.setOnTimeOutListener(new SkipCounterView.OnTimeOutListener() {
            @Override
            public void onTimeOut() {
                timedOut[0] = true;
            }
        });
        // run is called directly, and the listener must have fired by the time it returns, with no
        // looper idling.
        counter.run();
        assertTrue(timedOut[0]);
    }

    @Test
    public void consentIsAskedOnceAndDeniedPermissionsOfferTheSettings() {
        // Refusing consent finishes the splash.
        SplashActivity refused = Robolectric.buildActivity(SplashActivity.class).setup().get();
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(refused.isFinishing());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog consent = ShadowDialog.getLatestDialog();
        click(consent, DialogInterface.BUTTON_POSITIVE);
        // A later splash shows no new dialog: the latest dialog is still the consent object, which
        // is how "asked once" is checked.
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(consent, ShadowDialog.getLatestDialog());
        idle(400);
        String[] asked = shadowOf(again).getLastRequestedPermission().requestedPermissions;
        int[] denied = new int[asked.length];
        // Every permission is reported denied, which makes the splash show a dialog offering the
        // settings.
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        again.onRequestPermissionsResult(1024, asked, denied);
        Dialog settings = ShadowDialog.getLatestDialog();
        assertTrue(settings.isShowing());
        click(settings, DialogInterface.BUTTON_POSITIVE);
        // The positive button starts the app details settings as an implicit intent, so next
        // returns its action, and the splash finishes.
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next(again));
        assertTrue(again.isFinishing());
    }

    @Test
    public void mainMenuOpensEachScreenAndThePickedPhotosGoToTheEditor() {
        // Storage is granted up front, unlike the next test where the tile has to ask for it.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The splashAdUrl extra makes MainActivity first start AdWebActivity with that URL under
        // "url".
        Intent fromSplash = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("splashAdUrl", "http://127.0.0.1/landing");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, fromSplash).setup().get();
        Intent landing = shadowOf(main).getNextStartedActivity();
        assertEquals(AdWebActivity.class.getName(), landing.getComponent().getClassName());
        assertEquals("http://127.0.0.1/landing", landing.getStringExtra("url"));
        // 100 ms lets the banner's native express ad reach layout_bannerView.
        idle(100);
        ViewGroup banner = main.findViewById(R.id.layout_bannerView);
        assertTrue(banner.getChildAt(0) instanceof NativeExpressADView);
        main.findViewById(R.id.menu_my_gif).performClick();
        assertEquals(PicListActivity.class.getName(), next(main));
        main.findViewById(R.id.menu_mp4_edit).performClick();
        assertEquals(VideoActivity.class.getName(), next(main));
        main.findViewById(R.id.btn_setting).performClick();
        assertEquals(SettingActivity.class.getName(), next(main));
        main.findViewById(R.id.btn_ad).performClick();
        // The ad button starts no activity.
        assertNull(next(main));

        main.findViewById(R.id.menu_gif_maker).performClick();
        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals(PhotoPickerActivity.class.getName(), picker.getComponent().getClassName());
        ArrayList<String> photos = new ArrayList<>(Arrays.asList("/sdcard/a.png", "/sdcard/b.png"));
        // Simulates the picker returning two paths. MainActivity must forward the whole list with
        // operation 0 and the first path as intent_img_path.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("SELECTED_PHOTOS", photos));
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(GifEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(0, edit.getIntExtra("intent_gif_operation", -1));
        assertEquals(photos, edit.getStringArrayListExtra("photo_paths_list"));
        assertEquals("/sdcard/a.png", edit.getStringExtra("intent_img_path"));
    }

    @Test
    public void thePickerOpenedAfterTheStorageGrantIsTheOneTheTileAsked() {
        // Without a grant, the edit tile asks for storage with code 3. After the grant, the picker
        // must carry that tile's options: MAX_COUNT 1 and TEMPLATES true.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.menu_gif_edit).performClick();
        assertEquals(3, shadowOf(main).getLastRequestedPermission().requestCode);
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 0 is PERMISSION_GRANTED.
        main.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals(1, picker.getIntExtra("MAX_COUNT", 0));
        assertTrue(picker.getBooleanExtra("TEMPLATES", false));
    }

    @Test
    public void commentDialogSendsToTheStoreAndExitDialogFollowsTheRating() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity shows the comment dialog on start; the negative button closes it without
        // rating.
        Dialog comment = ShadowDialog.getLatestDialog();
        assertTrue(comment.isShowing());
        click(comment, DialogInterface.BUTTON_NEGATIVE);

        // Back shows BottomExitDialogFragment, and 100 ms of idling commits it so the tag lookup
        // finds it.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(100);
        View exit = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("BottomExitDialogFragment")).getView();
        // Before any rating, the sure button opens a VIEW intent toward the store and marks the
        // rating done.
        exit.findViewById(R.id.btn_sure).performClick();
        assertTrue(next(main).startsWith("android.intent.action.VIEW"));
        assertTrue(RateManager.isRateDone(main));
        idle(100);

        // Once rated, a second back press shows the exit dialog with sure_exit_app text and a
        // native ad, and the sure button finishes the activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(100);
        exit = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("BottomExitDialogFragment")).getView();
        Button sure = exit.findViewById(R.id.btn_sure);
        assertEquals(main.getString(R.string.sure_exit_app), sure.getText().toString());
        assertTrue(((ViewGroup) exit.findViewById(R.id.ad_container)).getChildAt(0) instanceof NativeExpressADView);
        sure.performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void returnFromTheBackgroundPromptsRatingAndLaterReopensTheSplashAd() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        // Stopping and then restarting returns the app from the background; after 2 s a rating
        // prompt shows.
        controller.pause().stop();
        controller.restart().resume();
        idle(2000);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        click(prompt, DialogInterface.BUTTON_NEGATIVE);

        ((MyApp) RuntimeEnvironment.getApplication()).setRateEnabled(false);
        controller.pause().stop();
        // With rating disabled and 21 s spent in the background, the return shows no prompt but
        // starts the MVT_ACTION_RESUME_SPLASH_SHOW intent.
        idle(21000);
        controller.restart().resume();
        idle(2000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Intent resume = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("MVT_ACTION_RESUME_SPLASH_SHOW", resume.getAction());

        // Consent is stored as accepted and all permissions are granted, so the splash built from
        // the resume intent goes straight to its ad.
        RuntimeEnvironment.getApplication().getSharedPreferences("agreement", 0).edit().putBoolean("accepted", true).apply();
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, resume).setup().get();
        idle(500);
        assertEquals(1, ((ViewGroup) splash.findViewById(R.id.ad_container)).getChildCount());
        idle(5000);
        assertTrue(splash.isFinishing());
        // A splash opened on return finishes without starting MainActivity.
        assertNull(next(splash));
    }

    @Test
    public void settingsRowsOpenPagesMailAndHideStoreRowsOffGooglePlay() {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        idle(100);
        // layout and layout2 hold the store rows, hidden in this build; the ad container carries a
        // native ad.
        assertEquals(View.GONE, setting.findViewById(R.id.layout).getVisibility());
        assertEquals(View.GONE, setting.findViewById(R.id.layout2).getVisibility());
        assertTrue(((ViewGroup) setting.findViewById(R.id.ad_container)).getChildAt(0) instanceof NativeExpressADView);
        setting.findViewById(R.id.tv_privacy_policy).performClick();
        Intent page = shadowOf(setting).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url").contains("privacypolicy"));
        setting.findViewById(R.id.tv_advice).performClick();
        Intent chooser = shadowOf(setting).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:" + setting.getString(R.string.email_address), mail.getDataString());
        // The feedback mail body includes an APP_VERSION_NAME=1.0 line.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("APP_VERSION_NAME=1.0\n"));
        setting.findViewById(R.id.back).performClick();
        assertTrue(setting.isFinishing());

        // Reinitialising AdManager with an empty ads list makes a new SettingActivity hide its ad
        // container.
        AdManager.init((Application) RuntimeEnvironment.getApplication(), "config.json", "{\"ads\":[]}", new DefaultAdsProvider());
        SettingActivity noAds = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(View.GONE, noAds.findViewById(R.id.ad_container).getVisibility());
    }
}
