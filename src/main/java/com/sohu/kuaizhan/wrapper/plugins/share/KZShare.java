/*
 * Shares plain text through the system chooser. Values that page JS sets through shareFromSdk
 * replace the web view's title and URL until resetSdkShare clears them, and share reads them again
 * on each call.
 */
package com.sohu.kuaizhan.wrapper.plugins.share;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import org.apache.cordova.CordovaWebView;

/**
 * 分享：用系统分享面板分享当前页面，或页面JS设置的内容
 */
public class KZShare {
    private final CordovaWebView mAppView;
    private final Activity mActivity;

    // 页面JS设置的分享内容，null时用当前页面的
    private String mSdkTitle;
    private String mSdkDesc;
    private String mSdkUrl;

    private KZShare(CordovaWebView appView, Activity activity) {
        mAppView = appView;
        mActivity = activity;
    }

    public static KZShare create(CordovaWebView appView, Activity activity) {
        return new KZShare(appView, activity);
    }

    public void share() {
        // Only null falls back to the page; an empty string set by JS is used as it is.
        String title = mSdkTitle != null ? mSdkTitle : mAppView.getTitle();
        String url = mSdkUrl != null ? mSdkUrl : mAppView.getUrl();
        // The description and URL are joined with one space, so desc "看看" and url "u" give "看看 u";
        // a null or empty description leaves just the URL.
        String text = TextUtils.isEmpty(mSdkDesc) ? url : mSdkDesc + " " + url;

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        mActivity.startActivity(Intent.createChooser(intent, "分享"));
    }

    /**
     * 页面JS设置分享内容；trigger为true时立即分享。系统分享面板只分享文字，图片不用
     */
    public void shareFromSdk(String img, String title, String desc, String url, boolean trigger) {
        mSdkTitle = title;
        mSdkDesc = desc;
        mSdkUrl = url;
        if (trigger) {
            share();
        }
    }

    public void resetSdkShare() {
        mSdkTitle = null;
        mSdkDesc = null;
        mSdkUrl = null;
    }
}
