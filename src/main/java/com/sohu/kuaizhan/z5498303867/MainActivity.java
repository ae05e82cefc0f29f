/*
 * Launcher activity: on creation it loads a URL passed by a push notification, or else the main
 * page, and starts a silent version check when VersionUtils allows. onNewIntent handles a push tap
 * while the activity already exists, loading the pushed URL in place.
 */
package com.sohu.kuaizhan.z5498303867;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.sohu.kuaizhan.wrapper.activity.KZWebActivity;
import com.sohu.kuaizhan.wrapper.utils.VersionUtils;
import com.sohu.kzpush.config.PushBuildConfig;

/**
 * 启动页：打开站点首页，或推送通知带来的页面；每天检查一次新版本
 */
public class MainActivity extends KZWebActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!openPushUrl(getIntent())) {
            showMainPage();
        }
        if (VersionUtils.shouldCheck(this)) {
            VersionUtils.checkVersion(this, false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Result ignored: an intent without a URL leaves the current page as it is.
        openPushUrl(intent);
    }

    private boolean openPushUrl(Intent intent) {
        String url = intent.getStringExtra(PushBuildConfig.CALLBACK_TO_APPS_URL);
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // Marks the page as opened from a push and hides the placeholder image before loading.
        mSource = SOURCE_PUSH;
        mPlaceHolderImageView.setVisibility(View.GONE);
        loadUrl(url);
        return true;
    }
}
