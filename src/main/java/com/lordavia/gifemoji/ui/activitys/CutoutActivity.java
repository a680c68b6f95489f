/*
 * Hosts two fragments in one container: a cutout screen built from the picture path in the
 * "PIC_PATH" extra, and a preview screen. It switches between them by hiding or removing the
 * current one. It also holds a bitmap that is set and read through setBitmap and getBitmap, and it
 * can finish with an OK result.
 */
package com.lordavia.gifemoji.ui.activitys;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.lordavia.gifemoji.R;
import com.lordavia.gifemoji.ui.dialogs.CutoutFragment;
import com.lordavia.gifemoji.ui.dialogs.CutoutPreviewFragment;

public class CutoutActivity extends BaseActivity {
    private CutoutFragment cutoutFragment;
    private CutoutPreviewFragment previewFragment;
    private FragmentManager fragmentManager;
    /**
     * The fragment shown last; switchFragment hides or removes it before showing the next one.
     */
    private Fragment currentFragment;
    private Bitmap bitmap;
    private String picPath;

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void showFragment(Fragment fragment) {
        switchFragment(fragment, false);
    }

    /**
     * remove set to true discards the current fragment. False only hides it, so it keeps its state
     * and can be shown again without being re-added.
     */
    public void switchFragment(Fragment fragment, boolean remove) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // 如果该fragment没有被添加过,先添加进来,再显示
        if (!fragment.isAdded()) {
            if (currentFragment != null) {
                // 如果当前fragment不为空,将其移除或隐藏
                if (remove) ft.remove(currentFragment);
                else ft.hide(currentFragment);
            }
            ft.add(R.id.main_container, fragment);
            ft.commit();
        } else {
            if (remove && currentFragment != null)
                ft.remove(currentFragment).show(fragment).commit();
            else
                ft.hide(currentFragment).show(fragment).commit();
        }
        // Updated after the commit so the next switch acts on this fragment.
        currentFragment = fragment;
    }

    public void showCutoutFragment(boolean remove) {
        switchFragment(cutoutFragment, remove);
    }

    public void showPreviewFragment(boolean remove) {
        switchFragment(previewFragment, remove);
    }

    public void click(View view) {
        switch (view.getId()) {
            case R.id.back:
                super.onBackPressed();
                break;
        }
    }
  @Override
  protected void onRelaunch() {
    super.onRelaunch();
    returnToSplash();
  }
  public Bitmap getBitmap() {
        return bitmap;
    }

    public void finishWithResult() {
        // The result is set before going back, so the caller receives RESULT_OK with an empty
        // intent.
        setResult(RESULT_OK, new Intent());
        onBackPressed();
        super.onBackPressed();
    }

    public void returnToSplash() {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.setAction("MVT_ACTION_RESUME_SPLASH_SHOW");
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cutout);
        picPath = getIntent().getStringExtra("PIC_PATH");
        cutoutFragment = CutoutFragment.newInstance(picPath);
        previewFragment = new CutoutPreviewFragment();
        // Must be assigned before showFragment, which starts a transaction on it.
        fragmentManager = getSupportFragmentManager();
        showFragment(cutoutFragment);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
