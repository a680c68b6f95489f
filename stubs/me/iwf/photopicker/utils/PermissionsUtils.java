package me.iwf.photopicker.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

/**
 * Stand-in for the PhotoPicker library's permission checks (me.iwf.photopicker, not served): each
 * returns whether the permissions are granted and, if not, requests them with the code from
 * {@link PermissionsConstant}, so the result comes back to the caller.
 */
public class PermissionsUtils {

    public static boolean checkReadStoragePermission(Activity activity) {
        boolean granted = granted(activity, PermissionsConstant.PERMISSIONS_EXTERNAL_READ);
        if (!granted) {
            ActivityCompat.requestPermissions(activity, PermissionsConstant.PERMISSIONS_EXTERNAL_READ,
                    PermissionsConstant.REQUEST_EXTERNAL_READ);
        }
        return granted;
    }

    public static boolean checkReadStoragePermission(Fragment fragment) {
        return check(fragment, PermissionsConstant.PERMISSIONS_EXTERNAL_READ, PermissionsConstant.REQUEST_EXTERNAL_READ);
    }

    public static boolean checkWriteStoragePermission(Fragment fragment) {
        return check(fragment, PermissionsConstant.PERMISSIONS_EXTERNAL_WRITE, PermissionsConstant.REQUEST_EXTERNAL_WRITE);
    }

    public static boolean checkCameraPermission(Fragment fragment) {
        return check(fragment, PermissionsConstant.PERMISSIONS_CAMERA, PermissionsConstant.REQUEST_CAMERA);
    }

    private static boolean check(Fragment fragment, String[] permissions, int requestCode) {
        boolean granted = granted(fragment.getContext(), permissions);
        if (!granted) {
            fragment.requestPermissions(permissions, requestCode);
        }
        return granted;
    }

    private static boolean granted(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
