/*
 * Uploads a local media file to an upload endpoint on the host of the page shown in a web
 * activity, and reports the resulting remote URL. Each of the four public entry points wraps a
 * Cordova callback context in an upload-task callback, then calls one shared generic routine. That
 * routine builds a task of the requested type by reflection, shows a cancellable loading dialog,
 * derives the endpoint from the page URL and starts the task. The dialog is dismissed before the
 * caller's callback runs.
 */
package org.apache.cordova.plugins.sdk.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;

import com.sohu.kuaizhan.wrapper.activity.KZWebActivity;
import com.sohu.kuaizhan.wrapper.utils.LoadingUtils;
import com.sohu.kuaizhan.wrapper.utils.ToastUtils;

import java.lang.reflect.Constructor;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.plugins.sdk.task.KZUploadTask;

public class UploadUtils {

    public UploadUtils() {}

    /**
     * The task type must declare a public (Activity, Callback) constructor, because getConstructor
     * finds only public ones. If construction or any later step throws, the catch block ends the
     * method with no dialog result and no callback.
     */
    public static <T extends KZUploadTask> void doUpload(final KZWebActivity activity, KZUploadTask.Callback callback, String clipPath, Class<T> tasktype) {
        final Dialog dialog = LoadingUtils.createUploadDialog(activity);
        // Wraps the caller's callback so that the loading dialog closes on both success and
        // failure before the result is passed on.
        KZUploadTask.Callback mUploadTaskCallBack = new KZUploadTask.Callback() {
                @Override
                public void onSuccess(String remoteUrl) {
                    dialog.dismiss();
                    callback.onSuccess(remoteUrl);
                }

                @Override
                public void onFailure() {
                    dialog.dismiss();
                    callback.onFailure();
                }
            };
        try {
            // Every task type is built through its (Activity, Callback) constructor
            Constructor<T> maker = tasktype.getConstructor(Activity.class, KZUploadTask.Callback.class);
            final T task = maker.newInstance(activity, mUploadTaskCallBack);
            // When the user cancels the dialog, the task is asked to cancel; the false argument
            // means a running upload is not interrupted.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface thedialog) {
                                                    task.cancel(false);
                                                }
                                            }
                    );
            dialog.show();
            String url = activity.getUrl();
            Uri pageUri = Uri.parse(url);
            String host = pageUri.getHost();
            String scheme = "https".equalsIgnoreCase(pageUri.getScheme()) ? "https" : "http";
            String uploadUrl = scheme + "://" + host + "/club/apiv1/me/upload";
            // A URL with no host, such as a relative or opaque one, produces a null host. The
            // upload is then skipped, and the wrapper reports failure, which also dismisses the
            // dialog.
            if (host != null) {
                task.execute(clipPath, uploadUrl);
            } else {
                mUploadTaskCallBack.onFailure();
            }
        } catch (Exception ignore) {

        }

    }

    /**
     * On success the Cordova call receives the remote URL. On failure only a toast is shown, and
     * the callback context gets no error.
     */
    public static void compressAndUploadPic(final KZWebActivity activity, final CallbackContext callbackContext, String clipPath) {
        final KZUploadTask.Callback mUploadTaskCallBack = new KZUploadTask.Callback() {
            @Override
            public void onSuccess(String remoteUrl) {
                callbackContext.success(remoteUrl);
            }

            @Override
            public void onFailure() {
                ToastUtils.showMessage(activity, "图片上传失败!");
            }
        };
        doUpload(activity, mUploadTaskCallBack, clipPath, KZUploadTask.CompressAndUploadPicTask.class);
    }

    /**
     * Unlike the picture variant, a null callback context is tolerated, so a success result can be
     * dropped.
     */
    public static void uploadAudio(final KZWebActivity activity, final CallbackContext callbackContext, String clipPath) {
        final KZUploadTask.Callback mUploadTaskCallBack = new KZUploadTask.Callback() {
            @Override
            public void onSuccess(String remoteUrl) {
                if (callbackContext != null){
                    callbackContext.success(remoteUrl);
                }
            }

            @Override
            public void onFailure() {
                ToastUtils.showMessage(activity, "音频上传失败!");
            }
        };
        doUpload(activity, mUploadTaskCallBack, clipPath, KZUploadTask.UploadAudioTask.class);
    }

    /**
     * Shares its failure toast text with uploadVideo and differs only in the task class it passes.
     */
    public static void compressAndUploadVideo(final KZWebActivity activity, final CallbackContext callbackContext, String clipPath) {
        final KZUploadTask.Callback mUploadTaskCallBack =  new KZUploadTask.Callback() {
            @Override
            public void onSuccess(String remoteUrl) {
                if (callbackContext != null) {
                    callbackContext.success(remoteUrl);
                }
            }

            @Override
            public void onFailure() {
                ToastUtils.showMessage(activity, "视频上传失败!");
            }
        };
        doUpload(activity, mUploadTaskCallBack, clipPath, KZUploadTask.CompressAndUploadVideoTask.class);
    }

    public static void uploadVideo(final KZWebActivity activity, final CallbackContext callbackContext, String clipPath) {
        final KZUploadTask.Callback mUploadTaskCallBack =  new KZUploadTask.Callback() {
            @Override
            public void onSuccess(String remoteUrl) {
                if (callbackContext != null) {
                    callbackContext.success(remoteUrl);
                }
            }

            @Override
            public void onFailure() {
                ToastUtils.showMessage(activity, "视频上传失败!");
            }
        };
        doUpload(activity, mUploadTaskCallBack, clipPath, KZUploadTask.UploadVideoTask.class);
    }
}
