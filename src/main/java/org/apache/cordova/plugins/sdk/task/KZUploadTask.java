/*
 * Uploads a local media file to a URL in the background and reports a string taken from the
 * server's JSON reply. Each subclass reads the local path from params[0] and the target URL from
 * params[1] in doInBackground. Where needed it first makes a smaller copy, with ffmpeg for video
 * or BitmapUtils for pictures, then calls the shared static doUpload, which posts a multipart form
 * and parses the reply into a model class. The model's data field is the task result, and
 * onPostExecute sends it to Callback.onSuccess, or calls onFailure when the result is null.
 */
package org.apache.cordova.plugins.sdk.task;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.netcompss.ffmpeg4android.GeneralUtils;
import com.netcompss.loader.LoadJNI;
import com.sohu.kuaizhan.wrapper.KZApplication;
import com.sohu.kuaizhan.wrapper.sdk.model.Audio;
import com.sohu.kuaizhan.wrapper.sdk.model.Picture;
import com.sohu.kuaizhan.wrapper.sdk.model.Video;
import com.sohu.kuaizhan.wrapper.statistics.CrashHandler;
import com.sohu.kuaizhan.wrapper.utils.BitmapUtils;
import com.sohu.kuaizhan.wrapper.utils.FileUtils;
import com.sohu.kuaizhan.wrapper.utils.LogUtils;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.Formatter;

/**
 * The String inputs are the local path and the upload URL, and the String result is the server's
 * data value or null.
 */
public abstract class KZUploadTask extends AsyncTask<String, Integer, String> {
    /**
     * May be null; each onPostExecute checks it before calling it.
     */
    protected Callback mCallback;
    protected Activity mActivity;

    public interface Callback {
        void onSuccess(String url);

        void onFailure();
    }

    public KZUploadTask(Activity activity, Callback callback) {
        mCallback = callback;
        mActivity = activity;
    }

    /**
     * Sends the file under the form field "file" with its own name and the given MIME type, then
     * parses the whole response body into clz with Gson. The call blocks, so it is only used from
     * doInBackground. An IOException is passed to CrashHandler and the method returns null. The
     * body is parsed whatever the HTTP status is.
     */
    private static <T> T doUpload(Activity context, File file, String to, String type, Class<T> clz) {
        RequestBody requestBody = RequestBody.create(MediaType.parse(type), file);

        RequestBody multipartBody = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addFormDataPart("file", file.getName(), requestBody)
                .build();
        Response response;
        String jsonStr = null;
        try {
            OkHttpClient client = new OkHttpClient();

            Request.Builder builder = new Request.Builder();
            builder.url(to).post(multipartBody);

            // A null or empty token sends the request with no Cookie header.
            if (!TextUtils.isEmpty(KZApplication.getInstance().getAccontRequestToken())) {
                builder.addHeader("Cookie", "access_token=" + KZApplication.getInstance().getAccontRequestToken());
            }

            Request request = builder.build();
            response = client.newCall(request).execute();

            Gson gson = new Gson();
            TypeAdapter<T> adapter = gson.getAdapter(clz);
            // The body is read completely and decoded as UTF-8 before parsing.
            jsonStr = new String(response.body().bytes(), "utf-8");

            return adapter.fromJson(jsonStr);
        } catch (IOException e) {
            CrashHandler.getInstance(context).handleException(e, true, false);
            e.printStackTrace();
        }

        return null;

    }

    public static class UploadAudioTask extends KZUploadTask {

        public UploadAudioTask(Activity activity, Callback callback) {
            super(activity, callback);
        }

        @Override
        protected String doInBackground(String... params) {
            // The same layout holds in every subclass: index 0 is the local file path and index 1
            // is the target URL.
            String realPath = params[0];
            String to = params[1];
            File file = new File(realPath);
            Audio res = doUpload(mActivity, file, to, "audio/*", Audio.class);
            if (res != null) {
                LogUtils.d(res.data);
            }
            // A null reply or an empty data field both count as failure and become a null result.
            if (res != null && !TextUtils.isEmpty(res.data)) {
                return res.data;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread after doInBackground; a null result means failure.
            if (mCallback != null) {
                if (result != null) {
                    mCallback.onSuccess(result);
                } else {
                    mCallback.onFailure();
                }
            }
        }
    }

    public static class UploadVideoTask extends KZUploadTask {

        public UploadVideoTask(Activity activity, Callback callback) {
            super(activity, callback);
        }

        @Override
        protected String doInBackground(String... params) {
            String realPath = params[0];
            String to = params[1];
            File file = new File(realPath);
            Video res = doUpload(mActivity, file, to, "video/*", Video.class);
            if (res != null) {
                LogUtils.d(res.data);
            }
            if (res != null && !TextUtils.isEmpty(res.data)) {
                return res.data;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (mCallback != null) {
                if (result != null) {
                    mCallback.onSuccess(result);
                } else {
                    mCallback.onFailure();
                }
            }
        }
    }

