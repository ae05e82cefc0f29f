/*
 * Builds the app's loading dialogs and keeps the server-configured loading style in a disk cache.
 * fetchLoadingInfo asks the server for the site's LoadingInfo. Types other than 1 are stored at
 * once as JSON; for type 1 an AsyncTask first downloads the GIF into the app cache directory, and
 * only a successful download is stored, together with its local path. createRefreshDialog reads
 * the stored record on every call: type 2 means no dialog, type 1 shows the downloaded GIF, and
 * any other type, or no record, keeps the layout's default look.
 */
package com.sohu.kuaizhan.wrapper.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sohu.kuaizhan.wrapper.KZApplication;
import com.sohu.kuaizhan.wrapper.R;
import com.sohu.kuaizhan.wrapper.sdk.ResultCallback;
import com.sohu.kuaizhan.wrapper.sdk.api.FSApi;
import com.sohu.kuaizhan.wrapper.sdk.model.LoadingInfo;
import com.sohu.kuaizhan.wrapper.sdk.service.ApplicationService;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;

import okio.BufferedSink;
import okio.Okio;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import retrofit.Call;

/**
 * Loading动画
 */
public class LoadingUtils {
    /**
     * Lazily created cache named "loading" that holds the JSON record under the key
     * "loading_info".
     */
    private static ACache mCache;

    /**
     * Creates the cache on first use with the given context and returns the same instance
     * afterwards; contexts passed later are ignored.
     */
    public static ACache getCache(Context context) {
        if (mCache != null) {
            return mCache;
        } else {
            mCache = ACache.get(context, "loading");
            return mCache;
        }
    }

    /**
     * Stored as JSON through Gson; localPath is set only for type 1, after the GIF download has
     * succeeded.
     */
    public static class LoadingInfoWrapper {
        String localPath;
        LoadingInfo loadingInfo;
    }

    /**
     * Upload progress dialog, sized to a 105dp square.
     */
    public static Dialog createUploadDialog(Context context) {
        View contentView = View.inflate(context, R.layout.loading_layout, null);
        final TextView loadingMessage = contentView.findViewById(R.id.loading_message);
        loadingMessage.setVisibility(View.VISIBLE);
        // Overriding show resets the message text before every display, not only the first.
        Dialog dialog = new Dialog(context, R.style.dialog) {
            @Override
            public void show() {
                loadingMessage.setText("正在上传");
                super.show();
            }
        };
        int size = DisplayUtil.dip2px(context, 105);
        dialog.setContentView(contentView, new ViewGroup.LayoutParams(size, size));
        return dialog;
    }

