/*
 * Lets the user draw on the editor's current frame. A mutable ARGB_8888 copy of the frame's bitmap
 * goes into DrawImage, sized to fit the screen width and a 300dp height. The controls switch
 * between pen and eraser, set brush width and color, and undo, redo or clear. DrawImage calls
 * onChanged after edits, so the undo and redo icons follow its history. Save writes the exported
 * bitmap back into the frame, refreshes the frame list and preview, then leaves through the
 * activity's back handling.
 */
package com.lordavia.gifemoji.ui.dialogs;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.lordavia.gifemoji.R;
import com.lordavia.gifemoji.ui.activitys.GifEditActivity;
import com.lordavia.gifemoji.ui.views.DrawImage;
import com.lordavia.gifemoji.utils.ScreenUtils;

public class DrawFragment extends Fragment implements View.OnClickListener, DrawImage.ChangeListener{

    private DrawImage drawImage;
    private ImageView eraserIcon;
    private ImageView penIcon;
    private LinearLayout penButton;
    private LinearLayout eraserButton;
    private LinearLayout redoButton;
    private LinearLayout undoButton;
    private LinearLayout clearButton;
    private ImageView undoIcon;
    private ImageView redoIcon;
    private ImageView backIcon;
    private ImageView saveIcon;
    private TextView widthLabel;
    private SeekBar widthBar;                     // Brush width adjustment
    private ImageView colorSwatch;
    private int paintColor;                     // Brush color
    /**
     * Set only when the slider is released.
     */
    private int brushWidth;                     // Brush width
    /**
     * viewWidth and viewHeight start as the available area and are replaced by the fitted size in
     * fitToView.
     */
    private int bitmapWidth;
    private int bitmapHeight;
    private int viewWidth;
    private int viewHeight;
    private GifEditActivity activity;
    /**
     * The frame's own bitmap; drawing goes to a copy of it, so the frame changes only on save.
     */
    private Bitmap sourceBitmap;

    /**
     * Keeps the swatch and the brush in step; the swatch drawable must be a GradientDrawable for
     * the cast.
     */
    private void applyPaintColor(int newColor) {
        paintColor = newColor;
        ((GradientDrawable) colorSwatch.getDrawable()).setColor(paintColor);
        drawImage.setPaintColor(paintColor);
    }

    private void bindViews(View v) {

        widthLabel = v.findViewById(R.id.text_width);                  // 定义文字
        colorSwatch = v.findViewById(R.id.iv_brush_color);         // 颜色块
        penButton = v.findViewById(R.id.pen);
        eraserButton = v.findViewById(R.id.eraser);
        redoButton = v.findViewById(R.id.redo);
        undoButton = v.findViewById(R.id.undo);
        clearButton = v.findViewById(R.id.clear);
        widthBar = v.findViewById(R.id.sb_brush_width);
        backIcon = v.findViewById(R.id.back_indraw);
        saveIcon = v.findViewById(R.id.save_indraw);
        eraserIcon = v.findViewById(R.id.iv_eraser);
        penIcon = v.findViewById(R.id.iv_pen);
        undoIcon = v.findViewById(R.id.iv_undo);
        redoIcon = v.findViewById(R.id.iv_redo);

        penButton.setOnClickListener(this);
        eraserButton.setOnClickListener(this);
        redoButton.setOnClickListener(this);
        undoButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        colorSwatch.setOnClickListener(this);
        backIcon.setOnClickListener(this);
        saveIcon.setOnClickListener(this);
    }

