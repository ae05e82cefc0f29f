/*
 * Adapts Retrofit's callback into one success path and three kinds of failure. A successful
 * response goes first to the raw-response hook and, unless that hook returns true, to the typed
 * onSuccess. A non-success response has its error body parsed as JSON into an InterfaceFailure,
 * with RequestFailure as the fallback, while transport errors arrive through onFailure(Throwable)
 * as NetworkFailure. The final onFailure(Failure) routes each kind to an overridable handler whose
 * default shows the failure's text as a short toast while a context is still held.
 */
package com.sohu.kuaizhan.wrapper.sdk;

import android.content.Context;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.lang.ref.WeakReference;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public abstract class ResultCallback<T> implements Callback<T> {
    /**
     * Held weakly, so the callback does not keep the context alive. It is null after the no-arg
     * constructor, and then the default handlers show nothing.
     */
    WeakReference<Context> mContextRef;

    public ResultCallback(Context context) {
        mContextRef = new WeakReference<>(context);
    }

    public ResultCallback() {
    }

    @Override
    public void onResponse(Response<T> response, Retrofit retrofit) {
        if (response.isSuccess()) {
            // A true result from the raw hook marks the response as handled, so the typed body is
            // not delivered; the default hook returns false.
            if (!onSuccess(response.raw())) {
                onSuccess(response.body());
            }
        } else {
            try {
                Gson gson = new GsonBuilder().create();
                Failure failure = gson.fromJson(response.errorBody().string(), InterfaceFailure.class);
                // 空的错误内容解析为null
                onFailure(failure != null ? failure : new RequestFailure());
            } catch (IOException | JsonSyntaxException e) {
                // A body that cannot be read, or is not valid JSON, is reported the same way as an
                // empty one.
                onFailure(new RequestFailure());
            }
        }
    }

    public abstract void onSuccess(T result);

    public boolean onSuccess(com.squareup.okhttp.Response response) {
        return false;
    }

    @Override
    public void onFailure(Throwable t) {
        // Retrofit calls this when no HTTP response arrived, so the throwable is wrapped as it is
        // and not parsed.
        onFailure(new NetworkFailure(t));
    }

    /**
     * Final, so subclasses cannot change the routing. A plain Failure instance or null matches no
     * branch and reaches no handler.
     */
    public final void onFailure(Failure f) {
        if (f instanceof NetworkFailure) {
            onNetworkFailure((NetworkFailure) f);
        } else if (f instanceof RequestFailure) {
            onRequestFailure((RequestFailure) f);
        } else if (f instanceof InterfaceFailure) {
            onInterfaceFailure((InterfaceFailure) f);
        }
    }

    protected void onNetworkFailure(NetworkFailure f) {
        if (mContextRef != null && mContextRef.get() != null) {
            Toast.makeText(mContextRef.get(), f.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    protected void onRequestFailure(RequestFailure f) {
        if (mContextRef != null && mContextRef.get() != null) {
            Toast.makeText(mContextRef.get(), f.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    protected void onInterfaceFailure(InterfaceFailure f) {
        if (mContextRef != null && mContextRef.get() != null) {
            Toast.makeText(mContextRef.get(), f.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 错误基类
     */
    public static class Failure {
    }

    /**
     * 网络错误
     */
    public static final class NetworkFailure extends Failure {
        public Throwable throwable;

        public NetworkFailure(Throwable t) {
            this.throwable = t;
        }

        @Override
        public String toString() {
            return "网络错误";
        }
    }

    /**
     * 请求错误
     */
    public static final class RequestFailure extends Failure {

        @Override
        public String toString() {
            return "请求错误";
        }
    }

    /**
     * 接口错误
     */
    public static final class InterfaceFailure extends Failure {
        @SerializedName("ret")
        int ret;
        @SerializedName("msg")
        String msg;


        @Override
        public String toString() {
            // The toast text is the msg field from the server's JSON.
            return msg;
        }
    }
}
