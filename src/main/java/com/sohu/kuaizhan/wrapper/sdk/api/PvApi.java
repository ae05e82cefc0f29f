/*
 * Describes the page-view API host. Each OkHttpClient built here carries the host, the user agent,
 * and log support, with no token or cookie header. Instead, a CookieManager over a
 * PersistentCookieStore accepts and keeps any cookies the server sets. One HttpClient and one
 * HttpsClient are created lazily around the static PV_API instance, locking on ClubApi.class.
 */
package com.sohu.kuaizhan.wrapper.sdk.api;

import com.sohu.kuaizhan.wrapper.KZApplication;
import com.sohu.kuaizhan.wrapper.sdk.core.HttpClient;
import com.sohu.kuaizhan.wrapper.sdk.core.HttpsClient;
import com.sohu.kuaizhan.wrapper.sdk.core.OkHttpService;
import com.sohu.kuaizhan.wrapper.sdk.core.PersistentCookieStore;
import com.sohu.kuaizhan.wrapper.utils.NetworkUtils;
import com.squareup.okhttp.OkHttpClient;

import java.net.CookieManager;
import java.net.CookiePolicy;

public class PvApi extends BaseApi {
    private static final String KUAIZHAN_HOST = "pv.kuaizhan.com";
    private static final String T1_HOST = "pv.kuaizhan.sohuno.com";

    @Override
    public String getHost() {
        return KUAIZHAN_HOST;
    }

    @Override
    public OkHttpClient getDefaultClient() {
        OkHttpService.Builder builder = new OkHttpService.Builder();
        builder.addHost(getHost())
                .addUserAgent(NetworkUtils.getUserAgent())
                .addLogSupport();

        OkHttpClient client = builder.build();
        // The cookie handler is attached to the built client, and ACCEPT_ALL means cookies from
        // any server are stored. The store is created from the application instance on each call.
        CookieManager cookieManager = new CookieManager(new PersistentCookieStore(KZApplication.getInstance()), CookiePolicy.ACCEPT_ALL);
        client.setCookieHandler(cookieManager);
        return client;
    }

    static final PvApi PV_API = new PvApi();
    static volatile HttpClient mHttpClient;

    public static HttpClient getHttpClient() {
        if (mHttpClient == null) {
            // The volatile check skips locking once the client exists. The lock is the ClubApi
            // class, so first creation here can wait on ClubApi's getters.
            synchronized (ClubApi.class) {
                if (mHttpClient == null) {
                    mHttpClient = new HttpClient(PV_API);
                }
            }
        }
        return mHttpClient;
    }

    static volatile HttpsClient mHttpsClient;

    public static HttpsClient getHttpsClient() {
        if (mHttpsClient == null) {
            // Same double-checked creation as the HTTP client, under the same ClubApi class lock.
            synchronized (ClubApi.class) {
                if (mHttpsClient == null) {
                    mHttpsClient = new HttpsClient(PV_API);
                }
            }
        }
        return mHttpsClient;
    }
}
