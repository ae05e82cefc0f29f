/*
 * Describes the image API host. Each OkHttpClient it builds sends an access_token cookie only when
 * the application has an account token, and it keeps response cookies through a CookieManager
 * backed by a PersistentCookieStore. One HttpClient and one HttpsClient are created lazily around
 * the static PIC_API instance, locking on ClubApi.class.
 */
package com.sohu.kuaizhan.wrapper.sdk.api;

import android.text.TextUtils;

import com.sohu.kuaizhan.wrapper.KZApplication;
import com.sohu.kuaizhan.wrapper.sdk.core.HttpClient;
import com.sohu.kuaizhan.wrapper.sdk.core.HttpsClient;
import com.sohu.kuaizhan.wrapper.sdk.core.OkHttpService;
import com.sohu.kuaizhan.wrapper.sdk.core.PersistentCookieStore;
import com.sohu.kuaizhan.wrapper.utils.NetworkUtils;
import com.squareup.okhttp.OkHttpClient;

import java.net.CookieManager;
import java.net.CookiePolicy;

/**
 * 图片api
 */
public class PicApi extends BaseApi {
    private static final String CLUB_HOST = "club.kuaizhan.com";

    @Override
    public String getHost() {
        return CLUB_HOST;
    }

    @Override
    public OkHttpClient getDefaultClient() {
        OkHttpService.Builder builder = new OkHttpService.Builder();
        builder.addHost(getHost())
                .addUserAgent(NetworkUtils.getUserAgent())
                .addLogSupport();
        String token = KZApplication.getInstance().getAccontRequestToken();
        // TextUtils.isEmpty treats null and "" alike, so with no token the request carries no
        // Cookie header from this step.
        if (!TextUtils.isEmpty(token)) {
            builder.addHeader("Cookie", "access_token=" + token);
        }

        OkHttpClient client = builder.build();
        // The cookie handler is set after build() on the finished client. CookiePolicy.ACCEPT_ALL
        // keeps cookies from any server, and a new store is built from the application instance on
        // each call.
        CookieManager cookieManager = new CookieManager(new PersistentCookieStore(KZApplication.getInstance()), CookiePolicy.ACCEPT_ALL);
        client.setCookieHandler(cookieManager);
        return client;
    }

    static final PicApi PIC_API = new PicApi();
    static volatile HttpClient mHttpClient;

    public static HttpClient getHttpClient() {
        if (mHttpClient == null) {
            // The lock taken is ClubApi.class, shared with ClubApi's own getters; the null
            // re-check inside it still limits creation to one client.
            synchronized (ClubApi.class) {
                if (mHttpClient == null) {
                    mHttpClient = new HttpClient(PIC_API);
                }
            }
        }
        return mHttpClient;
    }

    static volatile HttpsClient mHttpsClient;

    public static HttpsClient getHttpsClient() {
        if (mHttpsClient == null) {
            // Same double-checked creation as getHttpClient, also under the ClubApi class lock.
            synchronized (ClubApi.class) {
                if (mHttpsClient == null) {
                    mHttpsClient = new HttpsClient(PIC_API);
                }
            }
        }
        return mHttpsClient;
    }
}
