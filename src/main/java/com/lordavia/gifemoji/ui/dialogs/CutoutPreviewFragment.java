/*
 * Shows the cutout bitmap held by CutoutActivity, read once when the view is created. Back returns
 * to the cutout screen, and finish saves the bitmap as a PNG in the sticker directory and ends the
 * activity with a result.
 */
package com.lordavia.gifemoji.ui.dialogs;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lordavia.gifemoji.R;
import com.lordavia.gifemoji.ui.activitys.CutoutActivity;
import com.lordavia.gifemoji.utils.FileUtils;

import java.io.File;

public class CutoutPreviewFragment extends Fragment implements View.OnClickListener {
    private ImageView imageView;
    private Bitmap bitmap;

    public CutoutPreviewFragment() {
        // Required empty public constructor
    }

    /**
     * If the host is not a CutoutActivity, bitmap keeps its previous value, null at first, and the
     * image view shows that.
     */
    private void loadBitmap(){
        if (getActivity() instanceof CutoutActivity){
            bitmap = ((CutoutActivity)getActivity()).getBitmap();
        }
        imageView.setImageBitmap(bitmap);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
                if (getActivity() instanceof CutoutActivity){
                    ((CutoutActivity)getActivity()).showCutoutFragment(true);
                }
                break;
            case R.id.iv_finish:
                if (getActivity() instanceof CutoutActivity){
                    // A new file name is made for each save; with a null bitmap nothing is written
                    // and the activity stays open.
                    String fileName = FileUtils.createFileName("png");
                    File destFile = new File(FileUtils.getStickerDir(getContext()),fileName);
                    if (bitmap != null){
                        FileUtils.saveBitmap(bitmap,destFile.getAbsolutePath());
                        ((CutoutActivity)getActivity()).finishWithResult();
                    }
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_cut_priview,container,false);
        imageView = view.findViewById(R.id.iv_pic);
        loadBitmap();
        view.findViewById(R.id.back).setOnClickListener(this);
        view.findViewById(R.id.iv_finish).setOnClickListener(this);
        return view;
    }

}
