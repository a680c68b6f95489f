/*
 * Shows a still image or a GIF full-screen, lets the user set a crop rectangle over it, and on
 * confirm cuts every decoded frame with that rectangle and appends the results to the editor as
 * StickerItems. The decoded frames are staged in the activity's shared bitmaps list. loadFrames
 * fills it, playRunnable cycles through it as a preview, cropAll reads it, and recycleFrames frees
 * and empties it. onCreateView loads the frames and starts the preview, then waits for layout
 * before placing the crop view over the bitmap's on-screen bounds. A click stops playback, crops
 * if confirmed, dismisses and recycles.
 */
package com.lordavia.gifemoji.ui.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.lordavia.gifemoji.R;
import com.lordavia.gifemoji.bean.StickerItem;
import com.lordavia.gifemoji.ui.activitys.GifEditActivity;
import com.lordavia.gifemoji.ui.views.CropImageView;
import com.lordavia.gifemoji.ui.views.imagezoom.ImageViewTouch;
import com.lordavia.gifemoji.ui.views.imagezoom.ImageViewTouchBase;
import com.lordavia.gifemoji.ui.views.imagezoom.matrix.MatrixValues;
import com.lordavia.gifemoji.utils.FileUtils;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;

/**
 * 参数说明:初始化时需传入Activity和要裁剪的图片路径及裁剪比例
 * 裁剪比例方式与CropImageView设置相同
 */

