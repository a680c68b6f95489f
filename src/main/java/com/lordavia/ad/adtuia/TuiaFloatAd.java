/*
 * Floating-button ad from the tuia network: it shows a possibly animated image inside the given
 * container. show builds the image URL through TuiaHelper, inflates the float layout and loads the
 * image with Glide. After that it starts any animation, reveals the ad tips view and reports the
 * image as loaded. A tap logs and opens the activity page through TuiaHelper and then reports the
 * click. Activity and container are held through weak references so the ad does not keep them
 * alive.
 */
package com.lordavia.ad.adtuia;

import android.app.Activity;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lordavia.ad.base.FloatAd;

import java.lang.ref.WeakReference;

import pl.droidsonroids.gif.GifImageView;

/**
 * 推啊的浮标广告
 */
public class TuiaFloatAd extends FloatAd {

    private GifImageView imageView;
    private String materialUrl;

    private WeakReference<Activity> activityRef;
    private WeakReference<ViewGroup> containerRef;

    public TuiaFloatAd(String unitId) {
        super(unitId);
        setAdName("tuia");
    }

    /**
     * Builds the landing URL from the unit id and appId and opens it; nothing happens once the
     * activity is gone or the URL is empty.
     */
    private void reportClick() {
        if (activityRef == null || activityRef.get() == null) {
            return;
        }
        String activityUrl = TuiaHelper.buildActivityUrl(activityRef.get(), getUnitId(), appId);
        if (!TextUtils.isEmpty(activityUrl)) {

            getTracker().log("FloatAd", activityUrl);

            TuiaHelper.openWebPage(activityRef.get(), activityUrl);
        }
    }


    /**
     * Relies on the inflated float layout placing a view with id ad_tips inside the container.
     */
    private void showAdTips() {
        if (containerRef == null || containerRef.get() == null) {
            return;
        }
        View tipsView = containerRef.get().findViewById(R.id.ad_tips);
        tipsView.setVisibility(View.VISIBLE);
    }

    @Override
    public void pause() {
        super.pause();
        // On pause the image is loaded again from materialUrl through Glide, but only after show
        // has stored an activity and a URL.
        if (activityRef != null && activityRef.get() != null && materialUrl != null) {
            Glide.with(activityRef.get()).load(materialUrl).into(imageView);
        }
    }

    @Override
    public void show(ViewGroup container) {
        // Without a host Activity the ad quietly does nothing and reports no error.
        Activity activity = getActivity(container.getContext());
        if (activity == null) {
            return;
        }
        activityRef = new WeakReference<>(activity);
        containerRef = new WeakReference<>(container);

        materialUrl = TuiaHelper.buildFloatImageUrl(activity, getUnitId(), getVersion(), appId);
        // An empty image URL is treated as a load error so the owner can move on to another ad.
        if (TextUtils.isEmpty(materialUrl)) {
            getTracker().log("FloatAd", "material url is empty");
            onError("material url is empty");
            return;
        }

        // Clears the container so that only this ad's view sits inside it.
        container.removeAllViews();
        View content = LayoutInflater.from(activity).inflate(R.layout.layout_tuia_float, null);
        imageView = content.findViewById(R.id.ad_image);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportClick();
                onClicked();
            }
        });
        container.addView(content);

        getTracker().log("FloatAd", materialUrl);
        Glide.with(activity).load(materialUrl).into(new SimpleTarget<Drawable>() {
            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                // Animated drawables such as GIFs are started explicitly before being set on the
                // view.
                if (resource instanceof Animatable) {
                    ((Animatable) resource).start();
                }
                imageView.setImageDrawable(resource);
                showAdTips();
                TuiaFloatAd.this.onImageLoaded();
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                TuiaFloatAd.this.onError("Glide load image error");
            }
        });
    }
}
