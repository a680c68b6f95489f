/*
 * Bottom-sheet dialog that lets the user pick a sticker from disk and asset images and attach it
 * to chosen frames of the GifEditActivity that created it. onCreateView builds one toggle button
 * per activity frame, fills filePaths and wires a PicListAdapter grid whose taps call
 * selectSticker. The add button then calls addSticker, which reads the toggled frame buttons and
 * hands a DrawableSticker or GifDrawable to the activity. Selection state lives on the activity
 * (selectedStickerIndex, currentFrame), so it persists from one opening to the next. onCreateView
 * closes the dialog when the activity field is null.
 */
package com.lordavia.gifemoji.ui.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordavia.gifemoji.R;
import com.lordavia.gifemoji.ui.adapters.PicListAdapter;
import com.lordavia.gifemoji.ui.activitys.GifEditActivity;
import com.lordavia.gifemoji.ui.views.ConfirmDialog;
import com.lordavia.gifemoji.ui.views.sticker.DrawableSticker;
import com.lordavia.gifemoji.utils.FileUtils;
import com.lordavia.gifemoji.utils.ScreenUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import me.iwf.photopicker.utils.PermissionsUtils;
import pl.droidsonroids.gif.GifDrawable;

public class StickerPickerDialog extends DialogFragment implements View.OnClickListener {

    private static final String TAG = "ContentValues";
   	
    private ImageView categoryImage1;
    private ImageView categoryImage2;
    private ImageView categoryImage3;
    private ImageView categoryImage4;
    private ImageView categoryImage5;
    private ImageView categoryImage6;

    /**
     * Host editor set by newInstance; it supplies frames, currentFrame, selectedStickerIndex and
     * the sticker callbacks.
     */
    private GifEditActivity activity;
    /**
     * Disk sticker paths followed by asset paths; adapter positions index into this list.
     */
    private List<String> filePaths;
    /**
     * Position chosen for deletion, kept apart from activity.selectedStickerIndex so that deleting
     * does not change which sticker gets added.
     */
    private int selectedIndex;
    private RecyclerView stickerList;

    private String assetFolder;
    private PicListAdapter stickerAdapter;
    /**
     * newInstance sets this, but every selectSticker call replaces it, including the one in
     * onCreateView.
     */
    private boolean isGif=false;
    private LinearLayout frameList;
    private Button selectAllButton;
    private FloatingActionButton cutoutButton;
    private LinearLayout framesContainer;
    /**
     * Only the select-all handler flips this, so toggling single frames does not update it.
     */
    private boolean allSelected = false;

    /**
     * Decodes an image from the APK assets and returns null if the asset cannot be opened.
     */
    private Bitmap loadAssetBitmap(String assetPath){
        AssetManager asm = getResources().getAssets();
        Bitmap bm = null;
            try{
            InputStream is = asm.open(assetPath);
            bm = BitmapFactory.decodeStream(is);
            is.close();
        }catch (IOException ex){
            ex.printStackTrace();
        }
        return bm;
    }

    /**
     * The activity is kept in a plain field, not in the arguments, so it is null if the system
     * recreates this fragment, which then closes in onCreateView.
     */
    public static StickerPickerDialog newInstance(GifEditActivity activity, boolean isGif){
        StickerPickerDialog dialog = new StickerPickerDialog();
        dialog.activity = activity;
        dialog.isGif = isGif;
        return dialog;
    }
   

	/**
	 * Files from the sticker directory come first, then each entry of assetFolder with the folder
	 * prefixed, e.g. stickers/a.png. Asset positions therefore shift with the number of disk
	 * files. An IOException while listing assets keeps the disk entries already added.
	 */
	private void loadStickerFiles() {

		try{
			File folder = FileUtils.getStickerDir(getActivity().getApplicationContext());

			if(folder!=null&&folder.exists()){
				for (File f : folder.listFiles()){
					filePaths.add(f.getPath());
				}
			}

			String[] files = activity.getAssets().list(assetFolder);
			for (String file : files) {
				filePaths.add(assetFolder + File.separator + file);
			}
		}catch(IOException e){
			e.printStackTrace();
		}
		
	}

	/**
	 * Stores the index in activity.selectedStickerIndex, which the add button later reads. GIF stickers hide
	 * the frame picker because they are added through a separate path that does not use selected
	 * frames.
	 */
	private void selectSticker(int index) {
		activity.selectedStickerIndex = index;

        String ext = FileUtils.getFileExtension(filePaths.get(index));
        // The extension is compared in lower case, so .GIF also counts as a GIF.
        if(ext!=null&&ext.toLowerCase().endsWith("gif")) {
            frameList.setVisibility(View.GONE);
            framesContainer.setVisibility(View.GONE);
            isGif=true;
        }else{
            frameList.setVisibility(View.VISIBLE);
            framesContainer.setVisibility(View.VISIBLE);
            isGif=false;
        }

		// Cleared first so that only one grid item shows as selected.
		stickerAdapter.selectedItems.clear();
        stickerAdapter.selectedItems.put(index, true);
		stickerAdapter.notifyDataSetChanged();
    }

