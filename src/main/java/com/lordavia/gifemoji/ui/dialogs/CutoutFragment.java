/*
 * Builds a sticker by cutting a photo to a chosen mask shape: the photo is loaded into PicView,
 * the user picks a mask from a grid, rotates, flips or zooms it, and the cutout is handed to
 * CutoutActivity for preview. The photo comes from the path argument or, later, from
 * showPickDialog, which checks permissions, starts the gallery or camera, and feeds the result
 * through onActivityResult into loadPicture. While PicView shows its add icon, meaning no photo
 * has loaded, every control except replace is ignored and mask selection does nothing.
 * onRequestPermissionsResult resumes the gallery or camera action after a grant.
 */
package com.lordavia.gifemoji.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lordavia.gifemoji.R;
import com.lordavia.gifemoji.bean.MaskOption;
import com.lordavia.gifemoji.resource.FrameIds;
import com.lordavia.gifemoji.ui.adapters.MaskAdapter;
import com.lordavia.gifemoji.ui.activitys.CutoutActivity;
import com.lordavia.gifemoji.ui.views.PicView;
import com.lordavia.gifemoji.utils.FileUtils;
import com.lordavia.gifemoji.utils.ScreenUtils;

import me.iwf.photopicker.utils.ImageCaptureManager;
import me.iwf.photopicker.utils.PermissionsUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CutoutFragment extends Fragment implements View.OnClickListener{
    /**
     * Activity request codes; onActivityResult tells camera and gallery results apart with these.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_GALLERY = 101;
    /**
     * Compared in onRequestPermissionsResult to resume the action that was waiting for a grant.
     */
    private static final int PERMISSION_REQUEST_CODE_CAMERA = 1;
    private static final int PERMISSION_REQUEST_CODE_GALLERY = 2;
    private static final int PERMISSION_REQUEST_CODE_WRITE = 3;

    /**
     * Created in onCreateView; remembers the path of the last capture so onActivityResult can read
     * it back.
     */
    private ImageCaptureManager captureManager;
    private PicView picView;
    /**
     * Initial photo path from the arguments; null means nothing is loaded at start.
     */
    private String picPath;
    private MaskAdapter adapter;
    /**
     * Built from the parallel FrameIds arrays, so list positions match adapter positions.
     */
    private List<MaskOption> masks;


    public CutoutFragment() {
        // Required empty public constructor
    }

    /**
     * The path is kept in the arguments Bundle, so the fragment keeps it when the system recreates
     * the fragment.
     */
    public static CutoutFragment newInstance(String path) {
        Bundle args = new Bundle();
        CutoutFragment fragment = new CutoutFragment();
        args.putString("pic_path",path);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The chosen image comes back to onActivityResult under REQUEST_GALLERY.
     */
    private void openGallery(){
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        startActivityForResult(intent, REQUEST_GALLERY);
    }

    private void loadPicture(String picPath){
        if (picPath != null) {
            int[] wh = FileUtils.getScaledSize(getContext(),picPath,720,720);
            RequestBuilder<Bitmap> request = Glide.with(this)
                    .asBitmap()
                    .load("file://" + picPath);
            request.override(wh[0], wh[1])
                    .fitCenter()
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            picView.setTouchable(true);
                            picView.setShowMask(true);
                            picView.setShowAddIcon(false);
                            picView.setBitmap(resource,0);
                        }
                    });
        }

    }

    /**
     * Item 0 is the gallery and item 1 the camera. When a permission check returns false the
     * action ends here, and onRequestPermissionsResult starts it after a grant.
     */
    private void showPickDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(true);
        builder.setItems(new CharSequence[]
                        {getString(R.string.menu_gallery), getString(R.string.menu_camera)},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        switch (which) {
                            case 0:
                                if (PermissionsUtils.checkReadStoragePermission(CutoutFragment.this)) {
                                    openGallery();
                                }
                                break;
                            case 1:
                                // The camera needs both camera and write permission, checked in
                                // that order.
                                if (!PermissionsUtils.checkCameraPermission(CutoutFragment.this)) {
                                    break;
                                }
                                if (!PermissionsUtils.checkWriteStoragePermission(CutoutFragment.this)) {
                                    break;
                                }

                                openCamera();
                        }
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Launches the capture intent for REQUEST_CAMERA; if building the intent fails or no app can
     * handle it, the trace is printed and no capture starts.
     */
    public void openCamera() {
        try {
            startActivityForResult(captureManager.dispatchTakePictureIntent(), REQUEST_CAMERA);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored. A camera result is read from captureManager; a
        // gallery result is turned from its content URI into a file path through the MediaStore
        // DATA column.
        if (resultCode == Activity.RESULT_OK) {
            String path = null;

            switch (requestCode) {
                case REQUEST_CAMERA:
                    path = captureManager.getCurrentPhotoPath();
                    break;
                case REQUEST_GALLERY:
                    Uri uri = data.getData();//得到uri，后面就是将uri转化成file的过程。

                    String[] proj = {MediaStore.Images.Media.DATA};
                    if (uri != null) {
                        Cursor actualimagecursor = getContext().getContentResolver().query(uri, proj, null, null, null);
                        if (actualimagecursor != null) {
                            int columnIndex = actualimagecursor.getColumnIndex(proj[0]);
                            // With no row or no path column, path stays null.
                            if (actualimagecursor.moveToFirst() && columnIndex >= 0) {
                                path = actualimagecursor.getString(columnIndex);
                            }

                            actualimagecursor.close();
                        }
                    }
                    break;

            }
            // A null path, as from an unresolved URI or an unknown request code, leaves the
            // current picture as it is.
            loadPicture(path);
        }
    }

    @Override
    public void onClick(View v) {
        // Until a photo has loaded, only the replace button reacts.
        if (picView.isShowAddIcon()&&v.getId() != R.id.btn_replace){
            return;
        }
        switch (v.getId()){
            case R.id.iv_finish:
                if (getActivity() instanceof CutoutActivity){
                    // The cutout is passed to the activity, which then switches to the preview
                    // screen.
                    Bitmap bitmap = picView.getCutout();
                    ((CutoutActivity)getActivity()).setBitmap(bitmap);
                    ((CutoutActivity)getActivity()).showPreviewFragment(false);
                }
                break;
            case R.id.btn_replace:
                showPickDialog();
                break;
            case R.id.btn_rotate:
                picView.rotate(90);
                break;
            case R.id.btn_flip_vertical:
                picView.flipVertical();
                break;
            case R.id.btn_flip_horizontal:
                picView.flipHorizontal();
                break;
            case R.id.btn_scale_big:
               picView.zoomIn();
                break;
            case R.id.btn_scale_small:
                picView.zoomOut();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            picPath = getArguments().getString("pic_path");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_cutout, container, false);
        captureManager = new ImageCaptureManager(getContext());
        picView = view.findViewById(R.id.picview);
        picView.setTouchable(false);
        picView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                picViewClick(v);
            }
        });
        // Square display: screen width less 20dp of margin on each side, e.g. 1080 px at density 3
        // gives 1080 - 2 * 60 = 960 px.
        int picViewSize = ScreenUtils.getScreenWidth(getActivity());
        picViewSize -= ScreenUtils.dpToPx(getContext(), 20.0F) * 2;
        picView.setDisplaySize(picViewSize, picViewSize);
        // Default mask before any grid selection.
        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.mask0_0);
        picView.setMaskDrawable(drawable);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
        masks = new ArrayList<>();
        // Indexes all three arrays by the length of maskIds.
        for (int i = 0; i < FrameIds.maskIds.length; i++) {
            masks.add(new MaskOption(FrameIds.maskIds[i], FrameIds.facesMaskIds[i], FrameIds.thumbIds[i]));
        }
        adapter = new MaskAdapter(getContext(), masks);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new MaskAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Mask choice is ignored until a photo has loaded.
                if (picView.isShowAddIcon()) {
                    return;
                }
                // Marks the tapped cell as selected, then swaps in that option's mask drawable and
                // its faces-mask resource.
                adapter.setCheckPosition(position);
                MaskOption maskOption = masks.get(position);
                int maskRid = maskOption.getMaskRid();
                int facesMaskRid = maskOption.getFacesMaskRid();
                Drawable drawable = ContextCompat.getDrawable(getContext(), maskRid);
                picView.setMaskDrawable(drawable);
                picView.setFacesMaskRid(facesMaskRid);
            }
        });

        // Called after picView is set up, since the load callback configures it.
        loadPicture(picPath);
        view.findViewById(R.id.iv_finish).setOnClickListener(this);
        view.findViewById(R.id.btn_replace).setOnClickListener(this);
        view.findViewById(R.id.btn_rotate).setOnClickListener(this);
        view.findViewById(R.id.btn_flip_horizontal).setOnClickListener(this);
        view.findViewById(R.id.btn_flip_vertical).setOnClickListener(this);
        view.findViewById(R.id.btn_scale_big).setOnClickListener(this);
        view.findViewById(R.id.btn_scale_small).setOnClickListener(this);
        return view;
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden){
            return;
        }
        picView.setShowMask(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result is checked; a denial does nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case PERMISSION_REQUEST_CODE_GALLERY:
                    openGallery();
                    break;
                case PERMISSION_REQUEST_CODE_CAMERA:
                case PERMISSION_REQUEST_CODE_WRITE:
                    // A grant for either camera permission rechecks both, so the camera opens only
                    // once both are held.
                    if (PermissionsUtils.checkWriteStoragePermission(this) && PermissionsUtils.checkCameraPermission(this)) {
                        openCamera();
                    }
                    break;
            }
        }
    }

    /**
     * Tapping the picture opens the picker only while the add icon is shown.
     */
    public void picViewClick(View view) {
        if (picView != null) {
            if (picView.isShowAddIcon()) {
                showPickDialog();
            }
        }
    }

}
