package com.lordavia.ad.adtuia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Addresses of the tuia ad server (the setting tuia_server) and the landing page opener.
 */
public class TuiaHelper {

    /**
     * The image of the float ad of the unit, or "" without unit or app key.
     */
    public static String buildFloatImageUrl(Context context, String unitId, String version, String appId) {
        if (TextUtils.isEmpty(unitId) || TextUtils.isEmpty(appId)) {
            return "";
        }
        return Uri.parse(context.getString(R.string.tuia_server)).buildUpon().appendPath("float")
                .appendQueryParameter("appKey", appId).appendQueryParameter("adslotId", unitId)
                .appendQueryParameter("version", version == null ? "" : version).build().toString();
    }

    /**
     * The landing page of the float ad of the unit, or "" without unit or app key.
     */
    public static String buildActivityUrl(Context context, String unitId, String appId) {
        if (TextUtils.isEmpty(unitId) || TextUtils.isEmpty(appId)) {
            return "";
        }
        return Uri.parse(context.getString(R.string.tuia_server)).buildUpon().appendPath("activity")
                .appendQueryParameter("appKey", appId).appendQueryParameter("adslotId", unitId)
                .build().toString();
    }

    public static void openWebPage(Activity activity, String url) {
        Intent intent = new Intent(activity, AdWebActivity.class);
        intent.putExtra("url", url);
        activity.startActivity(intent);
    }
}
