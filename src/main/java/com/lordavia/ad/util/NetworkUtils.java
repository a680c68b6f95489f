/*
 * Reports whether the device has an active network that is connected or still connecting.
 */
package com.lordavia.ad.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    /**
     * 网络连接是否可用
     *
     * @return 是否可用
     */
    public static boolean isNetworkAvailable(Context context) {
        return isNetworkAvailable((ConnectivityManager) (context.getSystemService(Context.CONNECTIVITY_SERVICE)));
    }

    /**
     * 网络连接是否可用
     *
     * @return 是否可用
     */
    @SuppressLint("MissingPermission")
    public static boolean isNetworkAvailable(ConnectivityManager manager) {
        // A missing ConnectivityManager counts as no network, while a network that is still
        // connecting already counts as available.
        if (manager == null) return false;

        NetworkInfo info = manager.getActiveNetworkInfo();
        return (info != null && info.isConnectedOrConnecting());
    }
}
