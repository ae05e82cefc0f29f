/*
 * Describes the base API host and lazily creates one HttpClient and one HttpsClient, each wrapping
 * the static KZ_API instance. Each call to getDefaultClient builds a new OkHttpClient, with the
 * host, the X-APP-Request-Token header read from the application, the user agent, and log support.
 */
package com.sohu.kuaizhan.wrapper.sdk.api;

import com.sohu.kuaizhan.wrapper.KZApplication;
import com.sohu.kuaizhan.wrapper.sdk.core.HttpClient;
import com.sohu.kuaizhan.wrapper.sdk.core.HttpsClient;
import com.sohu.kuaizhan.wrapper.sdk.core.OkHttpService;
import com.sohu.kuaizhan.wrapper.utils.NetworkUtils;
import com.squareup.okhttp.OkHttpClient;

/**
 * Kuaizhan base api
 */
public class KZApi extends BaseApi {
    private static final String KUAIZHAN_HOST = "api.kuaizhan.com";
    private static final String T1_HOST = "api.t1.com";

    @Override
    public String getHost() {
        return KUAIZHAN_HOST;
    }

    @Override
    public OkHttpClient getDefaultClient() {
        OkHttpService.Builder builder = new OkHttpService.Builder();
        // The request token is fetched when the client is built, not stored in this class.
        builder.addHost(getHost())
                .addToken("X-APP-Request-Token",KZApplication.getInstance().getRequestToken())
                .addUserAgent(NetworkUtils.getUserAgent())
                .addLogSupport();
        return builder.build();
    }

    static final KZApi KZ_API = new KZApi();
    static volatile HttpClient mHttpClient;

    public static HttpClient getHttpClient() {
        // The unlocked volatile check avoids synchronizing after the first creation; checking
        // again inside the lock keeps two threads from both constructing a client.
        if (mHttpClient == null) {
            synchronized (KZApi.class) {
                if (mHttpClient == null) {
                    mHttpClient = new HttpClient(KZ_API);
                }
            }
        }
        return mHttpClient;
    }

    static volatile HttpsClient mHttpsClient;

    public static HttpsClient getHttpsClient() {
        // Same double-checked creation as getHttpClient, guarded by the KZApi class lock.
        if (mHttpsClient == null) {
            synchronized (KZApi.class) {
                if (mHttpsClient == null) {
                    mHttpsClient = new HttpsClient(KZ_API);
                }
            }
        }
        return mHttpsClient;
    }
}
