/*
 * Compares the site's published app version with the installed one and installs updates through
 * the system DownloadManager. shouldCheck limits automatic checks to one per day using a timestamp
 * in shared preferences. checkVersion queries the server and, when an update is needed, shows a
 * confirm dialog whose positive button calls startDownload. startDownload enqueues the APK and
 * registers a receiver that opens the package installer on the saved file once that download
 * succeeds.
 */
package com.sohu.kuaizhan.wrapper.utils;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;

import com.sohu.kuaizhan.wrapper.KZApplication;
import com.sohu.kuaizhan.wrapper.R;
import com.sohu.kuaizhan.wrapper.sdk.ResultCallback;
import com.sohu.kuaizhan.wrapper.sdk.api.FSApi;
import com.sohu.kuaizhan.wrapper.sdk.model.Version;
import com.sohu.kuaizhan.wrapper.sdk.service.ApplicationService;

import java.io.File;

import retrofit.Call;

/**
 * 版本更新相关操作
 */

public class VersionUtils {
    /**
     * Preference key holding the time of the last check in milliseconds.
     */
    private static final String CHECK_SP = "check_time";

    /**
     * Saves the new time only when it returns true. Example: never checked means a stored time of
     * 0, so now minus 0 exceeds ONE_DAY and it returns true; a check 23 hours ago returns false
     * and leaves the time unchanged.
     */
    public static boolean shouldCheck(Context context) {
        long now = System.currentTimeMillis();
        if (now - getCheckTime(context) > ONE_DAY) {
            setCheckTime(context);
            return true;
        }

        return false;
    }

    private static void setCheckTime(Context context) {
        SharedPreferencesUtils.putLong(context, CHECK_SP, System.currentTimeMillis());
    }

    /**
     * 86,400,000 ms; the int product stays below 2^31, so it does not overflow before widening to
     * long.
     */
    private static final long ONE_DAY = 24 * 60 * 60 * 1000;

    private static long getCheckTime(Context context) {
        return SharedPreferencesUtils.getLong(context, CHECK_SP, 0);
    }

    /**
     * When manually is true, a toast confirms the app is up to date; automatic checks stay silent
     * when there is no update.
     */
    public static void checkVersion(final Activity activity, final boolean manually) {

        String siteId = KZApplication.getInstance().getSiteId();
        // Only the version code is filled in; needUpdate compares this object with the server's
        // Version.
        final Version installedVersion = new Version();
        installedVersion.versioncode = KZApplication.getInstance().getVersionCode();

        Call<Version> versionCall = FSApi.getHttpClient().getService(ApplicationService.class)
                .checkVersion(siteId);
        versionCall.enqueue(new ResultCallback<Version>(activity) {
            @Override
            public void onSuccess(final Version data) {
                if (installedVersion.needUpdate(data)) {
                    // The confirm button starts a download of the apkUrl from the server response.
                    DialogUtils.showDoubleButtonDialog(activity, null,
                            "\u68c0\u6d4b\u5230\u65b0\u7248\u672c",
                            "\u7acb\u5373\u4e0b\u8f7d",
                            "\u53d6\u6d88",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startDownload(activity, data.apkUrl);
                                }
                            }, null);
                } else if (manually) {
                    String versionName = KZApplication.getInstance().getVersionName();
                    // The installed version name is formatted into the message.
                    String message = String.format(
                            "\u5f53\u524d\u7248\u672c%s\uff0c\u5df2\u662f\u6700\u65b0\u7248\u672c",
                            versionName);
                    ToastUtils.showMessage(activity, message);
                }
            }
        });
    }

    /**
     * The file name is whatever follows the last '/' in the URL; for example, a URL ending in
     * "/b.apk" gives "b.apk", saved in the fixed subfolder of the public Downloads directory.
     */
    public static void startDownload(Context context, @NonNull String apkUrl) {
        String downloadFolderPath = "kuaizhan/cache";
        String downloadFilePath = apkUrl.substring(apkUrl.lastIndexOf('/') + 1);
        // Android 10+ takes only a standard public directory: the APK goes under Downloads
        String absolutePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" +
                downloadFolderPath + "/" + downloadFilePath;
        // Must match the destination given to the request below, because install opens this path
        // after the download completes.
        final File apkFile = new File(absolutePath);

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
        request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                downloadFolderPath + "/" + downloadFilePath);
        request.setTitle(KZApplication.getInstance().getAppname());
        request.setDescription(context.getString(R.string.download_notification_description));
        request.setMimeType("application/com.sohu.kuaizhan.download.apk");
        request.setVisibleInDownloadsUi(false);
        DownloadManager downloadManager = (DownloadManager)
                context.getSystemService(Context.DOWNLOAD_SERVICE);

        DownloadManagerPro mDownloadManagerPro = new DownloadManagerPro(downloadManager);

        // The receiver matches completion broadcasts against the id returned by enqueue.
        final long downloadId = downloadManager.enqueue(request);

        ApkDownloadCompletedReceiver receiver = new ApkDownloadCompletedReceiver(
                mDownloadManagerPro,
                downloadId,
                apkFile);

        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The receiver unregisters itself from this same context when its download completes.
        context.registerReceiver(receiver, intentFilter);
    }

    /**
     * Holds the download id and target file for one download.
     */
    private static class ApkDownloadCompletedReceiver extends BroadcastReceiver {
        private DownloadManagerPro mDownloadManagerPro;
        private long mDownloadId;
        private File mApkFile;

        ApkDownloadCompletedReceiver(DownloadManagerPro downloadManagerPro,
                                     long downloadId, File apkFile) {
            mDownloadManagerPro = downloadManagerPro;
            mDownloadId = downloadId;
            mApkFile = apkFile;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 is used when the broadcast carries no download id.
            long completeDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,
                    -1);
            // Broadcasts for other downloads are ignored. The receiver stays registered until its
            // own download arrives, then unregisters whatever the status.
            if (completeDownloadId == mDownloadId) {
                context.unregisterReceiver(this);
                // install is called only when the status query reports STATUS_SUCCESSFUL.
                if (mDownloadManagerPro.getStatusById(mDownloadId) == DownloadManager.STATUS_SUCCESSFUL
                        && install(context, mApkFile)) {
                }
            }
        }
    }

    /**
     * Returns false without launching anything when the file is missing or is not a regular file.
     */
    private static boolean install(Context context, @NonNull File apkFile) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (apkFile.exists() && apkFile.isFile()) {
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            // NEW_TASK is needed to start an activity from a non-activity context such as the
            // receiver's.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

            return true;
        } else {
            return false;
        }
    }
}
