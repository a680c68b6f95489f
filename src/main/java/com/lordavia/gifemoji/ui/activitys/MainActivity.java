/*
 * Home screen that sends taps to the app's tools and places ads around them. Taps on the GIF
 * maker, GIF editor and drawing entries first store an operation code in gifOperation and then
 * check write-storage permission. When permission is missing, the system request is raised, and
 * onRequestPermissionsResult later reads that stored code to resume the same action. Both photo
 * pickers return through onActivityResult under request code 103, which passes the chosen paths to
 * GifEditActivity. The banner ad, once created, is paused, resumed and destroyed along with the
 * activity.
 */
package com.lordavia.gifemoji.ui.activitys;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lordavia.ad.AdFactory;
import com.lordavia.ad.AdManager;
import com.lordavia.ad.StrategyAd;
import com.lordavia.ad.splash.SplashAdHandler;
import com.lordavia.ad.strategy.AdStrategy;
import com.lordavia.core.config.AppConfig;
import com.lordavia.core.rate.RateManager;
import com.lordavia.gifemoji.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import me.iwf.photopicker.PhotoPicker;
import me.iwf.photopicker.utils.PermissionsConstant;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Stays null when the "main_banner" strategy is missing or not shown, which is why onPause,
     * onResume and onDestroy check it before use.
     */
    private StrategyAd bannerAd;
    /**
     * Static, so it is shared by every instance; when set, the next onCreate clears it and
     * finishes at once, before any layout or ad is built.
     */
    public static boolean finishOnLaunch=false;

    /**
     * Set in onClick before the permission check: 0 for the maker, 1 for the editor, 4 for
     * drawing. A later permission grant reads it to decide what to open, and picker results
     * forward it to the editor.
     */
    private int gifOperation;

    private void loadFloatAd()
    {
        ViewGroup layout = findViewById(R.id.ad_float);
        // The container is made visible only when a strategy exists and allows showing; otherwise
        // its visibility stays as the layout defines it. The created ad is kept only in a local,
        // so it gets none of the lifecycle calls the banner gets.
        AdStrategy adStrategy = AdManager.getInstance().getStrategy("float_button");
        if(adStrategy != null && adStrategy.isShow()){
            layout.setVisibility(View.VISIBLE);
            StrategyAd floatAd = AdFactory.create(adStrategy);
            floatAd.show(layout);
        }
    }

    /**
     * Unlike the float ad, the banner container is hidden explicitly when there is nothing to
     * show, and the ad is given AppConfig's ad class before show.
     */
    private void loadBannerAd() {
        ViewGroup layout = findViewById(R.id.layout_bannerView);
        AdStrategy adStrategy = AdManager.getInstance().getStrategy("main_banner");
        if(adStrategy!=null && adStrategy.isShow()){
            layout.setVisibility(View.VISIBLE);
            bannerAd = AdFactory.create(adStrategy);
            bannerAd.setAdClass(AppConfig.getInstance().getAdClass());
            bannerAd.show(layout);
        }else{
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it fires the system
     * request with REQUEST_EXTERNAL_WRITE and returns false straight away, so callers stop there
     * and onRequestPermissionsResult continues the action.
     */
    public boolean requestStoragePermission(Activity activity) {
        boolean hasPermission = true;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

        } else {
            hasPermission = false;
        }
        if (!hasPermission) {
            ActivityCompat.requestPermissions(activity, PermissionsConstant.PERMISSIONS_EXTERNAL_WRITE, PermissionsConstant.REQUEST_EXTERNAL_WRITE);
        }
        return hasPermission;
    }


    @Override
    public void initCore() {
        // The weak reference lets the rating helper hold the activity without keeping it reachable
        // after it is destroyed.
        RateManager.showCommentIfNeeded(new WeakReference<Activity>(this));

    }

    @Override
    protected void onRelaunch() {
        super.onRelaunch();
        // A relaunch opens SplashActivity with the resume action rather than returning straight to
        // this screen.
        openSplash();

    }

    public void openSplash() {
        Intent i = new Intent(this, SplashActivity.class);
        i.setAction("MVT_ACTION_RESUME_SPLASH_SHOW");
        startActivity(i);
    }
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data) {
        List<String> photos = null;
        // 103 is the request code both pickers are started with. On RESULT_OK the picker's list
        // arrives under KEY_SELECTED_PHOTOS, and its first path is also sent on its own as the
        // image path.
        if (103 == requestCode && resultCode == RESULT_OK) {
            if (data == null) {
                return;
            }
            photos = data.getStringArrayListExtra(PhotoPicker.KEY_SELECTED_PHOTOS);

            if (photos == null) {
                return;
            }

            Intent intent = new Intent(this, GifEditActivity.class);
            // Here gifOperation is 0 or 1, matching whichever picker was opened.
            intent.putExtra("intent_gif_operation", this.gifOperation);
            intent.putStringArrayListExtra("photo_paths_list", (ArrayList<String>) photos);
            intent.putExtra("intent_img_path", photos.get(0));


            startActivity(intent);

        }else if (103 == requestCode && resultCode==123456789){
            if (data == null) {
                return;
            }
            photos = new ArrayList<String>();
            photos.add(data.getStringExtra("path"));
            if (photos == null) {
                return;
            }
            Log.v("dbg",photos.get(0));

            Intent intent = new Intent(this, GifEditActivity.class);
            intent.putExtra("intent_gif_operation", 3);
            intent.putStringArrayListExtra("photo_paths_list", (ArrayList<String>) photos);
            intent.putExtra("intent_img_path", photos.get(0));
            startActivity(intent);

        }


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_ad:
                showAd();
                break;
            case R.id.btn_setting:
                startActivity(new Intent(this, SettingActivity.class));
                break;
            case R.id.menu_gif_maker:
                gifOperation = 0;
                // gifOperation is assigned before this check so that, if the request is raised,
                // the grant callback reopens this same picker.
                if(!requestStoragePermission(this)){
                    break;
                }
                // The maker picker is configured with setPhotoCount(100) and setGridColumnCount(2).
                // The edit picker below uses 1 and 1. onRequestPermissionsResult rebuilds the same two chains, so
                // change both places together.
                PhotoPicker.builder().setGifOperation(0).setPhotoCount(100).setShowCamera(true).setGridColumnCount(2)
                        .setShowGif(true).start(this, 103);
                break;
            case R.id.menu_gif_edit:
                gifOperation = 1;
                if(!requestStoragePermission(this)){
                    break;
                }
                PhotoPicker.builder().setGifOperation(1).setPhotoCount(1).setShowCamera(false).setGridColumnCount(1)
                        .setShowGif(true).start(this, 103);
                break;
            case R.id.menu_my_gif:
                startActivity(new Intent(this, PicListActivity.class));
                break;
            case R.id.menu_mp4_edit:
                startActivity(new Intent(this, VideoActivity.class));
                break;
            case R.id.menu_draw_gif:
                // Drawing also waits for write permission. On a grant, the permission callback
                // reaches its final branch and opens DrawGifActivity.
                gifOperation = 4;
                if(!requestStoragePermission(this)){
                    break;
                }
                startActivity(new Intent(this, DrawGifActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The flag is reset before finishing so that only one launch is cut short per time it is
        // set.
        if(finishOnLaunch) {
            finishOnLaunch = false;
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        RateManager.increaseStartUpTimes(this);
        ImageView btn_ad = findViewById(R.id.btn_ad);
        ImageView btn_setting = findViewById(R.id.btn_setting);

        // The ad button is shown only when AppConfig both enables and allows ads.
        if(AppConfig.getInstance().isAdEnabled() && AppConfig.getInstance().isAdAllowed()
                && !"qq_free".contains("intl")){
            btn_ad.setVisibility(View.VISIBLE);
        }else{
            btn_ad.setVisibility(View.GONE);
        }
        loadBannerAd();
        btn_ad.setOnClickListener(this);
        btn_setting.setOnClickListener(this);
        findViewById(R.id.menu_gif_maker).setOnClickListener(this);
        findViewById(R.id.menu_gif_edit).setOnClickListener(this);
        findViewById(R.id.menu_my_gif).setOnClickListener(this);
        findViewById(R.id.menu_mp4_edit).setOnClickListener(this);
        findViewById(R.id.menu_draw_gif).setOnClickListener(this);
        loadFloatAd();
        // When launched with a "splashAdUrl" extra, the handler returned by AdManager shows that
        // URL over this screen. A null handler skips it.
        if(getIntent().getExtras() != null){
            String splashAdUrl=  getIntent().getStringExtra("splashAdUrl");
            if(splashAdUrl != null){
                SplashAdHandler ad = AdManager.getInstance().getAd(null);
                if(ad != null){
                    ad.show(this, splashAdUrl);
                }
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // The banner is released before the superclass tears the activity down.
        if(bannerAd != null)
            bannerAd.destroyAll();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here, and the exit dialog decides whether to leave. Every other key
        // keeps its default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            RateManager.showExitDialog(this);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onPause() {
        super.onPause();
        if(bannerAd != null)
            bannerAd.pauseAd();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Empty results, as when a request is interrupted, end here. Only the first result is read
        // because each request here asks for a single permission.
        if (grantResults.length <= 0) {
            return;
        }
        if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Only REQUEST_EXTERNAL_WRITE falls through to the code below; every other request code
        // returns.
        switch (requestCode) {
            default:
                return;
            case PermissionsConstant.REQUEST_EXTERNAL_WRITE:
        }
        // When the grant has taken effect this returns true without raising another request.
        if (!requestStoragePermission(this)) {
            return;
        }
        PhotoPicker.PhotoPickerBuilder pickerBuilder;
        // The picker is rebuilt from the stored gifOperation. Any other value (4, set by the
        // drawing entry) opens DrawGifActivity instead.
        if (this.gifOperation == 0) {
            pickerBuilder = PhotoPicker.builder().setGifOperation(0).setPhotoCount(100).setShowCamera(true).setGridColumnCount(2);

        } else if (this.gifOperation == 1) {
            pickerBuilder = PhotoPicker.builder().setGifOperation(1).setPhotoCount(1).setShowCamera(false).setGridColumnCount(1);
        } else {

            startActivity(new Intent(this, DrawGifActivity.class));
            return;
        }

        // Started with the same 103 so the selection lands in onActivityResult like a direct tap.
        pickerBuilder.setShowGif(true).start(this, 103);
    }


    @Override
    public void onResume() {
        super.onResume();
        if(bannerAd != null)
            bannerAd.resumeAd();
    }


}
