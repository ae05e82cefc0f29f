/*
 * Wraps a Retrofit instance that decodes bodies with Gson and hands out service proxies for
 * interfaces such as ApplicationService. Either constructor fixes the base URL and OkHttp client
 * for the life of the object. getService creates each interface's proxy on its first request and
 * reuses it afterwards through the shared map.
 */
package com.sohu.kuaizhan.wrapper.sdk.core;

import com.sohu.kuaizhan.wrapper.sdk.api.BaseApi;
import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.ConcurrentHashMap;

import retrofit.GsonConverterFactory;
import retrofit.Retrofit;

public class HttpClient {
    /**
     * Maps each service interface to the proxy Retrofit built for it.
     */
    final ConcurrentHashMap<Class, Object> services = new ConcurrentHashMap<>();
    final Retrofit mRetrofit;

    public HttpClient(BaseApi api) {
        mRetrofit = new Retrofit.Builder()
                .client(api.getDefaultClient())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(api.getHttpBaseUrl())
                .build();
    }


    /**
     * Lets a caller supply its own base path and OkHttp client instead of the ones BaseApi
     * reports.
     */
    public HttpClient(String path,OkHttpClient httpClient) {
        mRetrofit = new Retrofit.Builder()
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(path)
                .build();
    }
    public Retrofit getRetrofit() {
        return mRetrofit;
    }

    // Service proxies are created once per interface and cached
    public <T> T getService(Class<T> service) {
        // If two threads both miss this check, putIfAbsent keeps whichever proxy was stored first,
        // so the get below returns the same instance to both.
        if(!services.containsKey(service)) {
            services.putIfAbsent(service, mRetrofit.create(service));
        }
        return (T) services.get(service);
    }
}
