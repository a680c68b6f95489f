/*
 * Lets the user either record a new video with a camera app or pick one from the device's videos,
 * then hands the resulting file path to CutFrameActivity. Each flow first asks for storage access,
 * and recording also asks for camera access. When a request is pending, onRequestPermissionsResult
 * resumes the flow and uses pickFromSystem to know which button started it. Request code 50 marks
 * a recording and 51 a pick, and onActivityResult tells them apart by these codes. The path of the
 * file a recording will write is kept in outputPath and survives recreation through the
 * saved-instance bundle.
 */
package com.lordavia.gifemoji.ui.activitys;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;

import com.lordavia.gifemoji.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import me.iwf.photopicker.utils.PermissionsConstant;

public class VideoActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Set by each button press before any permission request, so the permission callback can
     * continue the same flow.
     */
    private boolean pickFromSystem = false;        // 是否用系统视频
    private long previousClickTime = 0;            // 记录上次一次点击时间
    private long lastClickTime = 0;                // 记录最后一次点击时间

    private String outputPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        bindClickListeners();
        if (savedInstanceState != null) {
            // Restores the target file chosen before the camera app was launched; without it, a
            // result for code 50 would carry no path.
            outputPath = savedInstanceState.getString("outputPath");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("outputPath", outputPath);
    }

    /**
     * 给按钮加监听器
     */
    private void bindClickListeners() {
        findViewById(R.id.shootvideos).setOnClickListener(this);
        findViewById(R.id.sysvideos).setOnClickListener(this);
    }

    /**
     * 选择系统视频
     */
    private void pickSystemVideo() {
        // The picked item comes back in onActivityResult under request code 51.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");
        startActivityForResult(intent, 51);
    }


    /**
     * 为拍摄创建视频文件
     */
    private File createVideoFile() throws IOException {
        // Create a video file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH)
                .format(new Date());
        // Names the file from the current time to the second, as VID_ followed by yyyyMMdd_HHmmss
        // and .mp4, inside the shared Pictures folder.
        String videoFileName = "VID_" + timeStamp + ".mp4";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        // mkdir creates only the last folder level. If that folder cannot be made, the method
        // throws IOException before outputPath is touched.
        if (!storageDir.exists()) {
            if (!storageDir.mkdir()) {
                Log.e("TAG", "Throwing Errors....");
                throw new IOException();
            }
        }

        File video = new File(storageDir, videoFileName);
        // Sets outputPath as a side effect, so each call changes which file a later result for
        // code 50 reports.
        outputPath = video.getAbsolutePath();

        return video;
    }

    @Override
    public void onClick(View v) {
        // Each click is measured against the click just before it, whether that one was handled or
        // ignored. Clicks arriving 600 ms apart are therefore all dropped after the first.
        previousClickTime = lastClickTime;
        lastClickTime = System.currentTimeMillis();
        if (lastClickTime - previousClickTime < 1000) {
            // 快速点击
        } else {
            switch (v.getId()) {
                case R.id.shootvideos:
                    // 拍摄视频
                    pickFromSystem = false;
                    try {
                        // The && stops at the first missing permission, so only one request is
                        // raised at a time. When storage is missing, camera access is checked only
                        // after the storage answer arrives.
                        if (checkStoragePermission(this) && checkCameraPermission(this)) {
                            startActivityForResult(createCameraIntent(), 50);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.sysvideos:
                    pickFromSystem = true;
                    if (checkStoragePermission(this)) {
                        pickSystemVideo();
                    }
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read. A denial does nothing, and the user has to press a button
        // again.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case PermissionsConstant.REQUEST_EXTERNAL_WRITE:
                    // For the pick flow, the break sits inside the if. In the recording flow,
                    // control falls through to the camera case, which either starts recording or
                    // asks for camera access; that answer comes back under REQUEST_CAMERA.
                    if (checkStoragePermission(this) && pickFromSystem) {
                        pickSystemVideo();
                        // Cleared so a later storage grant does not reopen the picker.
                        pickFromSystem = false;
                        break;
                    }
                    // 否则继续拍摄视频
                case PermissionsConstant.REQUEST_CAMERA:
                    if (checkStoragePermission(this) && checkCameraPermission(this)) {
                        try {
                            startActivityForResult(createCameraIntent(), 50);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Returns whether camera access is held now. When it is missing, it also starts a request
     * whose answer arrives in onRequestPermissionsResult.
     */
    public boolean checkCameraPermission(Activity activity) {
        int permissionCheck = ContextCompat
                .checkSelfPermission(activity, Manifest.permission.CAMERA);
        boolean hasPermission = (permissionCheck == PackageManager.PERMISSION_GRANTED);

        if (!hasPermission) {
            // Request code 1 is matched in onRequestPermissionsResult. The permission array comes
            // from the picker library's PermissionsConstant.
            ActivityCompat.requestPermissions(activity, PermissionsConstant.PERMISSIONS_CAMERA, PermissionsConstant.REQUEST_CAMERA);
        }

        return hasPermission;
    }

    /**
     * Same contract as checkCameraPermission, for storage writes under REQUEST_EXTERNAL_WRITE.
     */
    public boolean checkStoragePermission(Activity activity) {
        int permissionCheck = ContextCompat
                .checkSelfPermission(activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean hasPermission = (permissionCheck == PackageManager.PERMISSION_GRANTED);

        if (!hasPermission) {
            ActivityCompat.requestPermissions(activity, PermissionsConstant.PERMISSIONS_EXTERNAL_WRITE, PermissionsConstant.REQUEST_EXTERNAL_WRITE);
        }

        return hasPermission;
    }

    @Override
    protected void onRelaunch() {
        super.onRelaunch();
        // Sends the user to SplashActivity with the resume action.
        openSplash();
    }

    /**
     * 创建拍摄intent
     */
    public Intent createCameraIntent() throws IOException {
        // When no app can handle video capture, no file is created and the intent is returned
        // without EXTRA_OUTPUT.
        Intent cameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            //create a file to save the video
            File videoFile = createVideoFile();

            Uri videoUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                String authority = getApplicationInfo().packageName + ".fileprovider";

                videoUri = FileProvider.getUriForFile(getApplicationContext(), authority, videoFile);
            } else {
                videoUri = Uri.fromFile(videoFile);
            }

            if (videoUri != null) {
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
            }
        }

        return cameraIntent;
    }

    public void openSplash() {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.setAction("MVT_ACTION_RESUME_SPLASH_SHOW");
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored.
        if (resultCode == Activity.RESULT_OK) {
            String out = null;

            switch (requestCode) {
                case 51:
                    // 系统视频
                    Uri videoUri = data.getData();
                    // Images.Media.DATA is the shared media column name for a file path, so it
                    // also reads the path of a video row.
                    String[] projection = {MediaStore.Images.Media.DATA};
                    if (videoUri != null) {
                        Cursor cursor = getContentResolver()
                                .query(videoUri, projection, null, null, null); //根据Uri从数据库中找
                        if (cursor != null) {
                            int columnIndex = cursor.getColumnIndex(projection[0]);
                            // With no row or no path column, nothing opens.
                            if (cursor.moveToFirst() && columnIndex >= 0) {
                                out = cursor.getString(columnIndex);//获取视频路径
                            }
                            cursor.close();
                        }
                    }
                    break;
                case 50:
                    // 拍摄视频
                    out = outputPath;
                    break;
            }
            if (out != null) {
                Intent intent = new Intent(this, CutFrameActivity.class);
                // CutFrameActivity receives operation 2 together with the video path.
                intent.putExtra("intent_gif_operation", 2);
                intent.putExtra("intent_img_path", out);
                startActivity(intent);
            }
        }
    }
}
