/*
 * Describes one API host and lazily creates one shared HttpClient and one HttpsClient, both around
 * the single static ClubApi instance. getDefaultClient builds a new OkHttpClient on each call,
 * with the host, the user agent, the application's cookie as a Cookie header, and log support.
 */
package com.sohu.kuaizhan.wrapper.sdk.api;

import com.sohu.kuaizhan.wrapper.KZApplication;
import com.sohu.kuaizhan.wrapper.sdk.core.HttpClient;
import com.sohu.kuaizhan.wrapper.sdk.core.HttpsClient;
import com.sohu.kuaizhan.wrapper.sdk.core.OkHttpService;
import com.sohu.kuaizhan.wrapper.utils.NetworkUtils;
import com.squareup.okhttp.OkHttpClient;

public class ClubApi extends BaseApi {
    private static final String KUAIZHAN_HOST = "www.kuaizhan.com";
    private static final String T1_HOST = "www.t1.com";

    @Override
    public String getHost() {
        return KUAIZHAN_HOST;
    }

    @Override
    public OkHttpClient getDefaultClient() {
        OkHttpService.Builder builder = new OkHttpService.Builder();
        // The cookie is read from the application each time this runs, not when the class loads.
        builder.addHost(getHost())
                .addUserAgent(NetworkUtils.getUserAgent())
                .addHeader("Cookie", KZApplication.getInstance().mCookie)
                .addLogSupport();
        return builder.build();
    }

    /**
     * The one instance that both lazily created clients are built from.
     */
    static final ClubApi CLUB_API = new ClubApi();
    static volatile HttpClient mHttpClient;

    public static HttpClient getHttpClient() {
        // Double-checked locking: the volatile field lets this unlocked check skip the lock once
        // the client exists, and the second check inside the lock stops two racing threads from
        // each creating one.
        if (mHttpClient == null) {
            synchronized (ClubApi.class) {
                if (mHttpClient == null) {
                    mHttpClient = new HttpClient(CLUB_API);
                }
            }
        }
        return mHttpClient;
    }

    static volatile HttpsClient mHttpsClient;

    public static HttpsClient getHttpsClient() {
        // Same double-checked pattern as getHttpClient, under the same ClubApi class lock.
        if (mHttpsClient == null) {
            synchronized (ClubApi.class) {
                if (mHttpsClient == null) {
                    mHttpsClient = new HttpsClient(CLUB_API);
                }
            }
        }
        return mHttpsClient;
    }
}
