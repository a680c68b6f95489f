/*
 * Shows read-only details of one GIF in a dialog. newInstance packs the GifInfo into the fragment
 * arguments under "_data", onCreateView inflates the layout, and onViewCreated reads the GifInfo
 * back to fill the path, formatted size, resolution and frame-count rows. Because the GifInfo
 * lives in the arguments, it is still available if the system recreates the fragment.
 */
package com.lordavia.gifemoji.ui.dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordavia.gifemoji.R;
import com.lordavia.gifemoji.bean.GifInfo;
import com.lordavia.gifemoji.utils.FileUtils;

import java.util.Locale;

public class GifInfoDialog extends DialogFragment {
    private TextView locationText;
    private TextView sizeText;
    private TextView resolutionText;
    private TextView framesText;

    /**
     * Arguments must be set before the fragment is attached, so callers pass the GifInfo through
     * this factory.
     */
    public static final DialogFragment newInstance(GifInfo gifinfo)
    {
        DialogFragment f = new GifInfoDialog();

        Bundle args = new Bundle();
        args.putParcelable("_data", gifinfo);
        f.setArguments(args);

        return f;
    }

    @Override
    public int getTheme(){
        return R.style.AppCompatAlertDialogStyle;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_gif_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        GifInfo gifInfo = getArguments().getParcelable("_data");
        locationText = view.findViewById(R.id.info_location);
        sizeText = view.findViewById(R.id.info_size);
        resolutionText = view.findViewById(R.id.info_resolution);
        framesText = view.findViewById(R.id.info_frames);

        locationText.setText(gifInfo.getPath());
        sizeText.setText(FileUtils.formatFileSize(gifInfo.getFileSize()));
        // A zero width or height hides the resolution row; its text, e.g. 0 x 240, is still set
        // but not shown.
        if(gifInfo.getWidth()==0||gifInfo.getHeight()==0) resolutionText.setVisibility(View.GONE);
        resolutionText.setText(String.format(Locale.getDefault(),"%1$d x %2$d", gifInfo.getWidth(), gifInfo.getHeight()));
        // In the same way, a frame count of 0 hides the frames row.
        if(gifInfo.getFrameCount()==0) framesText.setVisibility(View.GONE);
        framesText.setText(getString(R.string.frames, gifInfo.getFrameCount()));
    }
}
