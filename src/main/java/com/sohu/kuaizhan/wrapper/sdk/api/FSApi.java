/*
 * Describes one API host whose clients send a request token. It lazily creates a single HttpClient
 * and a single HttpsClient, both around the static FS_API instance. getDefaultClient builds a new
 * OkHttpClient on each call, with the host, the X-APP-Request-Token header taken from the
 * application, the user agent, and log support.
 */
package com.sohu.kuaizhan.wrapper.sdk.api;

import com.sohu.kuaizhan.wrapper.KZApplication;
import com.sohu.kuaizhan.wrapper.sdk.core.HttpClient;
import com.sohu.kuaizhan.wrapper.sdk.core.HttpsClient;
import com.sohu.kuaizhan.wrapper.sdk.core.OkHttpService;
import com.sohu.kuaizhan.wrapper.utils.NetworkUtils;
import com.squareup.okhttp.OkHttpClient;

public class FSApi extends BaseApi {
    private static final String KUAIZHAN_HOST = "app.kuaizhan.com";
    private static final String T1_HOST = "t1.app.kuaizhan.sohuno.com";

    @Override
    public String getHost() {
        return KUAIZHAN_HOST;
    }

    @Override
    public OkHttpClient getDefaultClient() {
        OkHttpService.Builder builder = new OkHttpService.Builder();
        // The token is fetched from the application each time a client is built, so each build
        // uses the token current at that moment.
        builder.addHost(getHost())
                .addToken("X-APP-Request-Token",KZApplication.getInstance().getRequestToken())
                .addUserAgent(NetworkUtils.getUserAgent())
                .addLogSupport();
        return builder.build();
    }

    static final FSApi FS_API = new FSApi();
    static volatile HttpClient mHttpClient;

    public static HttpClient getHttpClient() {
        // The volatile read lets callers skip the lock once the client exists; the re-check under
        // the lock keeps creation to one client when threads race.
        if (mHttpClient == null) {
            synchronized (FSApi.class) {
                if (mHttpClient == null) {
                    mHttpClient = new HttpClient(FS_API);
                }
            }
        }
        return mHttpClient;
    }

    static volatile HttpsClient mHttpsClient;

    public static HttpsClient getHttpsClient() {
        // Same double-checked creation as the HTTP client, locking FSApi.class.
        if (mHttpsClient == null) {
            synchronized (FSApi.class) {
                if (mHttpsClient == null) {
                    mHttpsClient = new HttpsClient(FS_API);
                }
            }
        }
        return mHttpsClient;
    }
}