    /**
     * Pen starts selected, red is the starting color, and both history icons stay disabled until
     * onChanged reports history.
     */
    private void initDefaults() {
        penIcon.setSelected(true);
        redoIcon.setEnabled(false);
        undoIcon.setEnabled(false);
        paintColor = Color.RED;
        ((GradientDrawable) colorSwatch.getDrawable()).setColor(paintColor);

        // Progress is set before the max of 30; 15 lies within the SeekBar's default range of 100
        // anyway, and it matches the width 15 set in onCreateView.
        widthBar.setProgress(15);                   // 默认宽幅
        widthBar.setMax(30);                        // 最大幅度
        widthBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only the released position is applied; progress while dragging is ignored.
                brushWidth = seekBar.getProgress();
                drawImage.setPaintWidth(brushWidth);
            }
        });
    }

    /**
     * Opens a flower-style wheel starting at the current color; OK applies the chosen color,
     * cancel keeps the old one.
     */
    private void pickColor() {
        ColorPickerDialogBuilder
                .with(getContext())
                .initialColor(paintColor)
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(12)
                .setPositiveButton(android.R.string.ok, new ColorPickerClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                        applyPaintColor(selectedColor);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .build()
                .show();
    }

    @Override
    public void onChanged() {
        redoIcon.setEnabled(drawImage.canRedo());
        undoIcon.setEnabled(drawImage.canUndo());
    }

    /**
     * Scales the bitmap by the smaller of the two ratios so it keeps its aspect ratio and fits
     * both limits. For example, a 1080 px screen with 300dp = 900 px and a 400x300 bitmap gives
     * rates 2.7 and 3.0, so 2.7 is used and the view is 1080x810.
     */
    public void fitToView(Bitmap bitmap) {    //calculate size
        viewWidth = ScreenUtils.getScreenWidth(getActivity());
        viewHeight = ScreenUtils.dpToPx(getActivity(), 300.0F);
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
        float widthRate = viewWidth * 1.0f / bitmapWidth;
        float heightRate = viewHeight * 1.0f / bitmapHeight;
        float rate = widthRate < heightRate ? widthRate : heightRate;
        viewWidth = (int) (rate * bitmapWidth);
        viewHeight = (int) (rate * bitmapHeight);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_brush_color:
                pickColor();
                break;
            case R.id.pen:
                eraserIcon.setSelected(false);
                penIcon.setSelected(true);
                // Mode 1 goes with the pen button here, mode 2 with the eraser.
                drawImage.setMode(1);
                widthLabel.setText(getContext().getString(R.string.paint_width));
                widthLabel.invalidate();
                break;
            case R.id.eraser:
                eraserIcon.setSelected(true);
                penIcon.setSelected(false);
                drawImage.setMode(2);
                widthLabel.setText(getContext().getString(R.string.eraser_width));
                widthLabel.invalidate();
                break;
            case R.id.undo:
                undoIcon.setPressed(true);
                drawImage.undo();
                break;
            case R.id.redo:
                 redoIcon.setPressed(true);
                drawImage.redo();
                break;
            case R.id.clear:
                drawImage.clearAll();
                break;
            case R.id.back_indraw:
                // Leaving this way discards the drawing; the frame keeps its original bitmap.
                activity.onBackPressed();
               break;

            case R.id.save_indraw:

                // Replaces the current frame's bitmap, then refreshes its list item and the
                // preview before leaving.
                activity.frames.get(activity.currentFrame).setBitmap(drawImage.exportBitmap());
                activity.frameAdapter.notifyItemChanged(activity.currentFrame);
                activity.showFrame(activity.currentFrame);
                activity.onBackPressed();
               break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_draw, container, false);
        activity = (GifEditActivity)getActivity();
        if (activity.frames.isEmpty()) {
            // Restored by the system with a new editor, which loads its frames anew: it goes.
            getFragmentManager().beginTransaction().remove(this).commit();
            return null;
        }
        // currentFrame must index an existing frame.
        sourceBitmap = activity.frames.get(activity.currentFrame).getBitmap();
        fitToView(sourceBitmap);
        // A mutable copy, so DrawImage can paint on it without altering the frame until save.
        Bitmap bitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        drawImage = view.findViewById(R.id.draw_image);
        drawImage.setImageBitmap(bitmap);
        drawImage.setSize(viewWidth, viewHeight);
        drawImage.setMode(1);
        drawImage.setmCallback(this);
        drawImage.initialize();
        drawImage.setPaintWidth(15);
        bindViews(view);
        initDefaults();
        return view;
    }
}
