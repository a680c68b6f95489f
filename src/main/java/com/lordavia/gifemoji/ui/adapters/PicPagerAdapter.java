/*
 * Shows photos as swipeable pages, with one GIF-capable image view per page, loaded through Glide
 * from the photo's file path. Pages are built in instantiateItem and detached in destroyItem.
 * removeImage deletes from the same list the caller passed in, then refreshes the pager.
 */
package com.lordavia.gifemoji.ui.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.github.chrisbanes.photoview.PhotoView;
import com.lordavia.gifemoji.R;
import com.lordavia.gifemoji.bean.Photo;

import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class PicPagerAdapter extends PagerAdapter {

    private List<Photo> images;
    private RequestManager glideRequests;
    private List<PhotoView> photoViews;

    public PicPagerAdapter(Context context, List<Photo> images) {
        photoViews = new ArrayList<>();
        glideRequests = Glide.with(context);
        this.images = images;
        for (int i = 0; i < this.images.size(); i++) {
            PhotoView photoView = new PhotoView(context);
            photoViews.add(photoView);
        }
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages.
        return images != null ? images.size() : 0;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged. After
        // removeImage, the pages past the removed index therefore show the shifted photos rather
        // than stale ones.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so the key and the view match by identity.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);

    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        return createPageView(container, position);
    }


    public View createPageView(ViewGroup container, int position) {
        GifImageView imageView = new GifImageView(container.getContext());
        Photo photo = images.get(position);
        RequestBuilder request = glideRequests
                .load("file://" + photo.getData())
                .thumbnail(0.1f)
                .dontAnimate()
                .dontTransform()
                .override(800,800)
                .placeholder(R.drawable.__picker_ic_photo_black_48dp)
                .error(R.drawable.__picker_ic_broken_image_black_48dp);
        request.into(imageView);
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return imageView;

    }

    // 移除图片
    public boolean removeImage(int position) {
        boolean result = false;

        try {
            if (images != null) {
                // An out-of-range index makes List.remove throw, and the catch below logs it with
                // the position and count. The list is the caller's own, so the caller sees the
                // removal too.
                images.remove(position);
                result = true;
            } else {
                Log.w("PicPagerAdapter", "remove image failed, no collection to handle removing operation.");
            }
        } catch (Exception e) {
            Log.w("PicPagerAdapter", "remove image failed, image position: " + position + ", image count: " + getCount());
            Log.w("PicPagerAdapter", "detail: " + e.getMessage());
        } finally {
            if (result) {
                // Pages are rebuilt only when something was actually removed.
                notifyDataSetChanged();
            }
        }
        return result;
    }
}
