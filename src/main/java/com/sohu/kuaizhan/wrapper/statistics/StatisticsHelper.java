/*
 * Reports install and daily-activity counts to the statistics endpoint when the app process is
 * created. onApplicationCreate runs two independent checks, each backed by a local file:
 * shouldSendNewInstall reads a preference flag and a list of installed site ids, and
 * shouldSendNewPv reads "siteId millis" lines. When a check passes, two fire-and-forget POSTs go
 * out, one tagged with this site's id and one with a network-wide trace id. Both checks update
 * their files as they run, so a second call in the same launch would normally return false.
 */
package com.sohu.kuaizhan.wrapper.statistics;

import com.sohu.kuaizhan.wrapper.KZApplication;
import com.sohu.kuaizhan.wrapper.sdk.api.PvApi;
import com.sohu.kuaizhan.wrapper.sdk.service.ApplicationService;
import com.sohu.kuaizhan.wrapper.utils.FileUtils;
import com.sohu.kuaizhan.wrapper.utils.LogUtils;
import com.sohu.kuaizhan.wrapper.utils.SharedPreferencesUtils;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

/**
 * App 服务器统计
 */

public class StatisticsHelper implements AppLifeCycleCallback {
    /**
     * Trace keys for the network-wide counter; sent with STATISTICS_TOTAL_TRACE_ID to choose which
     * total, new installs or active users, to count.
     */
    private static final String STATISTICS_TRACE_KEY_TOTAL_NEW = "new";
    private static final String STATISTICS_TRACE_KEY_TOTAL_ACTIVE = "active";
    // 全网维度
    private static final String STATISTICS_TOTAL_TRACE_ID = "total_android_wrapper";
    // 网站维度
    private static final String STATISTICS_SITE_NEW_TRACE_ID = "new_android_wrapper";
    /**
     * Per-site trace ids; requests pair these with the site id as the trace key.
     */
    private static final String STATISTICS_SITE_ACTIVE_TRACE_ID = "active_android_wrapper";

    /**
     * The two checks are independent, so a first launch reports both a new install and an
     * activity.
     */
    @Override
    public void onApplicationCreate() {
        if (shouldSendNewInstall()) {
            sendNewInstall();
        }

        if (shouldSendNewPv()) {
            sendNewPv();
        }
    }

    private void sendNewPv() {
        ApplicationService service = PvApi.getHttpClient().getService(ApplicationService.class);

        // Per-site activity: the trace id is the site-active id and the trace key is the current
        // site id.
        Call<Void> siteNewPvCall = service.postStatics(STATISTICS_SITE_ACTIVE_TRACE_ID, KZApplication.getInstance().getSiteId());
        // The callbacks are empty: every outcome, failure included, is ignored and nothing is
        // retried.
        siteNewPvCall.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Response<Void> response, Retrofit retrofit) {
            }

            @Override
            public void onFailure(Throwable t) {
            }
        });

        // Network-wide activity counter, keyed by "active" rather than by site.
        Call<Void> totalNewPv = service.postStatics(STATISTICS_TOTAL_TRACE_ID, STATISTICS_TRACE_KEY_TOTAL_ACTIVE);
        totalNewPv.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Response<Void> response, Retrofit retrofit) {
            }

            @Override
            public void onFailure(Throwable t) {
            }
        });
    }

    /**
     * Returns true when this site is not yet recorded on the device. Example: the file holds "a"
     * and "b" and the site is "c", so "c" is appended and true is returned; the next launch finds
     * "c" and returns false.
     */
    private boolean shouldSendNewInstall() {
        // The flag defaults to true when absent; when it is false the file is not read at all.
        // Nothing here writes the flag.
        boolean firstIn = SharedPreferencesUtils.getBoolean(
                KZApplication.getInstance(), "first_in", true);
        if (!firstIn) {
            return false;
        }

        try {
            // The install file can hold several site ids, one per line, so the check is made per
            // site rather than per device.
            List<String> installSiteIdList = FileUtils.readLines(FileUtils.getInstallFile(), "utf-8");
            for (String siteId : installSiteIdList) {
                LogUtils.d("installed site:" + siteId);
            }

            boolean haveInstalled = false;
            for (String siteId : installSiteIdList) {
                if (siteId.equals(KZApplication.getInstance().getSiteId())) {
                    haveInstalled = true;
                }
            }
            // The site is recorded before returning, so later launches see it as installed.
            if (!haveInstalled) {
                FileUtils.appendLine(FileUtils.getInstallFile(), "utf-8", KZApplication.getInstance().getSiteId());
            }
            return !haveInstalled;
        } catch (IOException e) {
            // An I/O error falls through to return true, so it counts as a new install.
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Decides whether the daily activity report is due, from the site's previous launch time kept
     * in the active file.
     */
    private boolean shouldSendNewPv() {
        String siteId = KZApplication.getInstance().getSiteId();
        long now = System.currentTimeMillis();
        try {
            File activeFile = FileUtils.getActiveFile();
            List<String> openList = FileUtils.readLines(activeFile, "utf-8");

            // Zero means no earlier record for this site was found.
            long lastTime = 0;
            for (String line : openList) {
                String[] record = line.split(" ");
                // Lines that do not split into exactly two fields are skipped; the first matching
                // site wins.
                if (record.length == 2) {
                    if (record[0].equals(siteId)) {
                        lastTime = Long.valueOf(record[1]);
                        break;
                    }
                }
            }
            // The current launch time is written before the decision, so the next launch measures
            // from this one.
            FileUtils.writeLine(activeFile, "utf-8", siteId + " " + now);

            if (lastTime == 0) {
                return true;
            } else {
                // 一天一次
                Calendar calendar = Calendar.getInstance();

                calendar.setTimeInMillis(now);
                int nowDay = calendar.get(Calendar.DAY_OF_MONTH);
                calendar.setTimeInMillis(lastTime);
                int lastDay = calendar.get(Calendar.DAY_OF_MONTH);

                // True if a full day has passed or the day of the month changed. Example: last
                // launch 23:50, now 00:10 the next day; only 20 minutes have passed, but the days
                // differ, so it returns true.
                return now - lastTime >= 86400000L || nowDay != lastDay;
            }

        } catch (IOException e) {
            // An unreadable file counts as due, so the report is sent.
            return true;
        }
    }

    /**
     * Reports the new install twice: once for this site and once to the network-wide "new"
     * counter.
     */
    private void sendNewInstall() {
        LogUtils.d("statistic new install " + KZApplication.getInstance().getSiteId());
        ApplicationService service = PvApi.getHttpClient().getService(ApplicationService.class);

        Call<Void> siteNewInstallCall = service.postStatics(
                STATISTICS_SITE_NEW_TRACE_ID, KZApplication.getInstance().getSiteId());
        siteNewInstallCall.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Response<Void> response, Retrofit retrofit) {
            }

            @Override
            public void onFailure(Throwable t) {
            }
        });

        // Network-wide new-install counter, keyed by "new" rather than by site.
        Call<Void> totalNewInstallCall = service.postStatics(
                STATISTICS_TOTAL_TRACE_ID, STATISTICS_TRACE_KEY_TOTAL_NEW);
        totalNewInstallCall.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Response<Void> response, Retrofit retrofit) {
            }

            @Override
            public void onFailure(Throwable t) {
            }
        });
    }
}
