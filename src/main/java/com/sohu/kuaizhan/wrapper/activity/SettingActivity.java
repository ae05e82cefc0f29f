/*
 * Settings screen that shows the installed version name and, when the check button is tapped, asks
 * VersionUtils for an update check with true as the second argument, while MainActivity's
 * launch-time check passes false.
 */
package com.sohu.kuaizhan.wrapper.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sohu.kuaizhan.wrapper.KZApplication;
import com.sohu.kuaizhan.wrapper.R;
import com.sohu.kuaizhan.wrapper.utils.VersionUtils;

/**
 * 设置：显示版本号，检查更新
 */
public class SettingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings);
        setContentView(R.layout.activity_setting);
        TextView version = findViewById(R.id.setting_version);
        // When the package lookup fails the version name is "", leaving only the label.
        version.setText("当前版本 " + KZApplication.getInstance().getVersionName());
        findViewById(R.id.setting_check).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VersionUtils.checkVersion(SettingActivity.this, true);
            }
        });
    }
}
