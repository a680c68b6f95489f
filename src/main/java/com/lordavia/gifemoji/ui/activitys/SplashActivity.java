/*
 * Launch screen that runs a fixed chain before it leaves: agreement consent, waiting for the ad
 * configuration, a runtime permission check, a splash ad, and finally goToMain. All delays run on
 * one main-thread Handler. timeoutRunnable is the fallback navigation, adTimeoutRunnable gives up
 * on an ad that never shows, and resumeAfterAdWait completes navigation after a click or some
 * errors. goToMain is guarded by navigated, waitingForAd and destroyed, so competing callbacks
 * can't navigate twice. Started with the resume action, shouldOpenMain is false and the screen
 * just finishes after the ad instead of opening MainActivity.
 */
package com.lordavia.gifemoji.ui.activitys;

import async.lib.functions.ResultCallback;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.lordavia.ad.AdFactory;
import com.lordavia.ad.AdManager;
import com.lordavia.ad.StrategyAd;
import com.lordavia.ad.base.BaseAd;
import com.lordavia.ad.base.BaseNativeAd;
import com.lordavia.ad.base.BaseSplashAdapter;
import com.lordavia.ad.strategy.AdStrategy;
import com.lordavia.core.CoreApplication;
import com.lordavia.core.market.CoreConfig;
import com.lordavia.core.view.SkipCounterView;
import com.lordavia.gifemoji.R;
import com.lordavia.gifemoji.utils.PermissionUtils;
import com.lordavia.userdatacollection.core.AgreementChecker;
import com.lordavia.userdatacollection.core.impl.DefaultAgreementChecker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 启动页
 */
public class SplashActivity extends AppCompatActivity {

    private ShimmerFrameLayout shimmerView;
    /**
     * Every delayed task goes through this handler, so the cancel methods can remove them with
     * removeCallbacks.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Fallback navigation used when there is no ad or it fails, and scheduleGoToMain re-arms it.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            goToMain();
        }
    };
    private boolean destroyed;
    /**
     * Set once goToMain gets past its guards, after which every later call returns at once.
     */
    private boolean navigated = false;
    /**
     * Set in onCreate before any consent or ad work can start, and read through get() at each use.
     */
    private WeakReference<ViewGroup> adContainer;
    private StrategyAd splashAd;
    /**
     * False when started with the resume action. It then selects the splash2 strategy, skips
     * starting MainActivity, and lets some ad callbacks set MainActivity.finishOnLaunch.
     */
    private boolean shouldOpenMain = true;

    private AgreementChecker consentManager = new DefaultAgreementChecker();
    /**
     * Read from resources when the ad loads, and applied to the container when an ad is presented
     * under one particular position.
     */
    private int adBackgroundColor = 0;
    /**
     * Non-null only while registered, and both its own onReceive and onDestroy unregister it.
     */
    private BroadcastReceiver configReceiver;
    private SkipCounterView skipCounter;
    /**
     * True while a click or some ad errors hold navigation back. goToMain refuses to run while it
     * is set, so whatever clears it must call goToMain afterwards.
     */
    private boolean waitingForAd;

