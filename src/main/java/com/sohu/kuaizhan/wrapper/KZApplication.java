/*
 * Application subclass that stores itself in a static instance at creation, starts the push
 * client, statistics and the loading-screen fetch, and serves site settings read from string
 * resources. getInstance returns null until onCreate has run, so callers that run before
 * application creation see null. The two version getters share one package lookup and fall back to
 * 0 or an empty string when it fails.
 */
package com.sohu.kuaizhan.wrapper;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.sohu.kuaizhan.wrapper.statistics.StatisticsHelper;
import com.sohu.kuaizhan.wrapper.utils.LoadingUtils;
import com.sohu.kuaizhan.wrapper.utils.SharedPreferencesUtils;
import com.sohu.kzpush.api.KzPush;
import com.sohu.kzpush.exception.KzPushException;

/**
 * 快站应用：站点设置（字符串资源）与启动时的推送、统计、Loading设置
 */
public class KZApplication extends Application {
    /**
     * Set in onCreate and read by other classes through getInstance, e.g. TypeFaceManager for its
     * cache directory.
     */
    private static KZApplication mInstance;

    public String mCookie;
    public boolean mHasPush;

    public static KZApplication getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any setup below runs, so getInstance is usable from this point on.
        mInstance = this;
        try {
            // The access id resource must parse as a long; a non-numeric value throws
            // NumberFormatException, which the catch below does not handle.
            KzPush.initialize(this, Long.parseLong(getString(R.string.push_access_id)),
                    getString(R.string.push_access_key));
        } catch (KzPushException e) {
            // A push init failure is only logged; statistics and loading setup still run.
            Log.e(KzPush.class.getSimpleName(), "KzPush initialize error", e);
        }
        new StatisticsHelper().onApplicationCreate();
        LoadingUtils.fetchLoadingInfo();
    }

    public String getSiteId() {
        return getString(R.string.site_id);
    }

    /**
     * @param forLoad 用于加载（true）或比较（false）；两者都是站点首页
     */
    public String getHomePage(boolean forLoad) {
        return getString(R.string.home_page);
    }

    public String getAppname() {
        return getString(R.string.app_name);
    }

    public String getRequestToken() {
        return getString(R.string.request_token);
    }

    /**
     * 已登录用户的access_token
     */
    public String getAccontRequestToken() {
        // Reads from the shared "kuaizhan_wrapper" preferences through SharedPreferencesUtils;
        // empty string when no user token has been saved.
        return SharedPreferencesUtils.getString(this, "access_token", "");
    }

    public String getJsVersion() {
        return getString(R.string.js_version);
    }

    public int getVersionCode() {
        PackageInfo info = getPackageInfo();
        return info == null ? 0 : info.versionCode;
    }

    public String getVersionName() {
        PackageInfo info = getPackageInfo();
        return info == null ? "" : info.versionName;
    }

    private PackageInfo getPackageInfo() {
        try {
            // Flags 0 asks for basic package info only; NameNotFoundException yields null, which
            // the version getters map to 0 and "".
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
