/*
 * Runs the GIF editor screen. It loads frames from a photo list, a GIF file, an asset GIF or a
 * video time range, and pairs each frame with its own StickerView inside stickerContainer. The
 * user can play, reorder, hide, copy, delete and crop frames and add stickers and text. One shared
 * stickerView sits over every frame, while each frame's StickerView holds stickers for that frame
 * only; text effects and overlay GIFs are recomputed from the frame index. Playback is a Runnable
 * that reposts itself on handler every frameDelay ms. Saving renders each visible frame through
 * renderFrame into a GifEncoder on a background AsyncTask, forward or reversed, and writes the
 * bytes to the save directory.
 */
package com.lordavia.gifemoji.ui.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.lordavia.ad.AdManager;
import com.lordavia.ad.AdFactory;
import com.lordavia.ad.strategy.AdStrategy;
import com.lordavia.gifemoji.R;
import com.lordavia.gifemoji.bean.EffectItem;
import com.lordavia.gifemoji.bean.StickerItem;
import com.lordavia.gifemoji.ui.adapters.FrameAdapter;
import com.lordavia.gifemoji.ui.util.TaskRunner;
import com.lordavia.gifemoji.ui.util.TipsView;
import com.lordavia.gifemoji.ui.dialogs.AddTextDialog;
import com.lordavia.gifemoji.ui.dialogs.CropDialogFragment;
import com.lordavia.gifemoji.ui.dialogs.DrawFragment;
import com.lordavia.gifemoji.ui.dialogs.StickerPickerDialog;
import com.lordavia.gifemoji.ui.views.ConfirmDialog;
import com.lordavia.gifemoji.ui.views.CropImageView;
import com.lordavia.gifemoji.ui.views.SpeedValueSeekBarView;
import com.lordavia.gifemoji.ui.views.StickerContainer;
import com.lordavia.gifemoji.ui.views.decoration.GridSpacingItemDecoration;
import com.lordavia.gifemoji.ui.views.imagezoom.ImageViewTouch;
import com.lordavia.gifemoji.ui.views.imagezoom.ImageViewTouchBase;
import com.lordavia.gifemoji.ui.views.imagezoom.matrix.MatrixValues;
import com.lordavia.gifemoji.ui.views.sticker.DrawableSticker;
import com.lordavia.gifemoji.ui.views.sticker.Sticker;
import com.lordavia.gifemoji.ui.views.sticker.StickerView;
import com.lordavia.gifemoji.ui.views.sticker.TextSticker;
import com.lordavia.gifemoji.utils.FileUtils;
import com.lordavia.gifemoji.utils.GifEncoder;
import com.lordavia.gifemoji.utils.GuideView;
import com.lordavia.gifemoji.utils.ScreenUtils;
import com.lordavia.gifemoji.utils.ColorUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.iwf.photopicker.PhotoPicker;
import pl.droidsonroids.gif.GifDrawable;
import wseemann.media.FFmpegMediaMetadataRetriever;

public class GifEditActivity extends BaseActivity implements View.OnClickListener, StickerView.OnStickerListener {
    /**
     * Forward save currently running or finished. startSave cancels an unfinished one before
     * replacing it, and onDestroy cancels it so it stops before the next frame.
     */
    SaveTask saveTask;
    ReverseSaveTask reverseSaveTask;
    private ImageView reverseButton;
    private ImageView saveButton;
    private LinearLayout contentLayout;
    private Fragment fragment;
    private FragmentManager fragmentManager;
    /**
     * Source kind read from the intent: 0 is a list of photos, 1 a GIF file on disk, 2 a video
     * range and 3 a GIF in the app assets. It picks the load path in loadFrames and the crop
     * choices in showCropMode, and it decides when the first-run guide appears.
     */
    private int operation;
    private MaterialSpinner cropSpinner;
    private MaterialSpinner ratioSpinner;
    /**
     * Sticker layer shared by every frame. renderFrame draws its bitmap onto each saved frame, and
     * crop mode locks and unlocks it together with the frame layers.
     */
    public StickerView stickerView;
    public ImageViewTouch gifView;
    public CropImageView cropView;
    FrameLayout topBar;
    public StickerContainer stickerLayout;
    /**
     * Parent of the per-frame StickerViews. Each child's tag holds its frame index, and showFrame
     * compares the tags, so the order of the children does not have to follow frame order.
     */
    public StickerContainer stickerContainer;
    private LinearLayout frameControlLayout;
    private LinearLayout frameControlLayoutRight;
    private LinearLayout cropRatioList;
    private LinearLayout loadingLayout;
    public ImageView hideFrameButton;
    public ImageView cropFrameButton;
    private ImageView helpButton;
    public TextView indicator;
    public TextView animationModeText;
    public ImageView playButton;
    public RecyclerView frameList;
    public FrameAdapter frameAdapter;
    public FrameLayout mainContainer;
    /**
     * Frames in play order. Each item holds its bitmap, a hidden flag and its own StickerView. The
     * background load fills the list, frameAdapter reads the same list, and most index fields
     * below point into it.
     */
    public List<StickerItem> frames;
    public List<String> labels;
    public List<String> photoPaths;
    /**
     * 所有字体
     */
    public List<Typeface> typefaces = new ArrayList<>();
    public AddTextDialog addTextDialog;
    public Typeface currentTypeface = Typeface.DEFAULT;
    public List<String> textList;
    /**
     * Maps each frame layer that got a sticker through attachSticker to the frame indexes it was
     * attached with. Crop mode locks every key while the crop box is open.
     */
    public Map<StickerView, List<Integer>> stickerFrameMap = new HashMap<>();
    /**
     * Animated stickers on the shared layer, each paired with the GIF it plays. updateOverlayGifs
     * swaps in the GIF frame that matches the current edit frame.
     */
    public Map<DrawableSticker, GifDrawable> overlayGifs = new HashMap<>();
    /**
     * Text effects that applyEffects runs in list order for a frame index. Each one changes its
     * own sticker's matrix or style in place, so the changes build up from call to call.
     */
    public List<EffectItem> effects;
    private View cropLayout;
    /**
     * Video rotation in degrees, parsed from a string extra; zero leaves video frames unrotated
     * and unscaled.
     */
    private int rotation;
    /**
     * 裁剪图片方式，是帧裁剪还是全局裁剪
     */
    private int cropMode;
    private int frameWidth;
    private int frameHeight;
    private TextView tipsText;
    private Context context;
    private Matrix rotationMatrix;
    private StickerPickerDialog stickerDialog;
    /**
     * Frame that the next toolbar action works on. onClick copies currentFrame into it before any
     * action, and the delete and copy flows move it and then copy it back to currentFrame.
     */
    private int currentIndex;
    /**
     * True while a player Runnable should keep going. stopPlay clears it, and the next queued tick
     * then returns without drawing or reposting.
     */
    public boolean playing;
    public int mainColor;
    private boolean firstRun;
    public int selectedStickerIndex;
    /**
     * While true, taps and drags in the frame list are ignored. It is set only while video frames
     * are being extracted.
     */
    private boolean locked = false;
    /**
     * 每帧间隔
     */
    public int frameDelay = 150;
    /**
     * 逆向
     */
    private boolean reverse = false;
    /**
     * Null whenever no speed popup is open; the popup's dismiss listener sets it back to null.
     */
    private PopupWindow speedPopup = null;
    /**
     * Set while DrawFragment replaces the main content, so that back removes the fragment instead
     * of asking whether to exit.
     */
    private boolean fragmentShown = false;
    /**
     * 0 is normal and 1 is shake. In shake mode even-index frames are enlarged by 1.2, both in the
     * preview (showFrame) and in saved output (applyShake).
     */
    private int animationMode;

    public String stickerText;
    public String imagePath;
    /**
     * Video range in whole seconds and the sampling rate in frames per second. Each is -1 when its
     * extra is missing.
     */
    private int startSecond;
    private int endSecond;
    private int fps;
    /**
     * After setSourceBitmap, maxHeight and screenWidth hold the on-screen size of the sticker
     * area, which may be smaller than the screen.
     */
    public int maxHeight;
    public int screenWidth;
    /**
     * Output size of each saved frame. setSourceBitmap sets it from the source or cropped bitmap,
     * and fitCanvasSize may enlarge it before saving.
     */
    public int imageWidth;
    public int imageHeight;
    public int currentFrame;
    private SharedPreferences prefs;
    private SpeedValueSeekBarView speedSeekBar;
    /**
     * Flipped between 10 and -10 by every rotateMatrix call.
     */
    public int rotateAngle = 10;
    /**
     * Toggled between 1.25 and 0.8 by every zoomMatrix call. Because 1.25 × 0.8 = 1, each pair of
     * calls returns a sticker to its earlier size.
     */
    public float scaleFactor = 1.25f;

