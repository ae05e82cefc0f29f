/*
 * Gives out cached Retrofit service proxies in the same way as HttpClient, but bound to the HTTPS
 * base URL that BaseApi reports. It uses that API's default OkHttp client and a Gson converter,
 * and it builds each interface's proxy lazily.
 */
package com.sohu.kuaizhan.wrapper.sdk.core;

import com.sohu.kuaizhan.wrapper.sdk.api.BaseApi;

import java.util.concurrent.ConcurrentHashMap;

import retrofit.GsonConverterFactory;
import retrofit.Retrofit;

/**
 * 用于进行https业务的Client
 */

public class HttpsClient {
    final ConcurrentHashMap<Class, Object> services = new ConcurrentHashMap<>();
    final Retrofit mRetrofit;

    public HttpsClient(BaseApi api) {
        mRetrofit = new Retrofit.Builder()
                .client(api.getDefaultClient())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(api.getHttpsBaseUrl())
                .build();
    }

    /**
     * Returns the cached proxy for the interface, creating it through Retrofit on the first call.
     */
    public <T> T getService(Class<T> service) {
        if (!services.containsKey(service)) {
            services.putIfAbsent(service, mRetrofit.create(service));
        }
        return (T) services.get(service);
    }

}
