/*
 * Shows a swipeable, zooming pager of Photo items handed in through the launching Intent, opened
 * at the requested index, and lets the user edit, share, delete or inspect the page being shown.
 * Every action reads the current pager index and uses it to index imageList, which the adapter was
 * built on, so the list and the adapter must stay in step. Deleting removes the media-store rows,
 * the repository record and the adapter entry, and when no pages are left the screen closes and
 * opens the list screen. A banner ad and a float ad are loaded on create, and the banner is
 * released on destroy.
 */
package com.lordavia.gifemoji.ui.activitys;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.lordavia.ad.AdFactory;
import com.lordavia.ad.AdManager;
import com.lordavia.ad.StrategyAd;
import com.lordavia.ad.strategy.AdStrategy;
import com.lordavia.gifemoji.R;
import com.lordavia.gifemoji.bean.GifInfo;
import com.lordavia.gifemoji.bean.Photo;
import com.lordavia.gifemoji.ui.adapters.PicPagerAdapter;
import com.lordavia.gifemoji.ui.dialogs.GifInfoDialog;
import com.lordavia.gifemoji.ui.views.ConfirmDialog;
import com.lordavia.gifemoji.ui.views.transformer.ZoomPageTransformer;
import com.lordavia.gifemoji.utils.GifRepository;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;

public class PicPreviewActivity extends BaseActivity {
    private ViewPager viewPager;
    private int startPosition;
    /**
     * Replaced in onCreate by the list from the Intent, or by a new empty list when that extra is
     * missing, so it is never null once the screen is built.
     */
    private List<Photo> imageList = new ArrayList<>();
    private PicPagerAdapter adapter;
    private int pendingIndex = 0;
    private boolean destroyed = false;
    /**
     * Set only when the banner strategy exists and is enabled, which is why onDestroy checks it
     * for null before releasing it.
     */
    private StrategyAd bannerAd;
    /**
     * These two fields hold the times of the two latest share taps, and click compares them to
     * drop a share tap that comes within one second of the one before.
     */
    private long previousClickTime = 0;
    private long lastClickTime = 0;

    private void deleteImage(Photo photo) {
        String mediaUri = photo.getMediaUri();
        if (!TextUtils.isEmpty(mediaUri)) {
            String imageId = Uri.parse(mediaUri).getLastPathSegment();
            getContentResolver().delete(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + "=?", new String[]{imageId});
            getContentResolver().delete(
                    MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, MediaStore.Images.Thumbnails.IMAGE_ID + "=?", new String[]{imageId});
        }
        new GifRepository().deleteById(this, photo.getPhotoId());
        File file = new File(Uri.parse(photo.getData()).getPath());
        file.delete();
    }

    /**
     * The container is shown and filled only for a strategy that exists and is enabled. A missing
     * strategy and a disabled one both leave the container at its layout visibility.
     */
    private void loadFloatAd() {
        ViewGroup mAdParentView = findViewById(R.id.ad_float);
        AdStrategy adStrategy = AdManager.getInstance().getStrategy("float_button");
        if (adStrategy != null) {
            if (!adStrategy.isShow()) {
                return;
            }
            mAdParentView.setVisibility(View.VISIBLE);
            AdFactory.create(adStrategy).show(mAdParentView);
        }
    }