    /**
     * Runs the player ticks, the tip timeout and adapter updates posted from the load thread, all
     * on the thread that created the activity.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * 正向播放帧
     */
    private final Runnable forwardPlayer = new Runnable() {

        @Override
        public void run() {
            // A tick first steps off a hidden current frame, then posts the next tick, then moves
            // to the next frame that is not hidden, modulo the frame count, and shows it with
            // effects applied. Example with 4 frames where frame 2 is hidden: from frame 1 the
            // do-while goes to 2, which is hidden, and then to 3.
            if (playing) {
                // With only one visible frame, play stops. This tick still finishes and posts once
                // more, and the next tick sees playing false and does nothing.
                if (getHiddenFrames().size() == frames.size() - 1) {
                    stopPlay();
                }
                // The hide button always keeps at least one frame visible, so this loop and the
                // do-while below end.
                while (getHiddenFrames().contains(currentFrame)) {
                    currentFrame = (currentFrame + 1) % frames.size();
                }

                // The next tick is posted before this one draws, so the interval is counted from
                // here and not from the end of the draw.
                handler.postDelayed(this, frameDelay);
                // The do-while moves at least one step, so the same frame is never shown twice in
                // a row while another frame is visible.
                do {
                    currentFrame = (currentFrame + 1) % frames.size();
                } while (getHiddenFrames().contains(currentFrame));
                showFrame(currentFrame);
                // Effects change sticker matrices on each call, so each tick moves zoom, rotate
                // and scroll stickers on by one step.
                applyEffects(currentFrame);
                indicator.setText((currentFrame + 1) + "/" + frames.size());
            }
        }
    };
    /**
     * 反向播放帧
     */
    private final Runnable backwardPlayer = new Runnable() {

        @Override
        public void run() {
            // Same steps as forwardPlayer, but walking the frame indexes downward and wrapping
            // from 0 to the last frame.
            if (playing) {
                if (getHiddenFrames().size() == frames.size() - 1) {
                    stopPlay();
                }
                while (getHiddenFrames().contains(currentFrame)) {
                    currentFrame = (currentFrame - 1 + frames.size()) % frames.size();
                }

                handler.postDelayed(this, frameDelay);
                // Java's % keeps the sign of the left operand, so 0 - 1 gives -1, and the next
                // line wraps it to size - 1; with 5 frames that is 4.
                currentFrame = (currentFrame - 1) % frames.size();
                if (currentFrame < 0) currentFrame += frames.size();
                while (getHiddenFrames().contains(currentFrame)) {
                    currentFrame = (currentFrame - 1 + frames.size()) % frames.size();
                }
                showFrame(currentFrame);
                applyEffects(currentFrame);
                indicator.setText((currentFrame + 1) + "/" + frames.size());
            }
        }
    };
    public List<Bitmap> bitmaps = new ArrayList<>();

    /**
     * A new popup is built each time it opens and drops down under the top bar. Its seek bar
     * starts at frameDelay and writes each change straight back, so playback and later saves use
     * the new delay.
     */
    private void showSpeedPopup() {
        View view = LayoutInflater.from(this).inflate(R.layout.layout_speed_value_popup, null);
        initSpeedPopup(view);
        initSpeedSeekBar(view);
        speedPopup.showAsDropDown(topBar);
    }