    /**
     * Returns null when the stored type is 2, so callers must handle a missing dialog.
     */
    public static Dialog createRefreshDialog(Context context, boolean cancelable) {
        LoadingInfoWrapper loadingInfoWrapper = getLoadingInfo();
        // type 2: no loading dialog
        if (loadingInfoWrapper != null && loadingInfoWrapper.loadingInfo.type == 2) {
            return null;
        }
        Dialog dialog = new Dialog(context, R.style.dialog);
        dialog.setCancelable(cancelable);

        View contentView = View.inflate(context, R.layout.loading_layout, null);
        // The refresh dialog shows only the animation, with no message.
        contentView.findViewById(R.id.loading_message).setVisibility(View.GONE);

        GifImageView gifImageView = contentView.findViewById(R.id.gif_loading);

        // type 1: custom gif downloaded to local cache
        if (loadingInfoWrapper != null && loadingInfoWrapper.loadingInfo != null
                && loadingInfoWrapper.loadingInfo.type == 1) {
            // The background is cleared so only the GIF shows; setBackground exists from API 16,
            // and older versions use setBackgroundDrawable.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    contentView.setBackground(null);
                } else {
                    contentView.setBackgroundDrawable(null);
                }

                // If the cached file is missing or unreadable, the IOException is swallowed and
                // the layout's default image stays.
                GifDrawable gifDrawable = new GifDrawable(new File(loadingInfoWrapper.localPath));
                gifImageView.setImageDrawable(gifDrawable);
            } catch (IOException e) {
            }
        }

        // An 85dp square, smaller than the upload dialog.
        int size = DisplayUtil.dip2px(context, 85);
        dialog.setContentView(contentView, new ViewGroup.LayoutParams(size, size));
        return dialog;
    }

    /**
     * Reads the cache on each call and returns null when nothing is stored or the JSON cannot be
     * parsed.
     */
    public static LoadingInfoWrapper getLoadingInfo() {
        return LoadingUtils.getLoadingInfoFromStore();
    }

    /**
     * Runs asynchronously. The stored record is replaced only on success, and for type 1 only
     * after the GIF download succeeds; any failure leaves the previous record in place.
     */
    public static void fetchLoadingInfo() {
        ApplicationService appService = FSApi.getHttpClient().getService(ApplicationService.class);
        Call<LoadingInfo> loadingInfoCall =
                appService.getLoadingInfo(KZApplication.getInstance().getSiteId());

        loadingInfoCall.enqueue(new ResultCallback<LoadingInfo>() {
            @Override
            public void onSuccess(LoadingInfo data) {
                // Types other than 1 need no file, so they are stored at once without a localPath.
                if (data.type != 1) {
                    LoadingInfoWrapper wrapper = new LoadingInfoWrapper();
                    wrapper.loadingInfo = data;
                    putLoadingInfoToStore(wrapper);
                } else {
                    // The GIF is downloaded off the main thread, and the record is stored in
                    // onPostExecute.
                    new LoadingGifTask().execute(data);
                }
            }

            @Override
            protected void onNetworkFailure(NetworkFailure f) {

            }

            @Override
            protected void onRequestFailure(RequestFailure f) {

            }

            @Override
            protected void onInterfaceFailure(InterfaceFailure f) {

            }
        });
    }

    /**
     * Downloads the GIF named by pic to "loading.gif" in the cache directory, overwriting any
     * earlier file. Returns a wrapper that points at the file, or null when pic is empty, the
     * status is not 200 or any exception occurs.
     */
    private static class LoadingGifTask extends AsyncTask<LoadingInfo, Void, LoadingInfoWrapper> {
        @Override
        protected LoadingInfoWrapper doInBackground(LoadingInfo... params) {
            if (params[0] == null || TextUtils.isEmpty(params[0].pic)) {
                return null;
            }

            OkHttpClient okHttpClient = new OkHttpClient();
            Request request = new Request.Builder().url(params[0].pic).build();
            try {
                Response response = okHttpClient.newCall(request).execute();
                if (response.code() == 200) {
                    File downloadedFile = new File(KZApplication.getInstance().
                            getCacheDir(), "loading.gif");
                    // Try-with-resources closes the sink, which flushes the buffered bytes to
                    // disk, even if writeAll throws.
                    try (BufferedSink sink = Okio.buffer(Okio.sink(downloadedFile))) {
                        sink.writeAll(response.body().source());
                    }

                    LoadingInfoWrapper wrapper = new LoadingInfoWrapper();
                    wrapper.loadingInfo = params[0];
                    wrapper.localPath = downloadedFile.getAbsolutePath();
                    return wrapper;
                }
                response.body().close();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return null;
        }

        /**
         * Runs on the main thread; a null result leaves the stored record untouched.
         */
        @Override
        protected void onPostExecute(LoadingInfoWrapper loadingInfoWrapper) {
            super.onPostExecute(loadingInfoWrapper);
            if (loadingInfoWrapper != null) {
                putLoadingInfoToStore(loadingInfoWrapper);
            }
        }
    }

    /**
     * Serializes the whole wrapper, localPath included, under "loading_info", replacing the
     * previous value.
     */
    private static void putLoadingInfoToStore(LoadingInfoWrapper loadingInfoWrapper) {
        Gson gson = new Gson();
        LoadingUtils.getCache(KZApplication.getInstance()).
                put("loading_info", gson.toJson(loadingInfoWrapper));
    }

    public static LoadingInfoWrapper getLoadingInfoFromStore() {
        String json = LoadingUtils.getCache(KZApplication.getInstance()).
                getAsString("loading_info");
        if (json == null) {
            return null;
        }
        Gson gson = new Gson();
        try {
            // An IOException while parsing yields null, the same result as having no record.
            return gson.getAdapter(LoadingInfoWrapper.class).fromJson(json);
        } catch (IOException e) {
            return null;
        }
    }
}