    /**
     * Unlike the float ad, the banner container is hidden outright when the strategy is missing or
     * disabled. The created ad is kept so that onDestroy can release it.
     */
    private void loadBannerAd() {
        ViewGroup mAdParentView = findViewById(R.id.layout_bannerView);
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
     * Must run after onCreate has set imageList and startPosition, because the adapter takes the
     * list and the pager jumps to startPosition at once.
     */
    private void setupViewPager() {
        viewPager = findViewById(R.id.view_pager);
        adapter = new PicPagerAdapter(this, imageList);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(startPosition);
        viewPager.setPageTransformer(true, new ZoomPageTransformer());
    }

    /**
     * Cancel has an empty listener, so it only closes the dialog, and tapping outside cancels it
     * the same way.
     */
    private void showDeleteDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setTitle(getString(R.string.delete));
        dialog.setMessage(getString(R.string.dialog_text_delete));
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface mDialog, int which) {
                // The photo is read before the adapter removal, so deleteImage works on the page
                // the user was looking at when confirming.
                deleteImage(imageList.get(viewPager.getCurrentItem()));
                adapter.removeImage(viewPager.getCurrentItem());
                // When the last page is gone, the screen backs out, opens the list screen with
                // SINGLE_TOP so an instance already on top is reused rather than stacked, and
                // finishes.
                if (adapter.getCount() == 0) {
                    onBackPressed();
                    Intent intent = new Intent(PicPreviewActivity.this, PicListActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    finish();
                }
            }
        });
        dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface mDialog, int which) {
            }
        });
        dialog.show();
    }

    /**
     * Shared click handler for the toolbar buttons. From API 24 on, a FileProvider content URI is
     * built because plain file URIs can't be passed to other apps there, and older releases get a
     * file URI.
     */
    public void click(View view) {
        // With no pages (the list extra missing) there is no file to share, and back still works.
        Uri uri = null;
        if (!imageList.isEmpty()) {
            File file = new File(imageList.get(viewPager.getCurrentItem()).getData());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(getApplicationContext(), "com.lordavia.emojigifmaker.fileprovider", file);
            } else {
                uri = Uri.fromFile(file);
            }
        }
        switch (view.getId()) {
            case R.id.edit: {
                Intent mIntent = new Intent(this, GifEditActivity.class);
                // Operation code 1 and the current image path go to GifEditActivity as extras, and
                // the preview then finishes, so it is not on the back stack behind the editor.
                mIntent.putExtra("intent_gif_operation", 1);
                mIntent.putExtra("intent_img_path", imageList.get(viewPager.getCurrentItem()).getData());
                startActivity(mIntent);
                finish();
                break;
            }
            case R.id.share: {
                // The time is updated even for a tap that gets dropped. Taps at 5000, 5600 and
                // 6400 ms give gaps of 600 and 800, so only the first share goes through.
                previousClickTime = lastClickTime;
                lastClickTime = System.currentTimeMillis();
                if (lastClickTime - previousClickTime < 1000) {
                    break;  // 1秒内不能重复点击
                }
                // The repository prepares the current photo before the chooser is launched with
                // the stream URI and the GIF MIME type.
                new GifRepository().prepareShare(getApplicationContext(), imageList.get(viewPager.getCurrentItem()));
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/gif");
                share.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(share, getString(R.string.share)));
                break;
            }
            case R.id.delete: {
                showDeleteDialog();
                break;
            }
            case R.id.back: {
                onBackPressed();
                break;
            }
        }
    }


    /**
     * A relaunch reported by the base activity shows the splash screen again in its resume mode.
     */
    @Override
    protected void onRelaunch() {
        super.onRelaunch();
        restartSplash();
    }

    /**
     * Builds the metadata for the current page when it is called. If decoding throws an
     * IOException, the error is only printed and the frame and size fields keep their GifInfo
     * defaults, but the path and the file size are still filled in. File.length() gives 0 for a
     * file that doesn't exist.
     */
    public GifInfo buildGifInfo() {
        String path = imageList.get(viewPager.getCurrentItem()).getData();
        GifDrawable gifFromPath = null;
        try {
            gifFromPath = new GifDrawable(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        GifInfo info = new GifInfo();
        if (path != null) {
            info.setPath(path);
        }
        if (gifFromPath != null) {
            info.setFrameCount(gifFromPath.getNumberOfFrames());
            info.setWidth(gifFromPath.getIntrinsicWidth());
            info.setHeight(gifFromPath.getIntrinsicHeight());
            gifFromPath.recycle();
        }
        if (path != null) {
            info.setFileSize(new File(path).length());
        }
        return info;
    }

    /**
     * SplashActivity checks this action and, on seeing it, sets shouldOpenMain to false, so the
     * splash finishes without starting MainActivity again.
     */
    public void restartSplash() {
        Intent mIntent = new Intent(this, SplashActivity.class);
        mIntent.setAction("MVT_ACTION_RESUME_SPLASH_SHOW");
        startActivity(mIntent);
    }

    /**
     * finish is called after the default handling, so every path that calls this, including the
     * back button and emptying the list, closes the screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic_preview);
        // flag_position defaults to 0, so a missing extra opens the first page.
        startPosition = getIntent().getIntExtra("flag_position", 0);
        imageList = (List<Photo>) getIntent().getSerializableExtra("image_list");
        if (imageList == null) {
            imageList = new ArrayList<>();
        }
        setupViewPager();
        findViewById(R.id.btn_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The info is built at tap time, so the dialog shows whichever page is current
                // when the button is pressed.
                GifInfoDialog.newInstance(buildGifInfo()).show(getSupportFragmentManager(), "GifInfoDialogFragment");
            }
        });

        loadBannerAd();
        loadFloatAd();
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        // Only the banner is released here, and it is null when its strategy was missing or
        // disabled.
        if (bannerAd != null) {
            bannerAd.destroyAll();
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