    private Bitmap loadFileBitmap(String path){
        return BitmapFactory.decodeFile(path);
    }

    /**
     * OK deletes the file at selectedIndex; Cancel only closes the confirmation.
     */
    private void confirmDelete(){
        ConfirmDialog confirm = new ConfirmDialog(activity);
        confirm.setCancelable(true);
        confirm.setCanceledOnTouchOutside(true);
        confirm.setTitle(getString(R.string.delete));
        confirm.setMessage(getString(R.string.dialog_text_delete));
        confirm.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteSelectedFile();
            }
        });

        confirm.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        confirm.show();
    }

    /**
     * A GIF sticker is opened by path from the activity's assets and shown from frame 0. Any other
     * image becomes a DrawableSticker attached to every frame whose button is toggled on.
     */
    private void addSticker(int index) {
        if(isGif){
            activity.currentFrame = 0;
            try {
                GifDrawable gif = new GifDrawable(activity.getAssets(), filePaths.get(index));
                activity.addGifSticker(gif);
            }catch (IOException e){
                Log.e(TAG,"======添加Gif失败:"+e.toString());
                e.printStackTrace();
            }
        }else {
            List<Integer> frameIndices = new ArrayList<>();
            // Child i of frameList is the button for frame i, because addFrameButtons adds them in
            // order, so the child position is the frame index.
            for (int i = 0; i < frameList.getChildCount(); ++i) {
                View v = frameList.getChildAt(i);
                if(v.isSelected()){
                    frameIndices.add(i);
                }
            }
            // With no frame toggled on, nothing is attached and the editor is not refreshed, but
            // onClick still dismisses the dialog.
            if(frameIndices.isEmpty())
                return;
            // The editor jumps to the first chosen frame; for example, frames 2 and 5 selected
            // give currentFrame 2.
            activity.currentFrame = frameIndices.get(0);

            // long paths point to files on disk, short ones to assets
            Bitmap bitmap;
            // An asset entry such as stickers/a.png is 14 characters, well under the threshold.
            if(filePaths.get(index).length()>50){
                bitmap = loadFileBitmap(filePaths.get(index));
            }else {
                bitmap = loadAssetBitmap(filePaths.get(index));
            }
            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
            DrawableSticker sticker = new DrawableSticker(drawable);
            activity.attachSticker(sticker, frameIndices);
        }
        // Runs on both paths so the editor redraws its frame list and the frame that now holds the
        // sticker.
        activity.refreshFrameList();
        activity.showFrame(activity.currentFrame);
    }
	
	/**
	 * Only regular files are deleted, and the dialog then closes. filePaths is built again in the
	 * next onCreateView, so the deleted entry is gone on reopening.
	 */
	private void deleteSelectedFile(){
        String selectedFilePath = filePaths.get(selectedIndex);
		File file = new File(selectedFilePath);
		if(file.isFile()) {
			file.delete();
			this.dismiss();
		}
	}

    /**
     * Adds one 40dp square toggle per frame, labelled from 1 (frame index 0 shows 1), with margins
     * and padding in raw pixels. The activity's current frame starts toggled on, with its own
     * background and blue text, so adding without touching the buttons targets that frame.
     */
    private void addFrameButtons() {

        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(
                        ScreenUtils.dpToPx(activity, 40),
                        ScreenUtils.dpToPx(activity, 40));
        params.gravity= Gravity.CENTER;
        params.setMargins(10, 10, 10, 10);
        for(int i=0;i<activity.frames.size();++i){


            TextView btn= new TextView(activity);
            btn.setSelected(false);
            btn.setTextColor(ContextCompat.getColor(activity,R.color.text_color_selector));
            btn.setBackgroundResource(R.drawable.text_bg_selector);
            btn.setTextSize(16);
            btn.setGravity(Gravity.CENTER);
            btn.setPadding(10,10,10,10);
            btn.setText(String.valueOf(i+1));
            btn.setTag(i);
            btn.setOnClickListener(new ToggleClickListener());
            if(i==activity.currentFrame){
                btn.setSelected(true);
                btn.setBackgroundResource(R.drawable.current_text_bg_selector);
                btn.setTextColor(ContextCompat.getColor(activity,R.color.blue));
            }
            frameList.addView(btn, params);
        }
    }

    /**
     * Started through the host activity with request code 101, so the picked image arrives in that
     * activity's onActivityResult and not in this fragment.
     */
    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        getActivity().startActivityForResult(intent, 101);
    }

    @Override
	  public int getTheme() {
        return R.style.ActionSheetDialogStyle;
    }

    /**
     * Flips a frame button's selected state; addSticker reads these states later.
     */
    private class ToggleClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            v.setSelected(!v.isSelected());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_sticker:
                // Uses the index stored by the last selectSticker call, then closes whether or not
                // a sticker was added.
                addSticker(activity.selectedStickerIndex);
                dismiss();
                break;
            // Each category jumps to a fixed position in filePaths, and selectSticker needs that
            // position to exist; category 6, for example, needs at least 231 entries.
            case R.id.category_1:
                stickerList.scrollToPosition(0);
                selectSticker(0);
                break;
            case R.id.category_2:
                stickerList.scrollToPosition(32);
                selectSticker(31);
                break;
            case R.id.category_3:
                stickerList.scrollToPosition(71);
                selectSticker(71);
                break;
            case R.id.category_4:
                stickerList.scrollToPosition(95);
                selectSticker(95);
                break;
            case R.id.category_5:
                stickerList.scrollToPosition(170);
                selectSticker(170);
                break;
            case R.id.category_6:
                stickerList.scrollToPosition(230);
                selectSticker(230);
                break;
            case R.id.cancel:
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (activity == null) {
            // Recreated by the system without newInstance: the editor loads its frames anew, so
            // the dialog closes.
            setShowsDialog(false);
            dismiss();
            return null;
        }

        View view =inflater.inflate(R.layout.fragment_sticker_list_dialog, container, false);
        frameList = view.findViewById(R.id.text_add_frame_list);
        framesContainer = view.findViewById(R.id.choose_frames);
        selectAllButton = view.findViewById(R.id.btn_select_all);
        cutoutButton = view.findViewById(R.id.fab_cutout);

        setCancelable(true);

        filePaths = new ArrayList<>();
        categoryImage1 = view.findViewById(R.id.category_1);
        categoryImage2 = view.findViewById(R.id.category_2);
        categoryImage3 = view.findViewById(R.id.category_3);
        categoryImage4 = view.findViewById(R.id.category_4);
        categoryImage5 = view.findViewById(R.id.category_5);
        categoryImage6 = view.findViewById(R.id.category_6);

        categoryImage1.setOnClickListener(this);
        categoryImage2.setOnClickListener(this);
        categoryImage3.setOnClickListener(this);
        categoryImage4.setOnClickListener(this);
        categoryImage5.setOnClickListener(this);
        categoryImage6.setOnClickListener(this);

        view.findViewById(R.id.cancel).setOnClickListener(this);
        view.findViewById(R.id.add_sticker).setOnClickListener(this);
           
        stickerList = view.findViewById(R.id.recyclerview);
        // Five columns, so each cell is a fifth of the screen width.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity().getApplicationContext(), 5);

		// On a 1080 px wide screen, width is 216; with 10dp at 3x density (30 px), thumbSize is
		// 186.
		int width = ScreenUtils.getScreenWidth(getActivity())/5;
		int padding = ScreenUtils.dpToPx(getActivity().getApplicationContext(),10);
		int thumbSize = width -padding;

        stickerList.setLayoutManager(layoutManager);
        this.assetFolder = "stickers";
        frameList.setVisibility(View.VISIBLE);
        framesContainer.setVisibility(View.VISIBLE);

        addFrameButtons();
        loadStickerFiles();

        stickerAdapter = new PicListAdapter(activity, filePaths);
        stickerAdapter.setThumbSize(thumbSize);
        stickerAdapter.selectedItems.clear();
        // The adapter must be constructed first, because selectSticker below also writes into its
        // selection map.
        stickerAdapter.selectedItems.put(activity.selectedStickerIndex, true);
        stickerAdapter.setThumbSize(ScreenUtils.getScreenWidth(activity)/5);
        stickerList.setAdapter(stickerAdapter);

        // Restores the last chosen sticker and sets the frame picker for its type; selectedStickerIndex must
        // be within the bounds of filePaths.
        selectSticker(activity.selectedStickerIndex);


        stickerAdapter.setActionListener(new PicListAdapter.OnPicActionListener() {
            @Override
            public void onItemClick(int position) {
                selectSticker(position);
            }

            @Override
            public void onDeleteClick(int position) {
                // Stored before asking, because the confirm handler calls deleteSelectedFile,
                // which reads this field.
                selectedIndex = position;
                String path = filePaths.get(position);
                File file = new File(path);
                // Only paths that exist as files prompt for deletion.
                if(file.exists()) {
                    confirmDelete();
                }
            }
        });

        stickerAdapter.selectItem(activity.selectedStickerIndex);

        cutoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without read storage permission, the tap does nothing further.
                if(!PermissionsUtils.checkReadStoragePermission(getActivity())){
                    return;
                }
                pickImage();
            }
        });

        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label is set from the old state, so it names the next action: the first tap
                // selects all frames and shows deselect_all.
                selectAllButton.setText(allSelected? getString(R.string.select_all):getString(R.string.deselect_all));
                for(int i=0;i<frameList.getChildCount();++i){
                    View v = frameList.getChildAt(i);
                    if(allSelected){
                        v.setSelected(false);
                    }else {
                        v.setSelected(true);
                    }
                }
                allSelected = !allSelected;
            }
        });
        
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Anchors the window at the bottom with full width and content height, so the dialog sits
        // as a bottom sheet, and a touch outside cancels it.
        Dialog dialog = getDialog();
        if (dialog != null) {
        	dialog.setCancelable(true);
        	dialog.setCanceledOnTouchOutside(true);
            Window window = dialog.getWindow();

            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
