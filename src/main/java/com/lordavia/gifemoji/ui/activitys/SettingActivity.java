/*
 * Settings screen that sends taps on its rows to back navigation, the policy and agreement web
 * pages, rating, a feedback e-mail, the developer page and the pro-version store listing. On
 * create it shows or hides two groups of rows according to the store-channel and free flags from
 * CoreConfig, then loads a banner ad and a float ad. Both are kept so that onDestroy can
 * release them.
 */
package com.lordavia.gifemoji.ui.activitys;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lordavia.ad.AdFactory;
import com.lordavia.ad.AdManager;
import com.lordavia.ad.StrategyAd;
import com.lordavia.ad.strategy.AdStrategy;
import com.lordavia.core.market.CoreConfig;
import com.lordavia.core.rate.RateManager;
import com.lordavia.gifemoji.R;
import com.lordavia.userdatacollection.core.utils.WebViewActivity;

public class SettingActivity extends BaseActivity {

    /**
     * Set only when the banner strategy exists and is enabled, and onDestroy checks it for null.
     */
    private StrategyAd bannerAd;
    private StrategyAd floatAd;

    private void loadAds() {
        loadBannerAd();
        loadFloatAd();
    }

    /**
     * Hides the container when the strategy is missing or disabled, so the layout reserves no
     * space for it, and keeps the created ad for release in onDestroy.
     */
    private void loadBannerAd() {
        ViewGroup mAdParentView = findViewById(R.id.ad_container);
        AdStrategy adStrategy = AdManager.getInstance().getStrategy("exit_menu");
        if (adStrategy != null && adStrategy.isShow()) {
            mAdParentView.setVisibility(View.VISIBLE);
            StrategyAd strategyAd = AdFactory.create(adStrategy);
            strategyAd.show(mAdParentView);
            bannerAd = strategyAd;
        } else {
            mAdParentView.setVisibility(View.GONE);
        }
    }

    /**
     * A missing strategy and a disabled one both leave the float container at its layout
     * visibility, and only an enabled one makes it visible and fills it.
     */
    private void loadFloatAd() {
        ViewGroup mAdParentView = findViewById(R.id.ad_float);
        AdStrategy adStrategy = AdManager.getInstance().getStrategy("float_button");
        if (adStrategy != null) {
            if (!adStrategy.isShow()) {
                return;
            }
            mAdParentView.setVisibility(View.VISIBLE);
            floatAd = AdFactory.create(adStrategy);
            floatAd.show(mAdParentView);
        }
    }

    /**
     * ACTION_SENDTO with a mailto: URI limits the chooser to apps that handle mail. The body
     * starts with the device report from buildDeviceInfo and is followed by the prompt text.
     */
    private void sendFeedbackEmail() {
        String email = getString(R.string.email_address);

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:" + email));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.advice_problem));
        emailIntent.putExtra(Intent.EXTRA_TEXT, buildDeviceInfo() + getString(R.string.please_describe_adviceandproblem));
        startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
    }

    /**
     * Builds newline-ended KEY=value lines, giving ANDROID_VERSION, APP_VERSION_NAME, APP_NAME,
     * BRAND and PHONE_MODEL in that order. If the package lookup throws NameNotFoundException, the
     * version value and the APP_NAME line are left out and the report goes on to BRAND.
     */
    private String buildDeviceInfo() {
        StringBuilder builder = new StringBuilder();
        builder.append("ANDROID_VERSION=");
        builder.append(Build.VERSION.RELEASE);
        builder.append("\n");
        builder.append("APP_VERSION_NAME=");
        PackageManager pm = getPackageManager();
        try {
            // The lookup is for this app's own package name.
            PackageInfo pi = pm.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            builder.append(pi.versionName);
            builder.append("\nAPP_NAME=");
            builder.append(getString(pi.applicationInfo.labelRes));
        } catch (PackageManager.NameNotFoundException e) {
        }
        builder.append("\n");
        builder.append("BRAND=");
        builder.append(Build.BRAND);
        builder.append("\n");
        builder.append("PHONE_MODEL=");
        builder.append(Build.MODEL);
        builder.append("\n");
        return builder.toString();
    }

    /**
     * Single click handler bound to the rows, chosen by view id, and ids not listed here are
     * ignored.
     */
    public void click(View view) {
      switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;

            case R.id.tv_privacy_policy:
                // Both web pages open in the in-app WebViewActivity with an empty second argument.
                WebViewActivity.start(this, "https://www.app-vendor.example/privacypolicy/", "");
                break;

            case R.id.tv_user_agreement:
                WebViewActivity.start(this, "https://www.app-vendor.example/useragreement/", "");
                break;

            case R.id.tv_rate: {
                RateManager.goToRate(this);
                break;
            }
            case R.id.tv_advice: {
                sendFeedbackEmail();
                break;
            }
            case R.id.tv_more_apps:
                CoreConfig.getInstance().openDeveloperPage(this, "Example Apps");
                break;

            case R.id.tv_down_pro: {
                // Opens the store listing for the pro package id.
                CoreConfig.getInstance().openStore(this, "com.lordavia.emojigifmaker.pro");
                break;
            }
        }
    }

    /**
     * A relaunch reported by the base activity brings the splash back in its resume mode.
     */
    @Override
    protected void onRelaunch() {
        super.onRelaunch();
        restartSplash();
    }

    /**
     * SplashActivity reads this action and then only shows its ad and finishes, without opening
     * MainActivity.
     */
    public void restartSplash() {
        Intent mIntent = new Intent(this, SplashActivity.class);
        mIntent.setAction("MVT_ACTION_RESUME_SPLASH_SHOW");
        startActivity(mIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        LinearLayout layout = findViewById(R.id.layout);
        LinearLayout layout2 = findViewById(R.id.layout2);
        // Three cases: store channel and free shows both groups; any other channel hides both,
        // whatever the free flag; store channel but paid shows only layout2.
        boolean isGooglePlay = CoreConfig.getInstance().isGooglePlay();
        boolean isFree = CoreConfig.getInstance().isFree();
        if (isGooglePlay && isFree) {
            layout.setVisibility(View.VISIBLE);
            layout2.setVisibility(View.VISIBLE);
        } else if (!isGooglePlay) {
            layout.setVisibility(View.GONE);
            layout2.setVisibility(View.GONE);
        } else {
            layout.setVisibility(View.GONE);
            layout2.setVisibility(View.VISIBLE);
        }
        // Ads load after setContentView so that findViewById can find their containers.
        loadAds();
    }

    @Override
    public void onDestroy() {
        // Each ad stays null when its strategy was missing or disabled.
        if (bannerAd != null) {
            bannerAd.destroyAll();
        }
        if (floatAd != null) {
            floatAd.destroyAll();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
