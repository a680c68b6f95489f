/*
 * Shared base for the app's screens. On creation it records half the display size in pixels. It
 * also offers helpers that later code calls when needed: building a styled progress dialog,
 * checking and requesting storage write access, and listing GIF images from the device media store
 * as Photo objects. The permission helper only starts the request, and the answer comes back
 * through the activity's permission callback with the code the caller passed.
 */
package com.lordavia.gifemoji.ui.activitys;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lordavia.core.base.CoreBaseActivity;
import com.lordavia.gifemoji.R;
import com.lordavia.gifemoji.bean.Photo;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends CoreBaseActivity {
    private List<String> pathList;
    private String stickerFolder = "stickers";

    /**
     * Half the screen width and height in pixels, set in onCreate and zero before it.
     */
    public int halfWidth;
    public int halfHeight;

    /**
     * Returns the dialog unshown, so the caller decides when to show and dismiss it; the
     * indeterminate spinner uses the app's circle drawable.
     */
    public ProgressDialog createProgressDialog(Context context, String progressMsg,
                                               boolean canCancel) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog
                .setIndeterminateDrawable(ContextCompat.getDrawable(context, R.drawable.circle_progressbar));
        progressDialog.setCancelable(canCancel);
        progressDialog.setMessage(progressMsg);
        return progressDialog;
    }

    /**
     * Returns true only when write access is already held. When it is missing, it starts a request
     * and returns false, so the caller must redo its work from onRequestPermissionsResult, which
     * receives resultCode as the request code.
     */
    protected boolean checkWritePermission(int resultCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.v("BaseActivity", "Permission is revoked");
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, resultCode);
                return false;
            } else {
                Log.v("BaseActivity", "Permission is granted");
                return true;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v("BaseActivity", "Permission is granted");
            return true;
        }
    }

    /**
     * Returns one Photo per media-store image whose path ends in .gif, newest first by date taken.
     * The list is empty, not null, when nothing matches or the query yields no cursor.
     */
    public List<Photo> queryGifs() {
        List<Photo> photoList = new ArrayList<>();
        Cursor imageCursor = null;
        try {
            imageCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                            MediaStore.Images.Media.ORIENTATION},
                    MediaStore.Images.Media.DATA + " like ?", new String[]{"%.gif"},
                    MediaStore.Images.Media.DATE_TAKEN + " desc");
            while (imageCursor != null && imageCursor.moveToNext()) {
                String path = imageCursor.getString(
                        imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                long id = imageCursor
                        .getLong(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
                int orientation = imageCursor.getInt(
                        imageCursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION));

                Photo photo = new Photo();
                photo.setGif(true);
                photo.setPhotoId(id);
                // Builds the content URI by appending the row id: id 42 gives the external images
                // URI followed by /42.
                photo.setMediaUri(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/" + id);
                photo.setData(path);
                photo.setOrientation(orientation);
                photoList.add(photo);
            }
        } finally {
            // Runs in finally, so the cursor is released even when reading a column throws.
            if (imageCursor != null) {
                imageCursor.close();
            }
        }
        return photoList;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pathList = new ArrayList<>();

        DisplayMetrics dm = getResources()
                .getDisplayMetrics();
        // Integer division drops the odd pixel: a 1080 by 1921 display gives 540 and 960.
        halfWidth = dm.widthPixels / 2;
        halfHeight = dm.heightPixels / 2;
    }


}
