/*
 * Network helpers. The class builds and caches the User-Agent string from fixed client names and
 * the app's JS version, inflates the error view shown when a page cannot load, and reports whether
 * Wi-Fi is connected.
 */
package com.sohu.kuaizhan.wrapper.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.view.View;

import com.sohu.kuaizhan.wrapper.KZApplication;
import com.sohu.kuaizhan.wrapper.R;

/**
 * 网络相关工具类
 */

public class NetworkUtils {

    private static String mClientName = "KuaiZhanAndroidWrapper";
    private static String mNavi = "KZNativeNav/1.0";

    private static String mUserAgent;

    /**
     * Built on the first call and cached, so a later change to the JS version is not reflected.
     * Example: JS version "2.1" gives mNavi, a space, then mClientName + "/2.1".
     */
    public static String getUserAgent() {
        if (mUserAgent == null) {
            mUserAgent = generateUserAgent(mClientName, KZApplication.getInstance().getJsVersion());
        }
        return mUserAgent;
    }

    private static String generateUserAgent(String clientName, String version) {
        StringBuilder ua = new StringBuilder(mNavi).append(" ");
        ua.append(clientName).append("/").append(version);

        return ua.toString();
    }

    /**
     * Inflates the view with no parent, so the caller must attach it; the listener fires when the
     * reload button is tapped.
     */
    public static View getNetUnavilableView(Context context, View.OnClickListener listener) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View errView = inflater.inflate(R.layout.back_kz_webview_error, null);
        errView.findViewById(R.id.reload).setOnClickListener(listener);

        return errView;
    }

    /**
     * True only when Wi-Fi network info exists and its state is CONNECTED; mobile data alone gives
     * false.
     */
    public static boolean isWifi(Context context) {

        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return info != null && NetworkInfo.State.CONNECTED == info.getState();
    }
}