    /**
     * If the configuration is already loaded it moves on at once. Otherwise it registers for the
     * load broadcast, and onReceive unregisters the receiver and sets it to null before
     * continuing, so onDestroy won't unregister it a second time.
     */
    private void waitForConfig() {
        if (AdManager.getInstance().isConfigLoaded()) {
            checkPermissions();
        } else {
            if (configReceiver == null) {
                configReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        unregisterReceiver(configReceiver);
                        configReceiver = null;
                        checkPermissions();
                    }
                };
            }
            registerReceiver(configReceiver, new IntentFilter("com.lordavia.ad.action.configuration.load"));
        }
    }

    /**
     * Cancels any pending fallback before posting, so only one is ever pending and the delay
     * counts from now. Calls at t=1000 and t=2500 with 3000 navigate at t=5500.
     */
    private void scheduleGoToMain(long time) {
        cancelGoToMain();
        handler.postDelayed(timeoutRunnable, time);
    }

    /**
     * A single PERMISSION_DENIED fails the whole batch, and an empty array counts as all granted.
     */
    private boolean allGranted(int[] grantResults) {
        for (int r : grantResults) {
            if (r == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Permissions are requested only on API 23 and up, in the free build, outside the overseas
     * region. Every other case goes straight to the ad.
     */
    private void checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                CoreConfig.getInstance().isFree() && !CoreConfig.getInstance().isOverseaRegion()) {
            requestMissingPermissions();
        } else {
            loadSplashAd();
        }
    }

    /**
     * Chooses the splash or splash2 strategy by shouldOpenMain. A missing or disabled strategy
     * falls back to navigation after 3000 ms. An enabled one is created, given a listener, shown,
     * and guarded by the ad timeout, which the listener cancels once the ad is presented,
     * dismissed or fails.
     */
    private void loadSplashAd() {
        adBackgroundColor = ContextCompat.getColor(this, R.color.ad_background);
        AdStrategy adStrategy = AdManager.getInstance().getStrategy(shouldOpenMain ? "splash" : "splash2");
        if (adStrategy == null) {
            scheduleGoToMain(3000);
            return;
        }
        if (adStrategy.isShow()) {
            splashAd = AdFactory.create(adStrategy);
            splashAd.setListener(new StrategyAd.AdListener() {
                @Override
                public void onAdLoaded(final BaseAd adapter) {
                    if (adapter instanceof BaseNativeAd) {
                        ((BaseNativeAd) adapter).setDisplayMode(1);
                    }
                    if (adapter instanceof BaseSplashAdapter) {
                        final BaseSplashAdapter adSplashAdapter = (BaseSplashAdapter) adapter;
                        // A splash listener is attached only when none is set, so a second
                        // onAdLoaded keeps the first one.
                        if (adSplashAdapter.getSplashListener() == null) {
                            adSplashAdapter.setSplashListener(new BaseSplashAdapter.Listener() {
                                @Override
                                public void onAdDismissed() {
                                    cancelAdTimeout();
                                    // For one particular platform, dismissal doesn't navigate
                                    // here; in resume mode it only sets
                                    // MainActivity.finishOnLaunch. All other platforms navigate.
                                    if (adSplashAdapter.getPlatform().equals("vlion")) {
                                        if (!shouldOpenMain) {
                                            MainActivity.finishOnLaunch = true;
                                        }
                                    } else {
                                        goToMain();
                                    }
                                }

                                @Override
                                public void onAdError(String error) {
                                    Log.e("SplashActivity", error);
                                    shimmerView.stopShimmerAnimation();
                                    cancelAdTimeout();

                                    // That same platform holds navigation back: waitingForAd
                                    // blocks goToMain, and resumeAfterAdWait clears the flag and
                                    // navigates after 1000 ms, unless onPause removes the task
                                    // first and onResume takes over.
                                    if (adSplashAdapter.getPlatform().equals("vlion")) {
                                        if (!shouldOpenMain) {
                                            MainActivity.finishOnLaunch = true;
                                        }
                                        waitingForAd = true;
                                        handler.postDelayed(resumeAfterAdWait, 1000);
                                    } else {
                                        goToMain();
                                    }
                                }

                                @Override
                                public void onAdClicked() {
                                    // If the click leads to a pause within 1000 ms, onPause
                                    // removes the task and onResume later clears waitingForAd and
                                    // navigates. Otherwise the task does it after 1000 ms.
                                    waitingForAd = true;
                                    handler.postDelayed(resumeAfterAdWait, 1000);
                                }

                                @Override
                                public void onAdPresented() {
                                    shimmerView.stopShimmerAnimation();
                                    cancelAdTimeout();

                                    // The background is set only under one particular position,
                                    // and only if the weakly held container still exists.
                                    if (AdManager.getInstance().hasPosition("facebook")) {
                                        if (adContainer != null && adContainer.get() != null) {
                                            adContainer.get().setBackgroundColor(adBackgroundColor);
                                        }
                                    }
                                }
                            });
                        }
                    }
                }

                @Override
                public void onAdFailed() {
                    // A strategy-level failure uses the same 3000 ms fallback as having no ad.
                    scheduleGoToMain(3000);
                }
            });
            splashAd.setAdClass(MainActivity.class);
            // With one particular position configured, the ad is shown in the container's parent
            // instead of in the container itself.
            if (AdManager.getInstance().hasPosition("tt")) {
                splashAd.show((ViewGroup) adContainer.get().getParent());
            } else {
                splashAd.show(adContainer.get());
            }
            scheduleAdTimeout();
        } else {
            scheduleGoToMain(3000);
        }
    }

    private void scheduleAdTimeout() {
        // 10000 ms in the overseas region, 3000 ms otherwise.
        handler.postDelayed(adTimeoutRunnable, CoreConfig.getInstance().isOverseaRegion() ? 10000 : 3000);
    }

    /**
     * Navigates only when an ad object exists but has not been displayed. With no current ad, or
     * one already displayed, it does nothing, and the listener or the fallback timer must finish
     * the flow.
     */
    private Runnable adTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (splashAd != null && splashAd.getCurrentAd() != null) {
                BaseAd ad = splashAd.getCurrentAd();
                if (!ad.isDisplayed()) {
                    cancelGoToMain();
                    goToMain();
                }
            }
        }
    };

    private void cancelAdTimeout() {
        handler.removeCallbacks(adTimeoutRunnable);
    }

    private void cancelGoToMain() {
        handler.removeCallbacks(timeoutRunnable);
    }

    private Runnable resumeAfterAdWait = new Runnable() {
        @Override
        public void run() {
            if (waitingForAd) {
                waitingForAd = false;
                goToMain();
            }
        }
    };

    /**
     * Resets MainActivity.finishOnLaunch before going on. In normal mode it starts MainActivity
     * and adds the ad URL as an extra when the current ad is a splash adapter. In resume mode
     * nothing is started and the splash just fades out and finishes, which uncovers the screen
     * that launched it.
     */
    private void goToMain() {
        if (navigated || waitingForAd) return;
        if (destroyed) return;

        navigated = true;
        MainActivity.finishOnLaunch = false;
        if (shouldOpenMain) {
            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
            if (splashAd != null && splashAd.getCurrentAd() != null) {
                BaseAd ad = splashAd.getCurrentAd();
                if (ad instanceof BaseSplashAdapter) {
                    intent.putExtra("splashAdUrl", ((BaseSplashAdapter) ad).getAdUrl());
                }
            }
            startActivity(intent);
        }
        // The fade is applied right after startActivity and before finish, which is where the
        // platform picks it up for this switch.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestMissingPermissions() {
        List<String> permissions = getRequiredPermissions();
        List<String> missingPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }
        if (missingPermissions.size() == 0) {
            loadSplashAd();
            return;
        }
        String[] pers = new String[missingPermissions.size()];
        missingPermissions.toArray(pers);
        requestPermissions(pers, 1024);
    }

    /**
     * 获取当前应用所需要的全部权限
     */
    private List<String> getRequiredPermissions() {
        // The overseas region needs none. Otherwise storage read and write are needed, plus phone
        // state and both location permissions in the free build. An empty list makes every check
        // below pass.
        List<String> permissions = new ArrayList<>();
        if (!CoreConfig.getInstance().isOverseaRegion()) {
            permissions.addAll(Arrays.asList(new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }));
            if (CoreConfig.getInstance().isFree()) {
                permissions.addAll(Arrays.asList(new String[]{
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                }));
            }
        }
        return permissions;
    }

    /**
     * Counts a permission when it is not granted and the system would no longer show a rationale,
     * which is the state after the user chose not to be asked again. Rationale is also false for a
     * permission never requested, so such a permission counts here too.
     */
    private boolean hasPermanentlyDenied() {
        int rejectCount = 0;
        for (String permission : getRequiredPermissions()) {
            // 拒绝 并且 勾选了，不再提醒
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission) && !PermissionUtils.hasPermission(this, permission)) {
                rejectCount++;
            }
        }
        return rejectCount > 0;
    }

    /**
     * True as soon as one required permission is still missing.
     */
    private boolean hasMissingPermissions() {
        for (String permission : getRequiredPermissions()) {
            if (!PermissionUtils.hasPermission(this, permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The dialog can't be cancelled, so the user must pick a button. OK opens this app's system
     * settings page and finishes the splash without navigating. Cancel goes on to the ad without
     * the permissions.
     */
    void showPermissionDialog(boolean permissionDenied) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.request_permissions)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.parse("package:" + getPackageName());
                        intent.setData(uri);
                        startActivity(intent);
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadSplashAd();
                    }
                })
                .show();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        shimmerView = findViewById(R.id.shimmer_view_container);
        skipCounter = findViewById(R.id.skipCounter1);

        adContainer = new WeakReference<>(findViewById(R.id.ad_container));

        Intent intent = getIntent();
        if (intent != null) {
            // The resume action set by restartSplash in other screens turns off opening
            // MainActivity.
            if ("MVT_ACTION_RESUME_SPLASH_SHOW".equals(intent.getAction())) {
                shouldOpenMain = false;
            }
        }
        // Consent comes first. Once it is granted, the configuration wait starts after 300 ms on
        // the handler. On refusal the splash finishes without navigating.
        consentManager.requestConsent(this, true).subscribe(new ResultCallback<Boolean>() {
            @Override
            public void onResult(Boolean granted) {
                if (granted) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            waitForConfig();
                        }
                    }, 300);
                } else {
                    finish();
                }
            }
        });

        //根据是否是国内版、国际版PRO版、国际版FREE版分别
        ImageView logoView = findViewById(R.id.iv_logo);
        // The region and free flags pick the logo: domestic builds use the cn icon and overseas
        // paid builds the pro icon.
        int logoRes;
        if (CoreConfig.getInstance().isOverseaRegion()) {
            if (CoreConfig.getInstance().isFree()) {
                if (!"qq_free".contains("intl")) {
                    return;
                }
                logoRes = R.drawable.app_icon_intl;
            } else {
                logoRes = R.drawable.app_icon_pro;
            }
        } else {
            logoRes = R.drawable.app_icon_cn;
        }
        logoView.setImageResource(logoRes);
    }

    @Override
    protected void onDestroy() {
        // destroyed makes any task still pending return from goToMain, and the receiver is
        // unregistered only if it is still registered.
        destroyed = true;
        if (splashAd != null) {
            splashAd.destroyAll();
        }
        if (configReceiver != null) {
            unregisterReceiver(configReceiver);
        }
        super.onDestroy();
    }

    /* 判断按键是否为back键 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed, so it can't close the splash.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        shimmerView.stopShimmerAnimation();
        // Removing the deferred task while paused leaves waitingForAd set, so onResume does the
        // navigation instead.
        if (waitingForAd) {
            handler.removeCallbacks(resumeAfterAdWait);
        }
        if (splashAd != null) {
            splashAd.pauseAd();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A different request code, or any denial, falls through to the checks below.
        if (requestCode == 1024 && allGranted(grantResults)) {
            loadSplashAd();
            return;
        }
        // Permanently denied or still missing but askable both show the settings dialog. With
        // nothing missing, navigation goes straight to main without loading an ad.
        if (hasPermanentlyDenied()) {
            showPermissionDialog(true);
        } else if (hasMissingPermissions()) {
            showPermissionDialog(false);
        } else {
            goToMain();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        shimmerView.startShimmerAnimation();
        // After a click or a deferred error, waitingForAd is cleared before goToMain, so the guard
        // lets the call through.
        if (waitingForAd) {
            waitingForAd = false;
            goToMain();
        }
        if (splashAd != null) {
            splashAd.resumeAd();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only a CoreApplication is told that the splash started; any other application class is
        // skipped.
        if (getApplication() instanceof CoreApplication) {
            ((CoreApplication) getApplication()).onSplashStarted();
        }
    }
}