    /**
     * updateStickerViews removes the frame's StickerView and the frame, then renumbers the
     * remaining views.
     */
    private void showDeleteDialog() {
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setTitle(getString(R.string.delete));
        dialog.setMessage(getString(R.string.delete_frame_confirm));
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Type 0 removes frame currentIndex together with its StickerView and retags the
                // views that remain.
                updateStickerViews(currentIndex, 0);
                // After deleting the last frame, the index equals the new size, so selection wraps
                // to frame 0. For example, deleting index 4 of 5 frames leaves 4 frames, and index
                // 4 becomes 0.
                if (currentIndex == frames.size()) {
                    currentIndex = 0;
                }
                currentFrame = currentIndex;
                refreshFrameList();
                showFrame(currentIndex);
            }
        });
        dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.show();
    }


    /**
     * 根据最大尺寸确定画布大小
     */
    private void fitCanvasSize() {
        // Raises imageHeight to the taller of itself and each sticker layer's bitmap, keeping the
        // width-to-height ratio. Example: a 200x100 canvas with a 300-high layer bitmap gives
        // ratio 0.5, height 300 and width 600. Of the per-frame layers, only frame 0's is checked.
        // Callers run it just before a save starts.
        StickerView frameStickerView = frames.get(0).getStickerView();
        if (!stickerView.isEmpty()) {
            Bitmap main = stickerView.getBitmap();
            float ratio = imageHeight * 1.0f / imageWidth;
            imageHeight = main.getHeight() > imageHeight ? main.getHeight() : imageHeight;
            imageWidth = (int) (imageHeight / ratio);
        }
        if (frameStickerView != null && !frameStickerView.isEmpty()) {
            Bitmap main = frameStickerView.getBitmap();
            float ratio = imageHeight * 1.0f / imageWidth;
            imageHeight = main.getHeight() > imageHeight ? main.getHeight() : imageHeight;
            imageWidth = (int) (imageHeight / ratio);
        }
    }

    /**
     * 抖动效果
     */
    private Bitmap applyShake(Bitmap source, int i) {
        // In shake mode, even-index frames are scaled up by 1.2 and cropped back to the source
        // size around the centre, which zooms in. Odd frames pass through unchanged. Example: a
        // 100x100 source becomes 120x120 and is cut from offset 10,10.
        if (animationMode == 0) {
            return source;
        } else {
            if (i % 2 == 0) {
                Bitmap after = Bitmap.createScaledBitmap(source, (int) (source.getWidth() * 1.2), (int) (source.getHeight() * 1.2), false);
                return Bitmap.createBitmap(after, (after.getWidth() - source.getWidth()) / 2, (after.getHeight() - source.getHeight()) / 2, source.getWidth(), source.getHeight());
            }
        }
        return source;
    }

    /**
     * The GIF bytes are written to a newly named file in the save directory. Null is returned
     * when writing fails.
     */
    private File writeGifFile(byte[] data) {
        String fileName = FileUtils.createFileName(false);
        File outputFile = new File(FileUtils.getSaveDir(), fileName);
        try {
            // 图片字符流写入文件中
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outputFile));
            bos.write(data);
            bos.flush();
            bos.close();
            return outputFile;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Callers treat null as failure, and the save result then reports nothing.
        return null;
    }

    /**
     * Type 0 removes item i and its StickerView. Any other type adds a StickerView for the item
     * the caller has already inserted at i + 1. Both paths then reset every tag to its list index,
     * because showFrame matches views to frames by tag.
     */
    private void updateStickerViews(int i, int type) {
        StickerItem sticker = frames.get(i);
        if (type == 0) {
            stickerContainer.removeView(sticker.getStickerView());
            frames.remove(i);
        } else {
            addStickerView(stickerContainer.getWidth(), stickerContainer.getHeight(), i + 1);
        }
        for (int j = 0; j < frames.size(); j++) {
            StickerView frameStickerView = frames.get(j).getStickerView();
            if (frameStickerView != null) {
                frameStickerView.setTag(j);
            }
        }
    }


    /**
     * For a GIF file (operation 1), the crop spinner is offered. Whole-GIF mode (cropMode 0)
     * starts with a free-ratio box (-1) and shows the ratio choices. Frame mode locks the box to
     * the current imageWidth/imageHeight ratio. Other sources crop only one frame and always use
     * the canvas ratio.
     */
    private void showCropMode(View view) {
        if (operation == 1) {
            cropSpinner.setVisibility(View.VISIBLE);
            if (cropMode == 0) {
                cropView.setCropRectWithRatio(gifView.getBitmapRect(), -1);
                ratioSpinner.setVisibility(View.VISIBLE);
            } else {
                cropView.setCropRectWithRatio(gifView.getBitmapRect(), (float) imageWidth / imageHeight);
            }
        } else {
            //不能裁剪整幅图，只能裁剪一帧
            cropView.setCropRectWithRatio(gifView.getBitmapRect(), (float) imageWidth / imageHeight);
        }
        // Frame controls and play are disabled and every sticker layer is locked, so touches reach
        // the crop box and frames stay put while it is open.
        frameControlLayout.setVisibility(View.GONE);
        frameControlLayoutRight.setVisibility(View.GONE);
        cropView.setVisibility(View.VISIBLE);
        playButton.setEnabled(false);
        cropLayout.setVisibility(View.VISIBLE);
        if (!stickerFrameMap.isEmpty()) {
            for (StickerView frameStickerView : stickerFrameMap.keySet()) {
                frameStickerView.setLocked(true);
            }
        }
        stickerView.setLocked(true);
    }

    /**
     * 应用特效
     */
    private void applyEffect(EffectItem item, int i) {
        // The centre is read before any change, so zoom and rotate pivot on where the sticker
        // stood at the start of this call.
        int type = item.getType();
        TextSticker sticker = item.getSticker();
        Matrix matrix = sticker.getMatrix();
        float centerX = sticker.getCenter().x;
        float centerY = sticker.getCenter().y;
        // 1 缩放，2 闪烁，3 旋转，4 滚动
        switch (type) {
            case 1:
                sticker.setMatrix(zoomMatrix(i, matrix, centerX, centerY));
                break;
            case 2:
                styleTextSticker(sticker, i);
                break;
            case 3:
                sticker.setMatrix(rotateMatrix(i, matrix, centerX, centerY));
                break;
            case 4:
                // For the scroll effect, frame 0 first moves the sticker so its centre sits at the
                // item's start x. Every frame, frame 0 included, then shifts it right by
                // width / frame count, using integer division. Example: width 1000 with 7 frames
                // gives 142 px per frame.
                if (i == 0) {
                    matrix.postTranslate(item.getStartX() - centerX, 0);
                }
                matrix.postTranslate(stickerView.getWidth() / frames.size(), 0);
                break;
            case 0:
                break;
        }

    }

    /**
     * 渲染单帧
     */
    private Bitmap renderFrame(Bitmap source, int i) {
        // Builds one output frame of imageWidth x imageHeight on a transparent canvas. It draws
        // the shaken source scaled to size, then the shared sticker layer, then this frame's own
        // layer, each centred.
        Bitmap sticker = null;
        StickerView frameStickerView = frames.get(i).getStickerView();
        Bitmap target = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        Canvas canvas = new Canvas(target);
        canvas.drawARGB(0, 0, 0, 0);
        source = applyShake(source, i);


        //缩放到合适大小
        float sourceRatio = imageWidth * 1f / source.getWidth();
        float sourceHeightRatio = imageHeight * 1f / source.getHeight();
        // If the canvas is larger than the source in either dimension, the smaller ratio is used
        // and the whole source fits inside. Otherwise the larger ratio fills the canvas and the
        // overflow is cut off. Example: a 200x100 canvas and a 100x100 source give ratios 2 and 1.
        // The canvas is wider, so 1 wins and the source stays 100x100, drawn at x 50.
        if (imageWidth > source.getWidth() || imageHeight > source.getHeight()) {
            sourceRatio = sourceRatio < sourceHeightRatio ? sourceRatio : sourceHeightRatio;
        } else {
            sourceRatio = sourceRatio > sourceHeightRatio ? sourceRatio : sourceHeightRatio;
        }

        //计算特效效果矩阵
        applyEffects(i);

        source = Bitmap.createScaledBitmap(source, (int) (source.getWidth() * sourceRatio), (int) (source.getHeight() * sourceRatio), true);
        canvas.drawBitmap(source, (imageWidth - source.getWidth()) / 2, (imageHeight - source.getHeight()) / 2, paint);

        // Overlay GIF stickers first jump to frame i. The shared layer is then scaled by the
        // larger ratio so it covers the whole canvas, and any overflow is cut off.
        if (!stickerView.isEmpty()) {
            //覆盖图
            updateOverlayGifs(i);
            sticker = stickerView.getBitmap();
            // Example: a 600x300 canvas with a 300x300 layer gives ratios 2 and 1. The layer is
            // scaled by 2 to 600x600 and drawn at y -150.
            float stickerRatio = imageWidth * 1f / sticker.getWidth();
            float stickerHeightRatio = imageHeight * 1f / sticker.getHeight();
            stickerRatio = stickerRatio > stickerHeightRatio ? stickerRatio : stickerHeightRatio;
            sticker = Bitmap.createScaledBitmap(sticker, (int) (sticker.getWidth() * stickerRatio), (int) (sticker.getHeight() * stickerRatio), true);
            canvas.drawBitmap(sticker, (imageWidth - sticker.getWidth()) / 2, (imageHeight - sticker.getHeight()) / 2, paint);
        }
        // Errors in the frame layer are logged with the frame index, and the frame is still
        // returned with the source and the shared layer drawn.
        if (frameStickerView != null && !frameStickerView.isEmpty()) {
            try {
                //处理StickerView
                sticker = frameStickerView.getBitmap();
                float stickerRatio = imageWidth * 1f / sticker.getWidth();
                float stickerHeightRatio = imageHeight * 1f / sticker.getHeight();
                stickerRatio = stickerRatio > stickerHeightRatio ? stickerRatio : stickerHeightRatio;
                sticker = Bitmap.createScaledBitmap(sticker, (int) (sticker.getWidth() * stickerRatio), (int) (sticker.getHeight() * stickerRatio), true);
                canvas.drawBitmap(sticker, (imageWidth - sticker.getWidth()) / 2, (imageHeight - sticker.getHeight()) / 2, paint);
                if (!sticker.isRecycled()) {
                    sticker.recycle();
                }
            } catch (Exception e) {
                Log.e("GifEditActivity", "==========error:" + i + ":" + e.getMessage());
            }

        }

        return target;
    }


    /**
     * 隐藏裁剪模式
     */
    private void hideCropMode(View view) {
        // Reverses showCropMode. It restores the frame controls and play, clears the selected
        // state of the view passed in, and unlocks every sticker layer.
        cropSpinner.setVisibility(View.GONE);
        ratioSpinner.setVisibility(View.GONE);
        frameControlLayout.setVisibility(View.VISIBLE);
        frameControlLayoutRight.setVisibility(View.VISIBLE);
        cropView.setVisibility(View.GONE);
        playButton.setEnabled(true);
        view.setSelected(false);
        cropLayout.setVisibility(View.GONE);
        if (!stickerFrameMap.isEmpty()) {
            for (StickerView frameStickerView : stickerFrameMap.keySet()) {
                frameStickerView.setLocked(false);
            }
        }
        stickerView.setLocked(false);
    }


    /**
     * 初始化变速滑动条
     */
    private void initSpeedSeekBar(View view) {
        speedSeekBar = view.findViewById(R.id.speedSeekBar);
        speedSeekBar.setValue(frameDelay);
        speedSeekBar.setOnValueChangeListener(new SpeedValueSeekBarView.OnValueChangeListener() {
            @Override
            public void onValueChanged(int value) {
                // Only the delay field changes. Running playback picks it up at its next repost,
                // and a save reads it in onPreExecute.
                frameDelay = value;
            }
        });
    }

    /**
     * currentIndex is updated even when the method returns early.
     */
    private void selectFrame(int i) {
        currentIndex = i;
        // While the crop box is visible for a photo list (operation 0), the shown frame does not
        // change.
        if (cropView.getVisibility() == View.VISIBLE && operation == 0) {
            return;
        }
        // A negative position, such as RecyclerView.NO_POSITION (-1) from a detached item, is
        // ignored.
        if (i < 0) {
            return;
        }
        currentFrame = i;
        StickerItem currentSticker = frames.get(i);
        hideFrameButton.setSelected(currentSticker.isHidden());
        refreshFrameList();
        showFrame(i);
    }

    private void initSpeedPopup(View view) {
        // The popup is focusable and closes on outside touches. Dismissing it clears speedPopup,
        // so the next open builds it again.
        speedPopup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        speedPopup.setOutsideTouchable(true);
        speedPopup.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.material_shadow_z3));
        speedPopup.setAnimationStyle(android.R.style.Animation_Dialog);
        speedPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                speedPopup = null;
            }
        });
    }

    /**
     * 更新gif的帧数
     */
    private void updateOverlayGifs(int i) {
        // Each overlay GIF seeks to frame i modulo its own length, so a short GIF loops over a
        // longer edit. For example, a 3-frame GIF on edit frame 7 shows GIF frame 1. Each call
        // gives the sticker a new BitmapDrawable.
        if (!overlayGifs.isEmpty()) {
            for (DrawableSticker sticker : overlayGifs.keySet()) {
                GifDrawable gif = overlayGifs.get(sticker);
                Bitmap bitmap = gif.seekToFrameAndGet(i % gif.getNumberOfFrames());
                sticker.setDrawable(new BitmapDrawable(getResources(), bitmap));
            }
        }

    }

    /**
     * 计算效果矩阵并且应用
     */
    private void applyEffects(int i) {
        // Effects run in list order, each changing its own sticker, so a call for frame i moves
        // every effect on by one step.
        for (int j = 0; j < effects.size(); j++) {
            EffectItem item = effects.get(j);
            applyEffect(item, i);
        }
    }

    /**
     * Redraws every frame's StickerView. attachSticker can put the same Sticker object on several
     * frames, so a move, flip, scale or rotate must show on each of them.
     */
    private void refreshStickers(Sticker sticker) {
        for (int j = 0; j < frames.size(); j++) {
            StickerView frameStickerView = frames.get(j).getStickerView();
            frameStickerView.invalidate();
        }
    }

    /**
     * 显示浮动广告
     */
    private void showFloatAd() {
        // The float ad container is shown only when a strategy exists for the float_button key and
        // that strategy says to show. Otherwise the container keeps the visibility set in the
        // layout.
        ViewGroup adLayout = findViewById(R.id.ad_float);
        AdStrategy strategy = AdManager.getInstance().getStrategy("float_button");
        if (strategy != null) {
            if (!strategy.isShow()) {
                return;
            }
            adLayout.setVisibility(View.VISIBLE);
            AdFactory.create(strategy).show(adLayout);
        }

    }

    private void bindViews() {
        reverseButton = findViewById(R.id.reverse);
        saveButton = findViewById(R.id.iv_save);
        contentLayout = findViewById(R.id.content);
        stickerView = findViewById(R.id.stickerView);
        gifView = findViewById(R.id.gifview);
        // With scale and scroll off, the preview's image matrix only reflects the fit-to-screen
        // placement. applyCrop inverts this matrix to map the crop box into bitmap pixels.
        gifView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        gifView.setScaleEnabled(false);
        gifView.setScrollEnabled(false);
        cropView = findViewById(R.id.cropview);
        stickerLayout = findViewById(R.id.sticker_layout);
        stickerContainer = findViewById(R.id.sticker_container);
        frameControlLayout = findViewById(R.id.frame_control_layout);
        frameControlLayoutRight = findViewById(R.id.frame_control_layout_right);
        cropRatioList = findViewById(R.id.crop_ratio_list);
        loadingLayout = findViewById(R.id.loading_layout);
        hideFrameButton = findViewById(R.id.hide_frame);
        cropFrameButton = findViewById(R.id.crop_frame);
        helpButton = findViewById(R.id.gif_help);
        indicator = findViewById(R.id.tv_indicator);
        animationModeText = findViewById(R.id.tv_animation_mode);
        playButton = findViewById(R.id.gif_state);
        mainContainer = findViewById(R.id.main_container);
        frameList = findViewById(R.id.list);
        cropSpinner = findViewById(R.id.spinner);
        ratioSpinner = findViewById(R.id.spinner2);
        cropLayout = findViewById(R.id.crop_layout);
        tipsText = findViewById(R.id.tv_tips);
        topBar = findViewById(R.id.top_bar);
    }

    /**
     * Must run after bindViews and before bindListeners. It creates frames, which initFrameList
     * hands to the new frameAdapter, and bindListeners then sets listeners on that adapter.
     */
    private void initData() {
        frames = new ArrayList<>();
        labels = new ArrayList<>();
        fontNames = new ArrayList<>();
        effects = new ArrayList<>();
        addTextDialog = AddTextDialog.newInstance(this);
        textList = new ArrayList<>();
        stickerText = getString(R.string.app_name);
        mainColor = ContextCompat.getColor(this, R.color.main_color);
        cropSpinner.setItems(getString(R.string.crop_gif), getString(R.string.crop_frame));
        ratioSpinner.setItems(getString(R.string.crop_free), "1:1", "4:3", "16:9");
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGuide();
            }
        });
        context = this;
        // The first-run flag lives in a private preferences file. Except for video, it is cleared
        // as soon as the guide is scheduled here. For video the guide waits until loading finishes
        // in onPostExecute.
        prefs = getSharedPreferences("date", Context.MODE_PRIVATE);
        firstRun = prefs.getBoolean("first", true);
        if (firstRun && operation != 2) {
            prefs.edit().putBoolean("first", false).commit();
            // The guide needs laid-out target views, so it waits for the first global layout. The
            // listener removes itself so the guide runs only once.
            reverseButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    reverseButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    showGuide();
                }
            });
        }
        // initFrameList wraps the still-empty frames list, loadFonts fills the typeface lists, and
        // loadFrames then shows a preview and fills frames in the background.
        initFrameList();
        loadFonts();
        loadFrames();
    }

    private void showGuide() {
        // Four guide pages each highlight two controls. Each page's finish callback shows the next
        // page, wired up inside the previous callback, so the pages always appear in order from
        // first to fourth. The position callbacks place each tip at fixed pixel offsets from its
        // target's rectangle.
        final GuideView first = new GuideView(this)
                .setTarget(findViewById(R.id.main_content))
                .setFullScreen(true)
                .setCancelable(true)
                .setOutsideTouchable(true)
                .setLineType(GuideView.LineType.FULL_LINE)
                .addHighlight(R.id.reverse, R.layout.info_first_x, new GuideView.PositionCallback() {
                    @Override
                    public void onPosition(float centerX, float centerY, RectF rect, GuideView.Position position) {
                        position.centerX = rect.width() / 2 + centerX - 60;
                        position.top = rect.bottom + 40;
                    }
                })
                .addHighlight(R.id.copy_frame, R.layout.info_first, new GuideView.PositionCallback() {
                    @Override
                    public void onPosition(float centerX, float centerY, RectF rect, GuideView.Position position) {
                        position.x = rect.right - rect.width() / 2;
                        position.top = rect.bottom + 40;
                    }
                });


        final GuideView second = new GuideView(this)
                .setTarget(findViewById(R.id.main_content))
                .setFullScreen(true)
                .setCancelable(true)
                .setOutsideTouchable(true)
                .setLineType(GuideView.LineType.FULL_LINE)
                .addHighlight(R.id.draw_frame, R.layout.info_second, new GuideView.PositionCallback() {
                    @Override
                    public void onPosition(float centerX, float centerY, RectF rect, GuideView.Position position) {
                        position.x = rect.right - rect.width() / 2 + 20;
                        position.top = rect.bottom - 260;
                    }
                })
                .addHighlight(R.id.add_text, R.layout.info_second_x, new GuideView.PositionCallback() {
                    @Override
                    public void onPosition(float centerX, float centerY, RectF rect, GuideView.Position position) {
                        position.centerX = rect.width() / 2 + centerX;
                        position.top = rect.bottom + 40;
                    }
                });


        final GuideView third = new GuideView(this)
                .setTarget(findViewById(R.id.main_content))
                .setFullScreen(true)
                .setCancelable(true)
                .setOutsideTouchable(true)
                .setLineType(GuideView.LineType.FULL_LINE)
                .addHighlight(R.id.hide_frame, R.layout.info_third, new GuideView.PositionCallback() {
                    @Override
                    public void onPosition(float centerX, float centerY, RectF rect, GuideView.Position position) {
                        position.x = rect.right - rect.width() / 2 + 50;
                        position.top = rect.bottom + 50;
                    }
                })
                .addHighlight(R.id.add_sticker, R.layout.info_third_x, new GuideView.PositionCallback() {
                    @Override
                    public void onPosition(float centerX, float centerY, RectF rect, GuideView.Position position) {
                        position.centerX = rect.width() / 2 + centerX + 80;
                        position.top = rect.bottom - 250;
                    }
                });


        final GuideView fourth = new GuideView(this)
                .setTarget(findViewById(R.id.main_content))
                .setFullScreen(true)
                .setCancelable(true)
                .setOutsideTouchable(true)
                .setLineType(GuideView.LineType.FULL_LINE)
                .addHighlight(R.id.delete_frame, R.layout.info_fourth, new GuideView.PositionCallback() {
                    @Override
                    public void onPosition(float centerX, float centerY, RectF rect, GuideView.Position position) {
                        position.x = rect.right - rect.width() / 2 + 50;
                        position.top = rect.bottom + 50;
                    }
                })
                .addHighlight(R.id.add_frame, R.layout.info_fourth_x, new GuideView.PositionCallback() {
                    @Override
                    public void onPosition(float centerX, float centerY, RectF rect, GuideView.Position position) {
                        position.centerX = rect.width() / 2 + centerX + 80;
                        position.top = rect.bottom - 250;
                    }
                });

        first.setOnFinish(new GuideView.NextCallback() {
            @Override
            public void onNext() {
                second.setOnFinish(new GuideView.NextCallback() {
                    @Override
                    public void onNext() {
                        third.setOnFinish(new GuideView.NextCallback() {
                            @Override
                            public void onNext() {
                                fourth.show();
                            }
                        });
                        third.show();
                    }
                });
                second.show();
            }
        });
        first.show();
    }

    /**
     * First shows a preview on the UI thread and sets the canvas size from it, then extracts every
     * frame in a background task. Sources 0 and 1 preview imagePath, assets are used for other
     * non-video sources, and video previews the frame at startSecond.
     */
    private void loadFrames() {
        if (operation != 2) {
            if (operation == 0 || operation == 1) {
                // From Android N on, the file is opened through a FileProvider content URI;
                // earlier versions use a plain file URI.
                Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(this, "com.lordavia.emojigifmaker.fileprovider", new File(imagePath)) : Uri.fromFile(new File(imagePath));
                Bitmap source = FileUtils.loadBitmap(this, uri, imagePath);
                // If the preview cannot be decoded, a broken-image icon is shown and the method
                // returns before the background load, so frames stays empty.
                if (source == null) {
                    gifView.setImageResource(R.drawable.__picker_ic_broken_image_black_48dp);
                    return;
                }
                gifView.setImageBitmap(source);
                setSourceBitmap(source);
            } else {
                // Any other non-video operation reads imagePath from the app's assets.
                try {
                    InputStream inputStream = getResources().getAssets().open(imagePath);
                    Bitmap source = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    gifView.setImageBitmap(source);
                    setSourceBitmap(source);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else if (operation == 2) {
            FFmpegMediaMetadataRetriever mmr = new FFmpegMediaMetadataRetriever();
            mmr.setDataSource(imagePath);
            // startSecond is in seconds, while the retriever takes microseconds.
            // rotationMatrix also scales by 0.2, so a rotated preview is one fifth the size.
            Bitmap source = mmr.getFrameAtTime(startSecond * 1000000L, 3);
            mmr.release();
            // frameWidth and frameHeight keep the full unrotated frame size, and the background
            // loop asks for scaled frames at that size.
            frameWidth = source.getWidth();
            frameHeight = source.getHeight();
            if (rotation != 0) {
                source = Bitmap.createBitmap(source, 0, 0, frameWidth, frameHeight, rotationMatrix, false);
            }
            gifView.setImageBitmap(source);
            setSourceBitmap(source);
        }

        // doInBackground fills frames. onPostExecute then gives each frame a StickerView sized to
        // the container, refreshes the list and shows the tip.
        TaskRunner.executeTask(new AsyncTask<Object, Object, Object>() {

            @Override
            protected Object doInBackground(Object[] params) {
                if (operation == 3) {
                    try {
                        GifDrawable gif = new GifDrawable(getAssets(), imagePath);
                        // The first frame's duration becomes the delay for playback and saving of
                        // every frame.
                        frameDelay = gif.getFrameDuration(0);
                        for (int i = 0; i < gif.getNumberOfFrames(); i++) {
                            Bitmap bitmap = gif.seekToFrameAndGet(i);
                            StickerItem frame = new StickerItem(bitmap);

                            frames.add(frame);
                        }
                    } catch (IOException ioException) {
                        Log.e("GifEditActivity", "获取图片失败");
                    }
                } else if (operation == 1) {
                    try {
                        Log.v("dev", "///" + imagePath);
                        GifDrawable gif = new GifDrawable(imagePath);
                        frameDelay = gif.getFrameDuration(0);
                        for (int i = 0; i < gif.getNumberOfFrames(); i++) {
                            Bitmap bitmap = gif.seekToFrameAndGet(i);
                            StickerItem frame = new StickerItem(bitmap);
                            frames.add(frame);
                        }
                    } catch (IOException ioException) {
                        Log.e("GifEditActivity", "获取图片失败");
                    }
                } else if (operation == 2) {
                    try {
                        // During video extraction the frame list is locked and the help, play,
                        // crop and save buttons are disabled on the UI thread. onPostExecute
                        // re-enables all of them.
                        setLocked(true);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                helpButton.setEnabled(false);
                                playButton.setEnabled(false);
                                cropFrameButton.setEnabled(false);
                                saveButton.setEnabled(false);
                            }
                        });

                        FFmpegMediaMetadataRetriever mmr = new FFmpegMediaMetadataRetriever();
                        mmr.setDataSource(imagePath);
                        // Samples from startSecond up to, but not including, endSecond, in
                        // microseconds, stepping by 1,000,000 / fps using integer division.
                        // Example: 0 to 2 s at 10 fps steps by 100,000 µs and takes 20 samples.
                        for (double i = startSecond * 1000 * 1000; i < endSecond * 1000 * 1000; i += 1000 * 1000 / fps) {
                            Bitmap bitmap = mmr.getScaledFrameAtTime((long) i, 3, frameWidth, frameHeight);
                            // A rotated video's frames also pass through rotationMatrix, so all
                            // frames match the one-fifth preview size.
                            if (rotation != 0 && bitmap != null) {
                                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotationMatrix, true);
                            }
                            // Null frames are skipped, so the frame count can end up lower than
                            // the number of samples.
                            if (bitmap != null) {
                                StickerItem frame = new StickerItem(bitmap);
                                frames.add(frame);
                                final int position = frames.size() - 1;
                                // Adapter updates must run on the UI thread, so each new position
                                // is posted to handler.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        frameAdapter.notifyItemChanged(position);
                                    }
                                });
                            }
                        }
                        mmr.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (operation == 0) {
                    // Each photo path becomes one frame, in the order given.
                    for (int i = 0; i < photoPaths.size(); i++) {
                        FileUtils.ensureFile(photoPaths.get(i));
                        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(GifEditActivity.this, "com.lordavia.emojigifmaker.fileprovider", new File(photoPaths.get(i))) : Uri.fromFile(new File(photoPaths.get(i)));
                        Bitmap bitmap = FileUtils.loadBitmap(GifEditActivity.this, uri, photoPaths.get(i));
                        StickerItem frame = new StickerItem(bitmap);
                        frames.add(frame);
                    }
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loadingLayout.setVisibility(View.VISIBLE);
            }

            @Override
            protected void onPostExecute(Object o) {
                helpButton.setEnabled(true);
                playButton.setEnabled(true);
                cropFrameButton.setEnabled(true);
                saveButton.setEnabled(true);
                setLocked(false);
                // For video, the first-run guide appears only here, after the buttons it points at
                // are enabled again.
                if (firstRun && operation == 2) {
                    prefs.edit().putBoolean("first", false).commit();
                    showGuide();
                }
                loadingLayout.setVisibility(View.GONE);
                int stickerWidth = stickerContainer.getWidth();
                int stickerHeight = stickerContainer.getHeight();
                // With no frames, a toast is shown and the activity finishes; the loop below then
                // has nothing to do.
                if (frames.size() == 0) {
                    Toast.makeText(GifEditActivity.this, "文件路径不允许中文", Toast.LENGTH_SHORT).show();
                    finish();
                }

                // Each frame gets its own StickerView at the container's current size, tagged with
                // its index.
                for (int i = 0; i < frames.size(); i++) {
                    addStickerView(stickerWidth, stickerHeight, i);
                }

                refreshFrameList();

                showTips();
            }
        });
    }

    /**
     * typefaces starts with the default typeface and fontNames starts with five fixed names. A
     * name is read from a font file only once typefaces already holds more than four entries. With
     * six asset fonts, the first four files add only typefaces, files five and six add names too,
     * and both lists end with 7 entries.
     */
    private void loadFonts() {
        typefaces.add(Typeface.DEFAULT);
        fontNames.add("monospace");
        fontNames.add("华文行楷");
        fontNames.add("方正卡通简体");
        fontNames.add("方正流行体简体");
        fontNames.add("方正胖头鱼");
        try {
            String[] fontFileNames = getAssets().list("fonts");
            for (String fileName : fontFileNames) {
                if (typefaces.size() > 4) {
                    fontNames.add(FileUtils.getFontName(fileName));
                }
                Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/" + fileName);
                typefaces.add(tf);
            }
        } catch (IOException e) {
            Log.e("=======", "读取字体失败");
        }
    }

    /**
     * The drag manager wraps frameAdapter, and dragging starts after a 300 ms long press rather
     * than on move.
     */
    private void initFrameList() {
        RecyclerViewDragDropManager mDragDropManager = new RecyclerViewDragDropManager();
        mDragDropManager.setDraggingItemShadowDrawable((NinePatchDrawable) ContextCompat.getDrawable(this, R.drawable.material_shadow_z3));
        // Start dragging after long press
        mDragDropManager.setInitiateOnLongPress(true);
        mDragDropManager.setInitiateOnMove(false);
        mDragDropManager.setLongPressTimeout(300);
        frameAdapter = new FrameAdapter(this, frames);
        // Four thumbnails per row, each a square a quarter of the screen width wide.
        int size = ScreenUtils.getScreenWidth(this) / 4;
        frameAdapter.setItemSize(size, size);
        RecyclerView.Adapter wrappedAdapter = mDragDropManager.createWrappedAdapter(frameAdapter);
        RecyclerView.ItemAnimator animator = new DraggableItemAnimator();
        GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
        frameList.setLayoutManager(layoutManager);
        frameList.setAdapter(wrappedAdapter);
        frameList.setItemAnimator(animator);
        frameList.addItemDecoration(new GridSpacingItemDecoration(4, 4, false));
        mDragDropManager.attachRecyclerView(frameList);
        frameAdapter.selectItem(currentFrame);
    }

    private void bindListeners() {
        findViewById(R.id.draw_frame).setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        saveButton.setOnClickListener(this);
        findViewById(R.id.add_frame).setOnClickListener(this);
        findViewById(R.id.copy_frame).setOnClickListener(this);
        hideFrameButton.setOnClickListener(this);
        findViewById(R.id.delete_frame).setOnClickListener(this);
        cropFrameButton.setOnClickListener(this);
        findViewById(R.id.gif_frame_delay).setOnClickListener(this);
        findViewById(R.id.add_sticker).setOnClickListener(this);
        findViewById(R.id.add_text).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.iv_crop).setOnClickListener(this);
        reverseButton.setOnClickListener(this);
        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Play needs at least two frames.
                if (frames.isEmpty()) {
                    return;
                }
                if (frames.size() == 1) {
                    return;
                }
                if (playing) {
                    stopPlay();
                    refreshFrameList();
                } else {
                    startPlay();
                }
            }
        });

        animationModeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (frames.isEmpty()) {
                    return;
                }
                if (animationMode == 0) {
                    animationMode = 1;
                    animationModeText.setText(getString(R.string.shake));
                } else {
                    animationMode = 0;
                    animationModeText.setText(getString(R.string.normal));
                }
            }
        });

        // Touching the preview clears focus on the current frame's layer and on the shared layer,
        // deselecting their stickers. Returning true consumes the touch.
        gifView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (frames.isEmpty()) {
                    return false;
                }
                StickerItem sticker = frames.get(currentFrame);
                StickerView stickerView = sticker.getStickerView();
                if (stickerView != null && !stickerView.isEmpty()) {
                    stickerView.clearFocus();
                }
                // The local stickerView hides the field, so the shared layer is reached through
                // GifEditActivity.this.
                GifEditActivity.this.stickerView.clearFocus();
                return true;
            }
        });

        frameAdapter.setOnItemClickListener(new FrameAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView) {
                if (locked) {
                    return;
                }
                // The clicked view's parent is the list item, so its adapter position is the frame
                // index, or -1 if it is detached.
                int position = frameList.getChildAdapterPosition((View) itemView.getParent());
                selectFrame(position);
            }
        });

        frameAdapter.setOnItemSwapListener(new FrameAdapter.OnItemSwapListener() {
            @Override
            public void onItemSwap(int fromPosition, int toPos) {
                if (locked) {
                    return;
                }
                // Swaps which StickerView the two items hold, then selects and shows the drop
                // position.
                StickerView fromStickerView = frames.get(fromPosition).getStickerView();
                StickerView toStickerView = frames.get(toPos).getStickerView();
                frames.get(fromPosition).setStickerView(toStickerView);
                frames.get(toPos).setStickerView(fromStickerView);
                currentFrame = toPos;
                refreshFrameList();
                showFrame(toPos);
            }
        });

        cropSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<String>() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, String item) {
                // cropMode is stored on every selection, but the box changes only for a GIF file
                // while the crop box is open.
                cropMode = position;
                if (operation != 1 || cropView.getVisibility() != View.VISIBLE) {
                    return;
                }
                if (cropMode == 0) {
                    cropView.setCropRectWithRatio(gifView.getBitmapRect(), -1);
                    ratioSpinner.setVisibility(View.VISIBLE);
                } else {
                    cropView.setCropRectWithRatio(gifView.getBitmapRect(), (float) imageWidth / imageHeight);
                    ratioSpinner.setVisibility(View.GONE);
                }
            }
        });

        ratioSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, Object item) {
                // Positions follow the ratio items from initData: free, 1:1, 4:3 and 16:9. A ratio
                // of -1 gives a free box.
                switch (position) {
                    case 0:
                        cropView.setCropRectWithRatio(gifView.getBitmapRect(), -1);
                        break;
                    case 1:
                        cropView.setCropRectWithRatio(gifView.getBitmapRect(), 1);
                        break;
                    case 2:
                        cropView.setCropRectWithRatio(gifView.getBitmapRect(), 4f / 3);
                        break;
                    case 3:
                        cropView.setCropRectWithRatio(gifView.getBitmapRect(), 16f / 9);
                        break;
                }
            }
        });
        // The shared layer reports selection, moves, flips, scales and deletions back to this
        // activity.
        stickerView.setEditable(true);
        stickerView.setOnStickerListener(this);
    }

    private void startPlay() {
        playing = true;
        // A tick still queued from before a quick pause would run a second loop.
        handler.removeCallbacks(forwardPlayer);
        handler.removeCallbacks(backwardPlayer);
        // The direction is fixed when play starts. The reverse button calls stopPlay, so a new
        // direction applies from the next start.
        if (reverse) {
            handler.post(backwardPlayer);
        } else {
            handler.post(forwardPlayer);
        }
        playButton.setImageResource(R.drawable.ic_playtrack_pause);
        // Crop stays disabled until stopPlay.
        cropFrameButton.setEnabled(false);
    }

    /**
     * Clearing playing ends the loop at its next tick without removing the posted Runnable. The
     * hide button then shows the state of the frame left on screen. frames must not be empty here.
     */
    private void stopPlay() {
        playing = false;
        playButton.setImageResource(R.drawable.play_selector);
        cropFrameButton.setEnabled(true);
        StickerItem currentSticker = frames.get(currentFrame);
        hideFrameButton.setSelected(currentSticker.isHidden());
    }

    /**
     * 获取被隐藏帧
     */
    private List<Integer> getHiddenFrames() {
        // Indexes of hidden frames in ascending order, rebuilt from frames on every call.
        List<Integer> indexList = new ArrayList<>();
        for (int i = 0; i < frames.size(); i++) {
            if (frames.get(i).hidden) {
                indexList.add(i);
            }
        }
        return indexList;
    }

    /**
     * Animates the tip in, then hides it 1.5 s after the visibility callback fires.
     */
    private void showTips() {
        TipsView tipsView = new TipsView(tipsText, true, 0);
        tipsView.setVisibilityListener(new TipsView.VisibilityListener() {
            @Override
            public void onVisibilityChanged(boolean show) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideTips();
                    }
                }, 1500);
            }
        }).animate();
    }

    private void hideTips() {
        TipsView tipsView = new TipsView(tipsText, false, 0);
        tipsView.animate();
    }

    /**
     * DrawFragment replaces main_content and the editor content is hidden; onBackPressed undoes
     * both.
     */
    private void showDrawFragment() {
        fragment = new DrawFragment();
        fragmentManager.beginTransaction().replace(R.id.main_content, fragment).commit();
        contentLayout.setVisibility(View.GONE);
        fragmentShown = true;
    }

    /**
     * Inserts a new item after currentIndex, built from the current frame's bitmap, and gives it a
     * new StickerView. The copy then becomes the current frame. The caller keeps the total below
     * 200.
     */
    private void duplicateFrame() {
        StickerItem currentSticker = frames.get(currentIndex);
        StickerItem copySticker = new StickerItem(currentSticker.getBitmap());
        frames.add(currentIndex + 1, copySticker);
        // The item is already in place at currentIndex + 1, so type 1 attaches a StickerView to it
        // and retags every view.
        updateStickerViews(currentIndex, 1);
        currentIndex += 1;
        currentFrame = currentIndex;
        // Stickers are rebuilt instead of shared. Drawable stickers keep their drawable, flip,
        // alpha and matrix. Text stickers are recreated with their text, colour, alpha and
        // typeface on a transparent background, so later edits on one frame leave the copy alone.
        for (Sticker sticker : currentSticker.getStickerView().getAllStickers()) {
            if (!(sticker instanceof TextSticker)) {
                DrawableSticker drawableSticker = new DrawableSticker(sticker.getDrawable());
                drawableSticker.setFlipped(sticker.isFlipped());
                drawableSticker.setAlpha(sticker.getAlpha());
                drawableSticker.setMatrix(sticker.getMatrix());
                copySticker.getStickerView().addSticker(drawableSticker, false);
            } else {
                TextSticker newTextSticker = new TextSticker(this);
                newTextSticker.setDrawable(ContextCompat.getDrawable(this, R.drawable.sticker_transparent_background));
                TextSticker textSticker = (TextSticker) sticker;
                newTextSticker.setText(textSticker.getText());
                newTextSticker.setTextColor(textSticker.getTextColor());
                newTextSticker.setAlpha(textSticker.getTextAlpha());
                newTextSticker.setTypeface(textSticker.getTypeface());
                newTextSticker.setFlipped(textSticker.isFlipped());
                newTextSticker.setMatrix(textSticker.getMatrix());
                newTextSticker.refresh();
                copySticker.getStickerView().addSticker(newTextSticker, false);
            }
        }
        refreshFrameList();
        showFrame(currentIndex);
    }

    /**
     * 缩放特效
     *
     */
    public Matrix zoomMatrix(int i, Matrix matrix, float centerX, float centerY) {
        // Scales about the centre by the current factor and then swaps the factor, so the sticker
        // pulses from frame to frame: 1.25, then 1.25 × 0.8 = 1.0, then 1.25 again.
        matrix.postScale(scaleFactor, scaleFactor, centerX, centerY);
        if (scaleFactor == 1.25f) {
            scaleFactor = 0.8f;
        } else {
            scaleFactor = 1.25f;
        }
        return matrix;
    }

    /**
     * 为第i帧创建StickerView并加入stickerContainer
     */
    public void addStickerView(int width, int height, int i) {
        // The view is inflated without attaching it to the container, given a fixed size, tagged
        // with frame index i and then added. The item keeps the view, and this activity receives
        // its sticker events.
        StickerItem stickerItem = frames.get(i);
        StickerView frameStickerView = (StickerView) LayoutInflater.from(this).inflate(R.layout.layout_stickerview, stickerContainer, false);
        frameStickerView.setTag(i);
        frameStickerView.setEditable(true);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        frameStickerView.setLayoutParams(params);
        frameStickerView.setSize(width, height);
        stickerItem.setStickerView(frameStickerView);
        frameStickerView.setOnStickerListener(this);
        stickerContainer.addView(frameStickerView);
    }


    /**
     * 裁剪图片之后需要调整stickerLayout的大小
     */
    public void setSourceBitmap(Bitmap bitmap) {
        // Fits the bitmap inside both the screen width and 300 dp of height using the smaller
        // ratio, then sizes both sticker containers to the result. Example: a 1080 px screen, 300
        // dp at 900 px and a 540x540 image give ratios 2 and 1.67; 1.67 wins, for a 900x900 area.
        screenWidth = ScreenUtils.getScreenWidth(this);
        maxHeight = ScreenUtils.dpToPx(this, 300f);
        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();
        // 防止stickerView太宽
        float ratio = screenWidth * 1f / imageWidth;
        float heightRatio = maxHeight * 1f / imageHeight;
        ratio = ratio < heightRatio ? ratio : heightRatio;
        screenWidth = (int) (imageWidth * ratio);
        maxHeight = (int) (imageHeight * ratio);
        stickerLayout.setSize(screenWidth, maxHeight);
        stickerContainer.setSize(screenWidth, maxHeight);
    }

    /**
     * The typeface is stored, and if the shared layer's selected sticker is text, that sticker is
     * restyled and redrawn at once.
     */
    public void applyTypeface(Typeface typeface) {
        currentTypeface = typeface;
        Sticker currentSticker = stickerView.getCurrentSticker();
        if (currentSticker == null) {
            return;
        }
        if (currentSticker instanceof TextSticker) {
            TextSticker textSticker = (TextSticker) currentSticker;
            textSticker.setTypeface(typeface);
            stickerView.refreshSticker(textSticker);
        }
    }

    public List<String> fontNames;

    @Override
    public void onStickerSelected(@NonNull Sticker sticker) {
        // Selecting a sticker on any layer clears focus on the shared layer.
        stickerView.clearFocus();
    }

    /**
     * 所有帧同步添加sticker
     */
    public void attachSticker(Sticker sticker, List<Integer> selectedFrames) {
        // Adds the same Sticker object to the layer of each listed frame, makes that layer visible
        // and records it in stickerFrameMap with the full index list. transform is true only for
        // the first listed frame.
        for (int j = 0; j < selectedFrames.size(); j++) {
            int frameIndex = selectedFrames.get(j);
            boolean transform = j == 0;
            StickerView frameStickerView = frames.get(frameIndex).getStickerView();
            if (frameStickerView != null) {
                frameStickerView.setVisibility(View.VISIBLE);
                frameStickerView.addSticker(sticker, transform);
                stickerFrameMap.put(frameStickerView, selectedFrames);
            }
        }
    }

    /**
     * 设置文字颜色和透明度
     */
    public void styleTextSticker(TextSticker sticker, int i) {
        // Picks a random colour on each call. Alpha is 100 on even frames, 200 on odd multiples of
        // 3 and 255 otherwise. Example: frame 6 gets 100, frame 3 gets 200 and frame 5 gets 255.
        int color = ColorUtils.randomColor();
        sticker.setTextColor(color);
        int alpha = 255;
        if (i % 2 == 0)
            alpha = 100;
        else if (i % 3 == 0)
            alpha = 200;
        sticker.setAlpha(alpha);
    }

    public void addGifSticker(GifDrawable gif) {
        // The sticker starts at GIF frame 0. showFrame and renderFrame later move it through
        // updateOverlayGifs.
        Bitmap bitmap = gif.seekToFrameAndGet(0);
        DrawableSticker drawableSticker = new DrawableSticker(new BitmapDrawable(getResources(), bitmap));
        stickerView.addSticker(drawableSticker);
        overlayGifs.put(drawableSticker, gif);
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
    /**
     * 旋转效果
     *
     */
    public Matrix rotateMatrix(int i, Matrix matrix, float centerX, float centerY) {
        // The angle flips before the rotation is applied. Since the rotations add up, the first
        // call tilts by -10, the next by +10 back to 0, and so on, rocking between -10 and 0
        // degrees.
        if (rotateAngle == 10) {
            rotateAngle = -10;
        } else {
            rotateAngle = 10;
        }
        matrix.postRotate(rotateAngle, centerX, centerY);
        return matrix;
    }

    public void showFrame(int i) {
        // The indicator reads currentFrame, not i, so callers set currentFrame first.
        indicator.setText((currentFrame + 1) + "/" + frames.size());
        Bitmap bitmap = frames.get(i).getBitmap();
        gifView.setImageBitmap(bitmap);
        float scale = 1f;
        // The 1.2 preview scale on even frames in shake mode matches the zoom that applyShake puts
        // into saved frames.
        if (animationMode != 0 && i % 2 == 0) {
            scale = 1.2f;
        }
        gifView.setScaleX(scale);
        gifView.setScaleY(scale);
        // Only the layer tagged i stays visible, and its focus is cleared; every other layer,
        // including untagged ones, is hidden.
        for (int j = 0; j < stickerContainer.getChildCount(); j++) {
            StickerView frameStickerView = (StickerView) stickerContainer.getChildAt(j);
            if (frameStickerView.getTag() == null || (int) frameStickerView.getTag() != i) {
                frameStickerView.setVisibility(View.GONE);
            } else {
                frameStickerView.setVisibility(View.VISIBLE);
                frameStickerView.clearFocus();
            }
        }
        updateOverlayGifs(i);
        stickerView.clearFocus();
    }

    @Override
    public void onStickerMoved(@NonNull Sticker sticker) {
        refreshStickers(sticker);
    }

    public void scrollToFrame(int position) {
        // Marks only the given position as selected and rebinds just that item.
        frameAdapter.selected.clear();
        frameAdapter.selected.put(position, true);
        frameAdapter.notifyItemChanged(position);
        frameList.scrollToPosition(position);
    }

    @Override
    public void onStickerDeleted(@NonNull Sticker sticker) {
        // A sticker can sit on several layers through attachSticker, so it is removed from every
        // frame layer and from the shared layer.
        for (int j = 0; j < stickerContainer.getChildCount(); j++) {
            StickerView frameStickerView = (StickerView) stickerContainer.getChildAt(j);
            frameStickerView.removeSticker(sticker);
        }
        stickerView.removeSticker(sticker);
        stickerView.invalidate();
        refreshFrameList();
    }

    @Override
    protected void onRelaunch() {
        super.onRelaunch();
        openSplash();
    }

    @Override
    public void onStickerFlipped(@NonNull Sticker sticker) {
        refreshStickers(sticker);
    }

    @Override
    public void onStickerScaled(@NonNull Sticker sticker) {
        refreshStickers(sticker);
    }

    /**
     * 应用裁剪效果
     */
    public void applyCrop() {
        // Maps the on-screen crop box back into bitmap pixels with the inverse of the preview's
        // image matrix. Example: a matrix that scales by 2 maps a 100x100 box at 40,40 to 50x50 at
        // 20,20. A GIF file in whole-GIF mode cuts every frame with that rectangle; otherwise only
        // the current frame is cut.
        try {
            View view;
            if (operation == 1 && cropMode == 0) {
                //按全图裁剪
                for (int i = 0; i < frames.size(); i++) {
                    StickerItem frame = frames.get(i);
                    Bitmap bitmap = frame.getBitmap();
                    // mapRect below writes the mapped rectangle back into cropRect.
                    RectF cropRect = cropView.getCropRect();
                    //处理剪切框
                    Matrix matrix = gifView.getImageViewMatrix();
                    float[] matrixValues = new float[9];
                    matrix.getValues(matrixValues);
                    MatrixValues values = new MatrixValues(matrixValues);
                    matrix = new Matrix();
                    matrix.setValues(values.inverse().getValues());
                    //剪切框在原图中的尺寸
                    matrix.mapRect(cropRect);
                    bitmap = Bitmap.createBitmap(bitmap, (int) cropRect.left, (int) cropRect.top, (int) cropRect.width(), (int) cropRect.height());
                    frame.setBitmap(bitmap);
                }
                // Frame 0's cropped size resets the canvas and sticker area for every frame.
                Bitmap bitmap = frames.get(0).getBitmap();
                setSourceBitmap(bitmap);
                gifView.setImageBitmap(frames.get(currentFrame).getBitmap());
                refreshFrameList();
                view = findViewById(R.id.crop_frame);
            } else {
                //按单帧裁剪
                RectF cropRect = cropView.getCropRect();
                //处理剪切框
                Matrix matrix = gifView.getImageViewMatrix();
                float[] matrixValues = new float[9];
                matrix.getValues(matrixValues);
                MatrixValues values = new MatrixValues(matrixValues);
                matrix = new Matrix();
                matrix.setValues(values.inverse().getValues());

                //剪切框在原图中的尺寸
                matrix.mapRect(cropRect);
                //获取当前帧
                StickerItem frame = frames.get(currentFrame);
                Bitmap bitmap = frame.getBitmap();
                bitmap = Bitmap.createBitmap(bitmap, (int) cropRect.left, (int) cropRect.top, (int) cropRect.width(),
                        (int) cropRect.height());
                frame.setBitmap(bitmap);
                gifView.setImageBitmap(frames.get(currentFrame).getBitmap());
                //重置画布大小
                setSourceBitmap(bitmap);
                // Only the current item's thumbnail changes, so one item is rebound instead of the
                // whole list.
                refreshCurrentFrame();
                view = findViewById(R.id.crop_frame);
            }
            // Any exception, such as createBitmap rejecting a rectangle outside the bitmap, leaves
            // crop mode through the catch block and shows an error toast.
            hideCropMode(view);
        } catch (Exception e) {
            hideCropMode(findViewById(R.id.crop_frame));
            Toast.makeText(this, "Error!", Toast.LENGTH_SHORT).show();
            Log.e("GifEditActivity", "error:" + e.getMessage());
        }
    }

    @Override
    public void onStickerRotated(@NonNull Sticker sticker) {
        refreshStickers(sticker);
    }

    public void startSave() {
        // Stops playback and resets currentFrame to 0. An unfinished earlier task is cancelled
        // before the new one runs on the thread pool.
        stopPlay();
        currentFrame = 0;
        if (saveTask != null && !saveTask.isCancelled()) {
            saveTask.cancel(true);
        }
        saveTask = new SaveTask();
        saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onStickerDoubleTapped(@NonNull Sticker sticker) {

    }

    public void startReverseSave() {
        // Same as startSave, but runs the reversed encoder.
        stopPlay();
        currentFrame = 0;
        if (reverseSaveTask != null && !reverseSaveTask.isCancelled()) {
            reverseSaveTask.cancel(true);
        }
        reverseSaveTask = new ReverseSaveTask();
        reverseSaveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    public void refreshFrameList() {
        // Marks only currentFrame as selected, rebinds every item and scrolls the list to it.
        frameAdapter.selected.clear();
        frameAdapter.selected.put(currentFrame, true);
        frameAdapter.notifyDataSetChanged();
        frameList.scrollToPosition(currentFrame);
    }

    public void refreshCurrentFrame() {
        // Same selection as refreshFrameList, but rebinds only the current item, for example after
        // its bitmap was cropped.
        frameAdapter.selected.clear();
        frameAdapter.selected.put(currentFrame, true);
        frameAdapter.notifyItemChanged(currentFrame);
        frameList.scrollToPosition(currentFrame);
    }

    public void openSplash() {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.setAction("MVT_ACTION_RESUME_SPLASH_SHOW");
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 110 handles the single photo picked for a new frame. It opens the crop dialog at
        // the canvas ratio, with mode 1 for a file whose extension ends in gif, ignoring case, and
        // 0 otherwise.
        if (resultCode == Activity.RESULT_OK && requestCode == 110) {
            List<String> photos = data.getStringArrayListExtra(PhotoPicker.KEY_SELECTED_PHOTOS);
            CropDialogFragment dialogFragment = null;
            if (photos != null) {
                String extension = FileUtils.getFileExtension(photos.get(0));
                boolean isGif = extension != null && extension.toLowerCase().endsWith("gif");
                dialogFragment = CropDialogFragment.newInstance(this, photos.get(0), imageWidth * 1f / imageHeight, isGif ? 1 : 0);
                dialogFragment.show(getFragmentManager(), "CropDialogFragment");
            }
        }
        if (resultCode == Activity.RESULT_OK && requestCode == 101) {
            Uri uri = data.getData();
            String[] filePathColumn = {"_data"};
            String imagePath = null;
            if (uri != null) {
                // Request 101 reads the chosen image's file path from the _data column of the
                // content resolver.
                Cursor cursor = getApplication().getContentResolver().query(uri, filePathColumn,
                        null, null, null);
                if (cursor != null) {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    // With no row or no path column, no cutout opens.
                    if (cursor.moveToFirst() && columnIndex >= 0) {
                        imagePath = cursor.getString(columnIndex);
                    }
                    cursor.close();
                }
            }
            if (imagePath != null) {
                // The sticker picker is dismissed before cutout opens, and a successful 102 result
                // shows it again.
                stickerDialog.dismiss();
                Intent intent = new Intent(this, CutoutActivity.class);
                intent.putExtra("PIC_PATH", imagePath);
                startActivityForResult(intent, 102);
            }
        }
        if (resultCode == Activity.RESULT_OK && requestCode == 102) {
            stickerDialog.show(getFragmentManager(), "StickerListDialogFragment");
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves crop mode, then closes the draw fragment, and only after that asks
        // before returning to MainActivity.
        if (cropFrameButton.isSelected()) {
            hideCropMode(cropFrameButton);
            return;
        }
        if (fragmentShown) {
            fragmentManager.beginTransaction().remove(fragment).commit();
            contentLayout.setVisibility(View.VISIBLE);
            fragmentShown = false;
        } else {
            ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setTitle(getString(R.string.dialog_title_exit));
            dialog.setMessage(getString(R.string.dialog_text_exit));
            dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(GifEditActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
            dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        // With no frames, only the back button does anything.
        if (frames.isEmpty() && v.getId() != R.id.iv_back) {
            return;
        }
        // Every action below works on the frame currently on screen.
        currentIndex = currentFrame;
        switch (v.getId()) {
            case R.id.draw_frame:
                showDrawFragment();
                break;
            case R.id.add_text:
                addTextDialog.show(getFragmentManager(), "AddTextDialogFragment");
                break;
            case R.id.copy_frame:
                // 200 frames is the limit for both copying and adding.
                if (frames.size() >= 200) {
                    Toast.makeText(this, R.string.add_frame_alert, Toast.LENGTH_SHORT).show();
                } else {
                    duplicateFrame();
                }
                break;
            case R.id.hide_frame:
                StickerItem currentSticker = frames.get(currentIndex);
                // At least one frame must stay visible. Hiding is refused when every other frame
                // is already hidden, while unhiding is always allowed.
                if (!currentSticker.isHidden() && getHiddenFrames().size() == frames.size() - 1) {
                    Toast.makeText(this, getString(R.string.hide_frame_alert), Toast.LENGTH_SHORT).show();
                } else {
                    currentSticker.setHidden(!currentSticker.isHidden());
                    v.setSelected(!v.isSelected());
                    // Only the toggled thumbnail is rebound so that its hidden state shows.
                    scrollToFrame(currentIndex);
                }
                break;
            case R.id.add_sticker:
                stickerDialog = StickerPickerDialog.newInstance(this, false);
                stickerDialog.show(getFragmentManager(), "StickerListDialogFragment");
                break;
            case R.id.add_frame:
                if (frames.size() >= 200) {
                    Toast.makeText(this, R.string.add_frame_alert, Toast.LENGTH_SHORT).show();
                } else {
                    // The picker allows one photo, GIFs included; the result comes back to
                    // onActivityResult as request 110.
                    PhotoPicker.builder().setPhotoCount(1).setShowCamera(false).setPreviewEnabled(false).setGridColumnCount(0).setShowGif(true).start(this, 110);
                }
                break;
            case R.id.gif_frame_delay:
                showSpeedPopup();
                break;
            case R.id.delete_frame:
                if (frames.size() == 1) {
                    Toast.makeText(this, R.string.delete_frame_alert, Toast.LENGTH_SHORT).show();
                } else {
                    showDeleteDialog();
                }
                break;
            case R.id.crop_frame:
                // The crop button toggles, and the help button is hidden while the crop box is
                // open.
                v.setSelected(!v.isSelected());
                if (v.isSelected()) {
                    helpButton.setVisibility(View.GONE);
                    showCropMode(v);
                } else {
                    helpButton.setVisibility(View.VISIBLE);
                    hideCropMode(v);
                }
                break;
            case R.id.cancel:
                v = findViewById(R.id.crop_frame);
                hideCropMode(v);
                break;
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.iv_crop:
                applyCrop();
                break;
            case R.id.iv_save:
                // With the crop box open, save applies the crop instead of saving.
                if (cropView.getVisibility() == View.VISIBLE) {
                    applyCrop();
                    return;
                }
                // Without write permission this returns. The permission result for 105 then starts
                // the save.
                if (!checkWritePermission(105)) {
                    return;
                }
                // The direction picks which save task runs, after a confirm dialog that matches
                // it.
                if (reverse) {
                    ConfirmDialog dialog = new ConfirmDialog(this);
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.setTitle(getString(R.string.save_reverse));
                    dialog.setMessage(getString(R.string.dialog_text_reverse));
                    dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // fitCanvasSize enlarges the output size to fit the sticker layers
                            // before any frame is rendered.
                            fitCanvasSize();
                            startReverseSave();
                        }
                    });
                    dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    dialog.show();
                } else {
                    ConfirmDialog dialog = new ConfirmDialog(this);
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.setTitle(getString(R.string.save));
                    dialog.setMessage(getString(R.string.dialog_text_save));
                    dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            fitCanvasSize();
                            startSave();
                        }
                    });
                    dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    dialog.show();
                }
                break;
            case R.id.reverse:
                stopPlay();
                // Changing direction stops play first, and the new direction applies to the next
                // play and to saving.
                reverse = !reverse;
                if (reverse) {
                    reverseButton.setImageResource(R.drawable.reverse);
                    Toast.makeText(this, getString(R.string.warning_reverse), Toast.LENGTH_SHORT).show();
                } else {
                    reverseButton.setImageResource(R.drawable.right);
                    Toast.makeText(this, getString(R.string.warning_save), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reads the source extras, then binds views, loads data and sets listeners in that order,
        // because each step uses fields the previous one sets.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gif_edit);
        fragmentManager = getSupportFragmentManager();
        photoPaths = getIntent().getStringArrayListExtra("photo_paths_list");
        imagePath = getIntent().getStringExtra("intent_img_path");
        operation = getIntent().getIntExtra("intent_gif_operation", 0);
        startSecond = getIntent().getIntExtra("start", -1);
        endSecond = getIntent().getIntExtra("end", -1);
        fps = getIntent().getIntExtra("FPS", -1);
        String rotationIntent = getIntent().getStringExtra("rotation");
        if (rotationIntent != null) {
            rotation = Integer.parseInt(rotationIntent);
        } else {
            rotation = 0;
        }
        // Rotation first, then a 0.2 scale; loadFrames applies this matrix to video frames only
        // when rotation is not zero.
        rotationMatrix = new Matrix();
        rotationMatrix.postRotate(rotation);
        rotationMatrix.postScale(0.2f, 0.2f);
        bindViews();
        initData();
        bindListeners();
        showFloatAd();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both save tasks are cancelled here; they stop before the next frame. All frame bitmaps
        // are then recycled.
        if (saveTask != null && !saveTask.isCancelled()) {
            saveTask.cancel(true);
        }
        if (reverseSaveTask != null && !reverseSaveTask.isCancelled()) {
            reverseSaveTask.cancel(true);
        }
        // Every frame's bitmap is recycled unless it is null or already recycled.
        for (int i = 0; i < frames.size(); i++) {
            Bitmap bitmap = frames.get(i).getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        // With playing false, a queued player tick returns without drawing the recycled bitmaps.
        playing = false;
        System.gc();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, int[] grantResults) {
        // Request 105 comes from the save button. Once permission is granted, saving starts
        // directly in the chosen direction without the confirm dialog.
        if (requestCode == 105) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                fitCanvasSize();
                if (reverse) {
                    startReverseSave();
                } else {
                    startSave();
                }
            }
        }
    }

    /**
     * Encodes frames from last to first so the GIF plays backward; otherwise it works like
     * SaveTask.
     */
    private class ReverseSaveTask extends AsyncTask<Void, Integer, byte[]> {
        /**
         * One encoder per task run. onPreExecute sets its repeat and delay on the UI thread, and
         * encodeFrames then writes into a byte buffer.
         */
        GifEncoder encoder = new GifEncoder();
        ProgressDialog progressDialog;
        File outputFile;

        /**
         * Null means the task was cancelled or the file write failed, and only the dialog closes.
         * Otherwise the file is scanned, a success toast is shown, and the picture list opens
         * while this screen finishes.
         */
        protected void showResult(byte[] bytes) {
            super.onPostExecute(bytes);
            if (bytes == null) {
                progressDialog.dismiss();
                return;
            }
            FileUtils.scanFile(GifEditActivity.this, outputFile);
            progressDialog.dismiss();
            Toast.makeText(GifEditActivity.this, getString(R.string.save_successful), Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(GifEditActivity.this, PicListActivity.class);
            startActivity(intent);
            finish();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progressDialog.setMessage(getString(R.string.saving) + "  (" + values[0] + "/" + values[1] + ")");
        }

        /**
         * 逆向编码
         */
        protected byte[] encodeFrames(Void... voids) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            encoder.start(bos);
            encoder.setBackgroundColor(Color.BLACK);
            // Progress counts down from the total because the loop runs in reverse.
            for (int i = frames.size() - 1; i >= 0; i--) {
                StickerItem frame = frames.get(i);
                publishProgress(i + 1, frames.size());
                // Cancellation is checked once per frame, before rendering, so a cancel stops
                // within one frame's work.
                if (isCancelled()) {
                    return null;
                }
                // Hidden frames are skipped but still counted in the progress.
                if (frame.isHidden()) {
                    continue;
                }
                Bitmap bitmap = frame.getBitmap();
                // renderFrame runs on the worker thread here. It advances effects and overlay GIF
                // frames by index, so effect state keeps moving as frames are encoded.
                Bitmap fullBitmap = renderFrame(bitmap, i);
                encoder.addFrame(fullBitmap);
            }
            encoder.finish();
            byte[] gifBytes = bos.toByteArray();
            outputFile = writeGifFile(gifBytes);

            // Null when writing the file failed, which showResult treats as failure.
            return outputFile == null ? null : gifBytes;
        }


        @Override
        protected byte[] doInBackground(Void... params) {
            return encodeFrames(params);
        }

        @Override
        protected void onPostExecute(byte[] bytes) {
            showResult(bytes);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The delay is read once here, so changing the speed during a save does not affect it.
            encoder.setRepeat(0);
            encoder.setDelay(frameDelay);
            progressDialog = createProgressDialog(GifEditActivity.this, getString(R.string.saving), false);
            progressDialog.show();
        }
    }

    /**
     * Same steps as ReverseSaveTask, but frames are encoded from first to last.
     */
    private class SaveTask extends AsyncTask<Void, Integer, byte[]> {
        GifEncoder encoder = new GifEncoder();
        ProgressDialog progressDialog;
        File outputFile;

        protected void showResult(byte[] bytes) {
            super.onPostExecute(bytes);
            if (bytes == null) {
                progressDialog.dismiss();
                return;
            }
            FileUtils.scanFile(GifEditActivity.this, outputFile);
            progressDialog.dismiss();
            Toast.makeText(GifEditActivity.this, getString(R.string.save_successful), Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(GifEditActivity.this, PicListActivity.class);
            startActivity(intent);
            finish();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progressDialog.setMessage(getString(R.string.saving) + "  (" + values[0] + "/" + values[1] + ")");
        }


        /**
         * Writes every visible frame, rendered at imageWidth x imageHeight on a black background
         * colour, into an in-memory GIF, then saves it through writeGifFile.
         */
        protected byte[] encodeFrames(Void... voids) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            encoder.start(bos);
            encoder.setBackgroundColor(Color.BLACK);
            // Progress counts up from 1 to the total, and hidden frames are counted without being
            // encoded.
            for (int i = 0; i < frames.size(); i++) {
                StickerItem frame = frames.get(i);
                publishProgress(i + 1, frames.size());
                if (isCancelled()) {
                    return null;
                }
                if (frame.isHidden()) {
                    continue;
                }
                Bitmap bitmap = frame.getBitmap();
                Bitmap fullBitmap = renderFrame(bitmap, i);
                encoder.addFrame(fullBitmap);
            }
            encoder.finish();
            byte[] gifBytes = bos.toByteArray();
            outputFile = writeGifFile(gifBytes);
            return outputFile == null ? null : gifBytes;
        }


        @Override
        protected byte[] doInBackground(Void... params) {
            return encodeFrames(params);
        }

        @Override
        protected void onPostExecute(byte[] bytes) {
            showResult(bytes);
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            encoder.setRepeat(0);
            encoder.setDelay(frameDelay);
            progressDialog = createProgressDialog(GifEditActivity.this, getString(R.string.saving), false);
            progressDialog.show();
        }
    }

}