    public static class CompressAndUploadVideoTask extends KZUploadTask {

        public CompressAndUploadVideoTask(Activity activity, Callback callback) {
            super(activity, callback);
        }

        @Override
        protected String doInBackground(String... params) {
            String realPath = params[0];
            String to = params[1];

            // The transcoded output goes to a new file from FileUtils; this file is what gets
            // uploaded, not the source.
            File fileAfter = FileUtils.getOutputMediaFile(mActivity, 5);
            String finalAfter = fileAfter.getAbsolutePath();

            //WakeLock
            PowerManager pm = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while ffmpeg works, even if the screen
            // turns off; the finally below releases it on every exit from the try.
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VK_LOCK");
            wl.acquire();

            Formatter formatter = new Formatter();
            // -y overwrites the output, and the rest sets 360x480 frames at 30 fps, a 706k video
            // bitrate, a 48000 audio bitrate, 2 channels at 22050 Hz, and the mpeg4 codec.
            String cmd = formatter.format("ffmpeg -y -i %s -strict experimental -s 360x480 -r 30 -b 706k -ab 48000 -ac 2 -ar 22050 -vcodec mpeg4 %s",
                    realPath, finalAfter).toString();

            LoadJNI vk = new LoadJNI();

            // ffmpeg writes its log next to the output file
            String workFolder = finalAfter.substring(0, finalAfter.lastIndexOf("/") + 1);
            String vkLogPath = workFolder + "vk.log";
            // The old log is deleted first, so the status read after the run comes only from this
            // run.
            GeneralUtils.deleteFileUtil(vkLogPath);
            try {
                vk.run(GeneralUtils.utilConvertToComplex(cmd), workFolder, mActivity.getApplication().getApplicationContext());
            } catch (Exception e) {
                CrashHandler.getInstance(mActivity).handleException(e, true, false);
                e.printStackTrace();
                // A failed conversion returns null, which leads to onFailure, and nothing is
                // uploaded.
                return null;
            } finally {
                if (wl.isHeld())
                    wl.release();
            }
            String status = GeneralUtils.getReturnCodeFromLog(vkLogPath);

            // Only this exact status line counts as success; any other text stops here without
            // uploading.
            if (!status.equals("Transcoding Status: Finished OK")) {
                return null;
            }

            Video video = doUpload(mActivity, fileAfter, to, "video/*", Video.class);
            if (video != null && !TextUtils.isEmpty(video.data)) {
                return video.data;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (mCallback != null) {
                if (result != null) {
                    mCallback.onSuccess(result);
                } else {
                    mCallback.onFailure();
                }
            }
        }
    }

    public static class CompressAndUploadPicTask extends KZUploadTask {

        public CompressAndUploadPicTask(Activity activity, Callback callback) {
            super(activity, callback);
        }

        @Override
        protected String doInBackground(String... params) {
            String src = params[0];
            String to = params[1];

            LogUtils.d("src:" + src);
            File srcFile = new File(src);
            // The copy goes to <cache>/compress/<source name>, for example "/p/a.jpg" becomes
            // "<cache>/compress/a.jpg", so sources with the same name reuse the same path.
            String dstDirPath = mActivity.getCacheDir().getAbsolutePath() + File.separator + "compress";
            String dst = dstDirPath + File.separator + srcFile.getName();

            File dstDirFile = new File(dstDirPath);
            if (!dstDirFile.exists()) {
                // If the folder cannot be created, dst becomes src and the original is uploaded as
                // it is.
                if (!dstDirFile.mkdirs()) {
                    dst = src;
                }
            }

            try {
                // 没有压缩目录时上传原图，不能写在原图上
                if (!dst.equals(src)) {
                    // src and dst are passed to BitmapUtils.getThumbnail; whatever file is at dst
                    // is what gets uploaded.
                    BitmapUtils.getThumbnail(src, dst);
                }
            } catch (Exception e2) {
                CrashHandler.getInstance(mActivity).handleException(e2, true, false);
                // Any error while compressing is reported and the upload falls back to the
                // original file.
                dst = src;
            }
            File file = new File(dst);
            LogUtils.d("dst:" + dst);
            Picture res = doUpload(mActivity, file, to, "image/*", Picture.class);
            if (res != null) {
                LogUtils.d(res.toString());
            }
            if (res != null && !TextUtils.isEmpty(res.data)) {
                return res.data;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // The same success and failure handling as the other subclasses: a non-null data value
            // goes to onSuccess, null to onFailure.
            if (mCallback != null) {
                if (result != null) {
                    mCallback.onSuccess(result);
                } else {
                    mCallback.onFailure();
                }
            }
        }
    }

}
