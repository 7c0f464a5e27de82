/*
 * Settings screen that binds three checkboxes to boolean keys in the application's shared
 * preferences, saving each change as soon as it happens, and handles taps on the about and
 * clear-cache rows. The preferences object comes from AppBase in onCreate before initViews reads
 * it. Clearing the cache runs the disk cleanup on a worker thread, then uses a Handler made on the
 * main thread to close the waiting dialog a second later. The version label is refreshed from the
 * package manager on every resume.
 */
package com.talrenor.wificamera;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.media.cache.ThumbnailCache;

import com.talrenor.camarama.R;

public class AppSettingActivity extends BaseActivity implements View.OnClickListener{

    private SharedPreferences prefs;
    private CheckBox hardwareSwitch;
    private CheckBox audioTranscodeSwitch;
    private CheckBox autoUploadSwitch;
    private Handler handler;
    private TextView versionLabel;

    /**
     * Reads versionName of this app's own package; "0.0.0" is shown only when that package lookup
     * fails.
     */
    private String getAppVersion() {
        PackageInfo info;
        try {
            info = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "0.0.0";
        }

        return info.versionName;
    }

    // 打开关于界面
    private void openAbout() {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    // 清除磁盘缓存
    private void clearCache() {
        // The dialog opens before the thread starts and is closed through handler, because the
        // worker thread must not touch views; the 1000 ms delay keeps it up for at least a second
        // after the clearing returns.
        showWaitingDialog(getString(R.string.cache_clearing));
        Thread thread = new Thread() {
            @Override
            public void run() {
                ThumbnailCache.getInstance().clearDiskCache();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissWaitingDialog();
                    }
                }, 1000);
            }
        };

        thread.start();
    }

    private void initViews() {
        // 设置界面“清除本地缓存”、“版本更新”、“关于”、“我的照片/视频”等按钮的触发事件
        findViewById(R.id.set_clear_cache).setOnClickListener(this);
        findViewById(R.id.set_check_update).setOnClickListener(this);
        findViewById(R.id.set_about_btn).setOnClickListener(this);
        findViewById(R.id.set_my_upload).setOnClickListener(this);

        versionLabel = findViewById(R.id.set_version_label);

        // 硬件开关
        hardwareSwitch = findViewById(R.id.set_enable_hardware_switcher);
        // Defaults differ per key: hardware and auto-upload are checked (true) when never saved,
        // and audio transcode is unchecked (false). setChecked runs before each listener is
        // attached, so loading the saved state does not write it back.
        hardwareSwitch.setChecked(prefs.getBoolean("user_enable_hardware" , true));
        hardwareSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // 保存开关设置值
                prefs.edit().putBoolean("user_enable_hardware", isChecked).apply();
            }
        });

        // 音频转码开关
        audioTranscodeSwitch = findViewById(R.id.set_enable_audio_transcode);
        audioTranscodeSwitch.setChecked(prefs.getBoolean("user_enable_audio_transcode" , false));
        audioTranscodeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // 开关状态
                prefs.edit().putBoolean("user_enable_audio_transcode", isChecked).apply();
            }
        });

        // 自动上传开关
        autoUploadSwitch = findViewById(R.id.set_enable_auto_upload);
        autoUploadSwitch.setChecked(prefs.getBoolean("user_enable_auto_upload" , true));
        autoUploadSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // 保存开关
                prefs.edit().putBoolean("user_enable_auto_upload", isChecked).apply();
            }
        });
    }

    // “返回”按钮
    public void backAction(View view) {
        // Goes through onBackPressed so the layout's back button gets the same exit animation as
        // the system back key.
        onBackPressed();
    }

    // 退出设置界面
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Must follow super.onBackPressed, which finishes the activity, so that this fade-in and
        // right-out transition replaces the default one.
        overridePendingTransition(android.R.anim.fade_in, R.anim.right_out);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view id; ids without their own case fall to the default branch.
        switch (v.getId()) {
            case R.id.set_about_btn:
                openAbout();
                break;

            case R.id.set_clear_cache:
                clearCache();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched before setContentView and initViews because initViews reads the saved switch
        // states from it.
        prefs = AppBase.getInstance().getPrefs();
        setContentView(R.layout.app_setting_layout);
        // Created here on the main thread so that runnables posted from the cache-clearing thread
        // run on the UI thread.
        handler = new Handler();
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 设置界面的版本信息
        versionLabel.setText(getAppVersion());
    }

}
