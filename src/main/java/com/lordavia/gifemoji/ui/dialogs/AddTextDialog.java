/*
 * Bottom-sheet dialog where the user composes a text sticker for GifEditActivity: the text (typed
 * or picked from a fixed reference list), its color, its typeface and one of five animation types.
 * For the normal type, the user also chooses which frames get the text. Choices are written
 * straight into the editor's public fields, so they persist after the dialog closes and seed it
 * the next time it opens. Pressing add builds a TextSticker from those fields and either attaches
 * it to the selected frames or registers it as an animated effect. The dialog then closes and asks
 * the editor to redraw.
 */
package com.lordavia.gifemoji.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.lordavia.gifemoji.R;
import com.lordavia.gifemoji.bean.EffectItem;
import com.lordavia.gifemoji.bean.TextItem;
import com.lordavia.gifemoji.ui.adapters.ReferenceListAdapter;
import com.lordavia.gifemoji.ui.activitys.ChooseTextFontActivity;
import com.lordavia.gifemoji.ui.activitys.GifEditActivity;
import com.lordavia.gifemoji.ui.views.TextInputDialog;
import com.lordavia.gifemoji.ui.views.sticker.TextSticker;
import com.lordavia.gifemoji.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Add text dialog.
 */
public class AddTextDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Position of the current typeface in the editor's typefaces list. It is sent to the font
     * chooser as the starting position and replaced by the chooser's result.
     */
    private int typefaceIndex;

    /**
     * Records what the select-all button did last, so its next press does the opposite.
     */
    private boolean allSelected;        // 是否全选了
    /**
     * Holds one child per editor frame, in frame order, so a child's index is its frame index.
     */
    private LinearLayout frameList;        // 帧的列表
    private TextSticker textSticker;
    private GifEditActivity editActivity;

    private ReferenceListAdapter adapter;
    private List<TextItem> referenceList = new ArrayList<>();
    private RecyclerView recyclerView;

    public int selectedTypeface;

    /**
     * Spinner position: 0 normal, 1 scale, 2 blink, 3 shake, 4 marquee. Only 0 places the sticker
     * on chosen frames; other values add it as an effect and hide the frame picker.
     */
    private int animationType;
    private HorizontalScrollView scrollView;

    public TextView textContent;
    private ImageView colorIcon;
    private ImageView categoryIcon;

    private LinearLayout chooseFramesLayout;
    private Button selectAllButton;

    /**
     * editActivity is set only through this factory. A fragment recreated by the system after
     * process death has it null and closes in onCreateView.
     */
    public static AddTextDialog newInstance(GifEditActivity editActivity) {
        AddTextDialog addTextDialog = new AddTextDialog();
        addTextDialog.editActivity = editActivity;
        return addTextDialog;
    }

    /**
     * Fills the list shown by the recycler view with the 22 strings reference_0 to reference_21,
     * in that order. A click on row n copies entry n into the editor text.
     */
    private void loadReferences() {
        // onCreateView calls this each time the dialog opens, so the list is refilled.
        referenceList.clear();
        referenceList.add(new TextItem(getActivity().getString(R.string.reference_0)));
        referenceList.add(new TextItem(getActivity().getString(R.string.reference_1)));
        referenceList.add(new TextItem(getActivity().getString(R.string.reference_2)));
        referenceList.add(new TextItem(getActivity().getString(R.string.reference_3)));
        referenceList.add(new TextItem(getActivity().getString(R.string.reference_4)));
        referenceList.add(new TextItem(getActivity().getString(R.string.reference_5)));
        referenceList.add(new TextItem(getActivity().getString(R.string.reference_6)));
        referenceList.add(new TextItem(getActivity().getString(R.string.reference_7)));
        referenceList.add(new TextItem(getActivity().getString(R.string.reference_8)));
        referenceList.add(new TextItem(getActivity().getString(R.string.reference_9)));
        referenceList.add(new TextItem(getActivity().getString(R.string.reference_10)));
        referenceList.add(new TextItem(getActivity().getString(R.string.reference_11)));
        referenceList.add(new TextItem(getActivity().getString(R.string.reference_12)));
        referenceList.add(new TextItem(getActivity().getString(R.string.reference_13)));
        referenceList.add(new TextItem(getActivity().getString(R.string.reference_14)));
        referenceList.add(new TextItem(getActivity().getString(R.string.reference_15)));
        referenceList.add(new TextItem(getActivity().getString(R.string.reference_16)));
        referenceList.add(new TextItem(getActivity().getString(R.string.reference_17)));
        referenceList.add(new TextItem(getActivity().getString(R.string.reference_18)));
        referenceList.add(new TextItem(getActivity().getString(R.string.reference_19)));
        referenceList.add(new TextItem(getActivity().getString(R.string.reference_20)));
        referenceList.add(new TextItem(getActivity().getString(R.string.reference_21)));
    }

    /**
     * Flips a frame button's selected state; addTextSticker reads that state to decide which
     * frames get the text.
     */
    private class FrameToggleListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            v.setSelected(!v.isSelected());
        }
    }

    /**
     * Buttons are 40 dp square with 10-pixel margins and padding. They are labeled from 1 but
     * tagged from 0: with three frames they read 1, 2, 3 and carry tags 0, 1, 2.
     */
    private void addFrameButtons() {
        int size = ScreenUtils.dpToPx(editActivity, 40.0F);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        params.gravity = Gravity.CENTER;
        params.setMargins(10, 10, 10, 10);

        for (int i = 0; i < editActivity.frames.size(); i++) {
            TextView button = new TextView(editActivity);
            button.setSelected(false);
            button.setTextColor(ContextCompat.getColor(editActivity, R.color.text_color_selector));
            button.setBackgroundResource(R.drawable.text_bg_selector);
            button.setTextSize(16);
            button.setGravity(Gravity.CENTER);
            button.setPadding(10, 10, 10, 10);
            button.setText(String.valueOf(i + 1));
            button.setTag(i);
            button.setOnClickListener(new FrameToggleListener());
            // The editor's current frame starts selected with its own highlight, so pressing add
            // without touching any button puts the text on that frame.
            if (i == editActivity.currentFrame) {
                button.setSelected(true);
                button.setBackgroundResource(R.drawable.current_text_bg_selector);
                button.setTextColor(ContextCompat.getColor(editActivity, R.color.blue));
            }
            frameList.addView(button, params);
        }
    }

    /**
     * The sticker is built from the editor's current text, color and typeface, not from the
     * textSticker field.
     */
    private void addTextSticker() {
        List<Integer> frameIndices = new ArrayList<>();
        // Child index i equals frame index i, as set up in addFrameButtons.
        for (int i = 0; i < frameList.getChildCount(); i++) {
            if (frameList.getChildAt(i).isSelected()) {
                frameIndices.add(i);
            }
        }

        TextSticker text = new TextSticker(editActivity);
        text.setDrawable(
                ContextCompat.getDrawable(editActivity, R.drawable.sticker_transparent_background));
        text.setTextColor(editActivity.mainColor);
        text.setText(editActivity.stickerText);
        text.setTypeface(editActivity.currentTypeface);

        text.resizeText();

        // Moves the editor to the first chosen frame: with buttons 3 and 5 selected (indices 2 and
        // 4), index 2 is shown afterwards. With nothing selected, the current frame is kept.
        if (!frameIndices.isEmpty()) {
            editActivity.currentFrame = frameIndices.get(0);
        }

        if (animationType == 0) {
            editActivity.attachSticker(text, frameIndices);
        } else {
            // 跑马灯
            if (animationType == 4) {
                // x方向上偏离位移
                int offsetX = new Random().nextInt(text.getWidth());
                // The marquee sticker starts shifted left. offsetX is random in [0, width), and
                // the shift subtracts the sticker width plus half the sticker view. With width
                // 200, offset 50 and a 1080-pixel view, x moves by 50 - (200 + 540) = -690.
                Matrix matrix = new Matrix();
                matrix.setTranslate(
                        offsetX - (text.getWidth() + editActivity.stickerView.getWidth() / 2), 0);
                text.setMatrix(matrix);
                text.resizeText();
            }
            EffectItem item = new EffectItem(animationType, text);
            editActivity.stickerView.addSticker(text, 2);
            editActivity.effects.add(item);
            // Read after the matrix is set, so the effect's start x includes the marquee offset.
            item.setStartX(text.getCenter().x);
            item.setMatrix(text.getMatrix());
        }
        // Dismissing leaves the editor field set, so the refresh calls after it still reach the
        // editor.
        dismiss();

        editActivity.refreshFrameList();
        editActivity.showFrame(editActivity.currentFrame);
    }

    @Override
    public int getTheme() {
        return R.style.ActionSheetDialogStyle;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 103 is the font chooser launched from the text_category button.
        if (resultCode == Activity.RESULT_OK && requestCode == 103) {
            // Falls back to index 0 when the chooser returns no position; the index must be valid
            // in editActivity.typefaces.
            typefaceIndex = data.getIntExtra("ChoosedTypeface", 0);
            editActivity.currentTypeface = editActivity.typefaces.get(typefaceIndex);
            selectedTypeface = typefaceIndex;
            editActivity.applyTypeface(editActivity.currentTypeface);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                dismiss();
                break;
            case R.id.add_text:
                addTextSticker();
                break;
            case R.id.text_content:
                TextInputDialog textEventDialog = new TextInputDialog(editActivity);
                textEventDialog.show();
                textEventDialog.setText(editActivity.stickerText);
                textEventDialog.setOnTextChangedListener(new TextInputDialog.OnTextChangedListener() {
                    @Override
                    public void onTextChanged(String content, int mainColor) {
                        // Empty text is ignored, leaving both the editor text and the color as
                        // they were.
                        if (!content.isEmpty()) {
                            editActivity.stickerText = content;
                            editActivity.mainColor = mainColor;
                            textContent.setText(content);
                        }
                    }
                });
                break;
            case R.id.text_color:
                // Opens a flower-wheel picker that starts at the editor's color. OK stores the new
                // color in the editor and repaints the swatch; Cancel changes nothing.
                ColorPickerDialogBuilder.with(editActivity)
                        .initialColor(editActivity.mainColor).wheelType(ColorPickerView.WHEEL_TYPE.FLOWER).density(12)
                        .setPositiveButton(android.R.string.ok, new ColorPickerClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int color, Integer[] allColors) {
                                editActivity.mainColor = color;
                                // The cast requires the swatch's drawable to be a
                                // GradientDrawable.
                                GradientDrawable gradientDrawable = (GradientDrawable) colorIcon
                                        .getDrawable();
                                gradientDrawable.setColor(editActivity.mainColor);
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).build().show();
                break;
            case R.id.text_category:
                Intent intent = new Intent(getActivity(), ChooseTextFontActivity.class);
                intent.putExtra("currentposition", typefaceIndex);
                // Started from the fragment, so the result comes back to this dialog's
                // onActivityResult.
                startActivityForResult(intent, 103);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (editActivity == null) {
            // Recreated by the system without newInstance: the editor loads its frames anew, so
            // the dialog closes.
            setShowsDialog(false);
            dismiss();
            return null;
        }
        // Refills the reference list before the adapter is built on it.
        loadReferences();
        View rootView = inflater.inflate(R.layout.fragment_add_text_dialog, container, false);
        this.setCancelable(true);
        textContent = rootView.findViewById(R.id.text_content);
        colorIcon = rootView.findViewById(R.id.text_color);
        categoryIcon = rootView.findViewById(R.id.text_category);
        frameList = rootView.findViewById(R.id.text_add_frame_list);
        chooseFramesLayout = rootView.findViewById(R.id.choose_frames);
        selectAllButton = rootView.findViewById(R.id.btn_select_all);
        scrollView = rootView.findViewById(R.id.scrollview);

        recyclerView = rootView.findViewById(R.id.recyclerview);
        LinearLayoutManager layoutManager =
                new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ReferenceListAdapter(referenceList);  // list is our reference list
        recyclerView.setAdapter(adapter);

        // Seeds the text and the color swatch from the editor, so a reopened dialog shows the last
        // choices.
        textContent.setText(editActivity.stickerText);
        GradientDrawable gradientDrawable = (GradientDrawable) colorIcon.getDrawable();
        gradientDrawable.setColor(editActivity.mainColor);
        textContent.setOnClickListener(this);
        colorIcon.setOnClickListener(this);
        categoryIcon.setOnClickListener(this);

        textSticker = new TextSticker(editActivity);
        textSticker.setDrawable(
                ContextCompat.getDrawable(editActivity, R.drawable.sticker_transparent_background));
        textSticker.setTextColor(editActivity.mainColor);
        textSticker.setText(editActivity.stickerText);
        textSticker.setTypeface(editActivity.currentTypeface);
        textSticker.resizeText();

        adapter.setClickListener(new ReferenceListAdapter.OnReferenceClickListener() {
            @Override
            public void onReferenceClick(int itemPosition) {
                // Picking a reference replaces the editor text but leaves color and typeface
                // unchanged.
                TextItem reference = referenceList.get(itemPosition);
                String refText = reference.getText();

                editActivity.stickerText = refText;
                textContent.setText(refText);
            }
        });

        // Frame-picker visibility follows the same rule the spinner listener applies, so a rebuilt
        // view matches the remembered animation type.
        if (animationType == 0) {
            frameList.setVisibility(View.VISIBLE);
            chooseFramesLayout.setVisibility(View.VISIBLE);
        } else {
            frameList.setVisibility(View.GONE);
            chooseFramesLayout.setVisibility(View.GONE);
        }

        /**
         * 选择动作类型
         */
        MaterialSpinner spinner = rootView.findViewById(R.id.spinner);
        // Item order fixes the animationType values, from position 0 normal through 4 marquee.
        spinner.setItems(getString(R.string.normal), getString(R.string.scale),
                getString(R.string.blink),
                getString(R.string.shake), getString(R.string.marquee));
        spinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<String>() {

            @Override
            public void onItemSelected(MaterialSpinner materialSpinner, int position, long id, String item) {
                animationType = position;
                int vis;
                if (animationType == 0) {
                    vis = View.VISIBLE;
                } else {
                    vis = View.GONE;
                }
                frameList.setVisibility(vis);
                chooseFramesLayout.setVisibility(vis);
            }
        });

        // Reset each time the view is built, since addFrameButtons starts with only the current
        // frame selected.
        allSelected = false;
        addFrameButtons();

        rootView.findViewById(R.id.cancel).setOnClickListener(this);
        rootView.findViewById(R.id.add_text).setOnClickListener(this);
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label shows the next action. On the first press allSelected is false, so
                // every frame becomes selected and the label turns to deselect all. Taps on single
                // frames do not change allSelected.
                selectAllButton.setText((allSelected) ? getString(R.string.select_all) :
                        getString(R.string.deselect_all));
                for (int i = 0; i < frameList.getChildCount(); i++) {
                    View v = frameList.getChildAt(i);
                    if (allSelected) v.setSelected(false);
                    else v.setSelected(true);
                }
                allSelected = !allSelected;
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog() returns null when the fragment is not shown as a dialog, as after
        // onCreateView turns that off.
        if (dialog != null) {
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            Window window = dialog.getWindow();
            // Pins the window to the bottom edge at full width, with its height fitting the
            // content.
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

}
