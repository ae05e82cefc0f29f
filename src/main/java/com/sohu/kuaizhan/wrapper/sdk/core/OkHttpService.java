/*
 * Builds an OkHttpClient whose single interceptor adds the configured headers to requests for one
 * host and can log each call. The interceptor reads the Builder's host, header map and log flag on
 * every request rather than copying them, so Builder calls made after build still change clients
 * already built.
 */
package com.sohu.kuaizhan.wrapper.sdk.core;

import android.util.Log;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 构建各Api的OkHttpClient：给发往本Api主机的请求加上公共头
 */
public class OkHttpService {

    public static class Builder {
        private String mHost;
        private final Map<String, String> mHeaders = new LinkedHashMap<>();
        private boolean mLog;

        /**
         * The last call wins; with no host set, the headers go on every request.
         */
        public Builder addHost(String host) {
            mHost = host;
            return this;
        }

        public Builder addUserAgent(String userAgent) {
            return addHeader("User-Agent", userAgent);
        }

        public Builder addToken(String name, String token) {
            return addHeader(name, token);
        }

        // 值为null时不加
        public Builder addHeader(String name, String value) {
            // A repeated name replaces the earlier value but keeps its original position in the
            // LinkedHashMap.
            if (value != null) {
                mHeaders.put(name, value);
            }
            return this;
        }

        public Builder addLogSupport() {
            mLog = true;
            return this;
        }

        public OkHttpClient build() {
            OkHttpClient client = new OkHttpClient();
            client.interceptors().add(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();
                    if (mHost == null || mHost.equals(request.url().getHost())) {
                        Request.Builder builder = request.newBuilder();
                        for (Map.Entry<String, String> header : mHeaders.entrySet()) {
                            // header() replaces any value of the same name already on the request,
                            // so Builder headers override the caller's.
                            builder.header(header.getKey(), header.getValue());
                        }
                        request = builder.build();
                    }
                    Response response = chain.proceed(request);
                    if (mLog) {
                        // Logs the request as sent, with any added headers, together with the
                        // response code.
                        Log.d("OkHttpService", request.method() + " " + request.urlString() + " -> " + response.code());
                    }
                    return response;
                }
            });
            return client;
        }
    }
}