public class CropDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Supplied through newInstance rather than fragment arguments, so it is null if the system
     * recreates this fragment with the empty constructor, which then closes in onCreateView.
     */
    private GifEditActivity activity;
    /**
     * Shows the frames fit to screen with scaling turned off, so its image matrix stays fixed and
     * cropAll can use it to map view coordinates back to bitmap pixels.
     */
    private ImageViewTouch imageView;
    /**
     * Overlay where the user picks the crop rectangle, in the image view's coordinates rather than
     * bitmap pixels.
     */
    private CropImageView cropView;
    /**
     * Passed to CropImageView.setCropRectWithRatio unchanged; -1 is the value kept when the caller does not
     * override it.
     */
    private float aspectRatio = -1;//裁剪比例
    /**
     * Displayed bounds of the bitmap, read after layout and used as the starting crop area.
     */
    private RectF cropRect;

    /**
     * 0 decodes path as one still bitmap; any other value decodes it as a GIF.
     */
    private int sourceType;
    private String path;
    //图片展播的一些参数
    private boolean playing;
    private int frameIndex;
    /**
     * Preview interval in milliseconds; a GIF replaces it with its first frame's duration, so
     * every frame previews at that one speed.
     */
    private int frameDelay = 200;
    private Handler handler = new Handler();
    /**
     * Shows the frame at frameIndex, schedules itself again, then advances with wraparound, e.g.
     * with 3 frames the index runs 0, 1, 2, 0. Once playing is false it stops rescheduling, and
     * for a still image playing is never set, so the first post does nothing.
     */
    private final Runnable playRunnable = new Runnable() {
        @Override
        public void run() {
            if (playing) {
                imageView.setImageBitmap(activity.bitmaps.get(frameIndex));
                handler.postDelayed(this, frameDelay);
                frameIndex++;
                frameIndex %= activity.bitmaps.size();
            }
        }
    };


    public CropDialogFragment() {
    }

    public static CropDialogFragment newInstance(
            GifEditActivity activity, String path, float aspectRatio, int sourceType) {
        CropDialogFragment fragment = new CropDialogFragment();
        fragment.activity = activity;
        fragment.path = path;
        fragment.aspectRatio = aspectRatio;
        fragment.sourceType = sourceType;
        return fragment;
    }

    /**
     * Fills activity.bitmaps; for a still image the bitmap is decoded bounded by the activity's
     * half width and height, for a GIF every frame is extracted in order and playback is enabled.
     */
    private void loadFrames() {
        if (sourceType == 0) {
            Bitmap bitmap = FileUtils.decodeBitmap(path, activity.halfWidth, activity.halfHeight);
            imageView.setImageBitmap(bitmap);
            activity.bitmaps.add(bitmap);
        } else {
            try {
                GifDrawable decoder = new GifDrawable(path);
                frameDelay = decoder.getFrameDuration(0);
                for (int i = 0; i < decoder.getNumberOfFrames(); i++) {
                    Bitmap bitmap = decoder.seekToFrameAndGet(i);
                    activity.bitmaps.add(bitmap);
                }
                imageView.setImageBitmap(activity.bitmaps.get(0));
                playing = true;
            } catch (IOException e) {
                Log.e("ContentValues", "读取Gif失败");
                e.printStackTrace();
            }
        }
        imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        imageView.setScaleEnabled(false);
    }


    //对所有的帧进行裁剪，并生成对应的StickerView
    private void cropAll() {
        // Container size is taken once and passed to each new sticker view.
        int containerWidth = activity.stickerContainer.getWidth();
        int containerHeight = activity.stickerContainer.getHeight();
        // total is the frame count after the append, so the second loop covers only the new items,
        // e.g. 5 existing frames and 3 staged bitmaps give total 8 and indices 5 to 7.
        int total = activity.frames.size() + activity.bitmaps.size();
        for (int i = 0; i < activity.bitmaps.size(); i++) {
            Bitmap bitmap = activity.bitmaps.get(i);
            // Fetched again for each frame because mapRect below transforms it in place.
            RectF cropRect = cropView.getCropRect();
            //由于FIT_TO_SCREEN显示Bitmap时对bitmap进行了平移和缩放，因此裁剪时要减去偏移的量
            //获取imageView中的Matrix
            Matrix imageMatrix = imageView.getImageViewMatrix();
            float[] imageValues = new float[9];
            imageMatrix.getValues(imageValues);
            //用该Matrix的Values生成一个MatrixValues实例
            MatrixValues inverseValues = new MatrixValues(imageValues);
            //获取该实例的逆，该逆为需要对原图像进行的变换
            inverseValues = inverseValues.inverse();
            //用MatrixValues的变换值生成一个Matrix，用以对原图像进行变换
            Matrix matrix = new Matrix();
            matrix.setValues(inverseValues.getValues());
            //对裁剪区域进行同样的变换
            matrix.mapRect(cropRect);
            // Casting truncates the mapped float bounds to whole pixels.
            int left = (int) cropRect.left;
            int top = (int) cropRect.top;
            // A rectangle reaching above or left of the bitmap is clamped to start at 0; width and
            // height are kept.
            left = left < 0 ? 0 : left;
            top = top < 0 ? 0 : top;
            Bitmap dest = Bitmap.createBitmap(bitmap, left, top, (int) cropRect.width(),
                    (int) cropRect.height());
            // A crop of the whole image returns the source itself, which recycleFrames frees.
            if (dest == bitmap) {
                dest = bitmap.copy(bitmap.getConfig(), false);
            }
            StickerItem item = new StickerItem(dest);
            activity.frames.add(item);
        }
        //为新产生的StickerItem添加StickerView并刷新界面
        for (int i = total - activity.bitmaps.size(); i < total; i++) {
            activity.addStickerView(containerWidth, containerHeight, i);
        }
        cropView.setVisibility(View.GONE);
    }

    /**
     * Recycles each staged bitmap and clears the list; null and already-recycled entries are
     * skipped, and a second call finds an empty list.
     */
    private void recycleFrames() {
        Bitmap bitmap;
        for (int i = 0; i < activity.bitmaps.size(); i++) {
            bitmap = activity.bitmaps.get(i);
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        // Only a hint to the runtime to reclaim the recycled pixel memory.
        System.gc();
        activity.bitmaps.clear();
    }

    @Override
    public int getTheme() {
        return R.style.FullScreenDialogFragment;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                playing = false;
                dismiss();
                break;
            case R.id.iv_crop:
                playing = false;
                cropAll();
                dismiss();
                // Makes the last appended crop the current frame.
                activity.currentFrame = activity.frames.size() - 1;
                imageView.setImageBitmap(activity.frames.get(activity.currentFrame).getBitmap());
                //更新界面
                activity.refreshFrameList();
                activity.showFrame(activity.currentFrame);
                break;
        }
        // Runs for both buttons; the new StickerItems hold bitmaps separate from the staged ones,
        // so they survive this release.
        recycleFrames();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (activity == null) {
            // Recreated by the system without newInstance: the editor loads its frames anew, so
            // the dialog closes.
            setShowsDialog(false);
            dismiss();
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_crop_dialog, container, false);
        setCancelable(true);
        imageView = view.findViewById(R.id.imageview);
        cropView = view.findViewById(R.id.cropview);
        loadFrames();
        // Starts the preview loop; for a still image it runs once and stops.
        handler.post(playRunnable);
        // Posted so it runs after layout, when getBitmapRect reflects the fit-to-screen matrix.
        imageView.post(new Runnable() {
            @Override
            public void run() {
                //获得image的边界后再显示cropImageView
                cropRect = imageView.getBitmapRect();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cropView.setVisibility(View.VISIBLE);
                        cropView.setCropRectWithRatio(cropRect, aspectRatio);
                    }
                });
            }
        });
        view.findViewById(R.id.cancel).setOnClickListener(this);
        view.findViewById(R.id.iv_crop).setOnClickListener(this);
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Back dismisses too: stop the preview and drop the decoded frames.
        playing = false;
        recycleFrames();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            Window window = dialog.getWindow();
            window.setGravity(Gravity.CENTER);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
}
