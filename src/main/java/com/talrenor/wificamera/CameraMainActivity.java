/*
 * Hosts the camera workflow in one fragment container with three pages: 0 is the Wi-Fi device
 * list, 1 the live preview, and 2 device settings stacked over the preview. It starts on page 0,
 * and on resume with Wi-Fi connected it probes the camera after 500 ms. A successful probe
 * initializes the camera manager, registers an event relay that feeds CameraEventHandler, and
 * switches to the preview. currentPage tracks the visible page and steers back presses, rotation
 * and event handling. Disconnecting stops the player, unregisters listeners and shuts down camera
 * services on a worker thread, then finishes the activity through a posted runnable.
 */
package com.talrenor.wificamera;

import androidx.fragment.app.FragmentTransaction;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import app.camera.control.CameraManager;
import app.camera.control.EventRelay;
import app.device.settings.DeviceSettingsFragment;
import app.device.settings.PreviewFragment;
import app.device.settings.WifiListFragment;
import app.media.cache.MediaUtils;
import app.media.cache.WifiHelper;

import com.talrenor.camarama.R;
import com.talrenor.model.CameraProbeTask;

public class CameraMainActivity extends BaseActivity {

    private WifiListFragment deviceListFragment;
    private DeviceSettingsFragment deviceSettingFragment;
    private PreviewFragment previewFragment;

    /**
     * -1 means no page is shown yet, so the first showPage call is never skipped by the same-page
     * check.
     */
    private int currentPage = -1;
    private EventRelay eventRelay;
    private Handler handler = new Handler();

    private CameraEventHandler eventHandler;

    /**
     * Order matters: the manager is initialized before the relay registers its listeners, and the
     * event handler exists before the relay that delivers to it; showPage(1) then swaps the device
     * list for the preview.
     */
    private void initCamera() {
        CameraManager.getInstance().initialize();
        eventHandler = new CameraEventHandler();
        eventRelay = new EventRelay(eventHandler);
        eventRelay.registerMainListeners();
        showPage(1, null);
    }


    // 探测相机的网络是否连通
    public void probeCamera() {
        // Results 2 and 3 are handled the same way: dismiss the dialog, rescan Wi-Fi and show a
        // not-found toast. Each branch checks isFinishing, so no fragment or dialog work runs on
        // an activity that is already closing.
        CameraProbeTask task = new CameraProbeTask(new CameraProbeTask.ProbeListener() {
            @Override
            public void onProbeResult(int result) {  // 探测结果回调
                switch (result) {
                    case 1:  // 相机可用
                        // If the activity is already closing, the session the probe opened is
                        // closed again and the UI work skipped.
                        if (isFinishing()) {
                            CameraManager.getInstance().disconnect();
                        } else {
                            initCamera();
                            dismissWaitingDialog();
                        }
                        break;

                    case 2:  // 找不到相机
                    case 3:
                        if (!isFinishing()) {
                            dismissWaitingDialog();
                            deviceListFragment.scanWifi();  // 重新扫描wifi设备
                            MediaUtils.showToast(CameraMainActivity.this, getString(R.string.can_not_find_camera));
                        }
                        break;
                }
            }
        });

        task.execute(0);
    }

    // 断开与相机的连接
    public void disconnectCamera() {
        // Only the player selected by useHardwarePlayer is stopped. This method runs on a worker
        // thread when called from the back-press and disconnect-event paths.
        if (previewFragment.useHardwarePlayer) {
            previewFragment.hardwarePlayer.stop();
        } else {
            previewFragment.softwarePlayer.stop();
        }

        // eventRelay is null if initCamera never ran, for example when no probe succeeded.
        if (eventRelay != null) {
            eventRelay.unregisterMainListeners();
        }

        CameraManager.getInstance().stopServices();
        CameraManager.getInstance().disconnect();
    }

    public void showPage(int page, Bundle data) {
        // Repeat requests for the visible page are ignored; for example, calling showPage(1) while
        // the preview is shown does not rebuild it.
        if (currentPage == page) {
            return;
        }

        // Each fragment is created once and the same instance is reused on later visits to its
        // page.
        currentPage = page;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        switch (page) {
            case 0:  // wifi设备列表
                if (deviceListFragment == null) {
                    deviceListFragment = new WifiListFragment();
                }

                transaction.replace(R.id.device_main_container, deviceListFragment);
                break;

            case 1:  // 预览界面
                if (previewFragment == null) {
                    previewFragment = new PreviewFragment();
                }

                transaction.replace(R.id.device_main_container, previewFragment);
                break;

            case 2:  // 连上wifi设备后的设置界面
                if (deviceSettingFragment == null) {
                    deviceSettingFragment = new DeviceSettingsFragment();
                }

                // The settings page is added over the preview instead of replacing it and is put
                // on the back stack, so popBackStack in onBackPressed shows the preview again
                // without recreating it. The four animations cover enter, exit, pop-enter and
                // pop-exit.
                transaction.setCustomAnimations(R.anim.right_in, R.anim.abc_fade_out, R.anim.abc_fade_in, R.anim.right_out);
                transaction.add(R.id.device_main_container, deviceSettingFragment);
                transaction.addToBackStack("DeviceSetting");
                break;
        }

        transaction.commit();
    }

    // 系统返回按键
    @Override
    public void onBackPressed() {
        // The back action depends on currentPage, which showPage and the page-2 branch below keep
        // in step with the container.
        switch (currentPage) {

            case 1:  // 预览界面
                // While connected, back first collapses an expanded preview, then asks for
                // confirmation, and the return statements keep it from reaching finish(). Without
                // a connection, the activity closes at once.
                if (CameraManager.getInstance().isConnected()) {
                    // 预览界面放大查看时关闭放大效果
                    if (previewFragment.isExpanded()) {
                        previewFragment.setExpanded(false);
                        return;
                    }

                    // 确认是否断开相机
                    showCancelableDialog(getString(R.string.tips), getString(R.string.confirm_disconnect_camera), new BaseActivity.ConfirmCallback() {
                        @Override
                        public void onResult(boolean confirmed) {
                            if (confirmed) {
                                // 微交互：等待对话框
                                showWaitingDialog(getString(R.string.disconnecting));

                                // 后台断开相机
                                Thread thread = new Thread() {
                                    @Override
                                    public void run() {
                                        disconnectCamera();
                                        // Dismissing the dialog and finishing are posted through
                                        // eventHandler, bound to the looper of the thread that ran
                                        // initCamera, and run only after the blocking disconnect
                                        // has returned.
                                        eventHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // 微交互：关闭等待对话框
                                                dismissWaitingDialog();
                                                finish();

                                                // 微交互：退出动画
                                                overridePendingTransition(android.R.anim.fade_in, R.anim.bottom_gone);
                                            }
                                        });
                                    }
                                };

                                thread.start();
                            }
                        }
                    });
                    return;
                }

                finish();
                break;

            case 2:  // 连上wifi设备后的设置界面
                // 关闭设置界面后刷新预览界面
                getSupportFragmentManager().popBackStack();
                // popBackStack is asynchronous, so currentPage is set back to the preview by hand
                // and the preview is refreshed once settings closes.
                currentPage = 1;  // 预览模式
                previewFragment.refreshUi();
                break;

            case 0:
                finish();
                break;
        }
    }

    // 响应Activity的方向改变
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded only while the preview is the current page; on page 0 previewFragment may not
        // exist yet.
        if (currentPage == 1) {  // 根据屏幕方向设置预览界面的子控件
            previewFragment.onOrientationChanged(newConfig.orientation);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen stays on for the whole activity, including the device list, not only during
        // preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_camera_main);
        showPage(0, null);  // 显示wifi设备列表
    }

    @Override
    protected void onDestroy() {
        System.gc();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Probing starts only from the device list page, after a 500 ms delay on the field
        // handler; without a Wi-Fi connection the list rescans instead.
        if (currentPage == 0) {  // wifi设备列表
            if (WifiHelper.getInstance().isConnected()) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        probeCamera();
                    }
                }, 500);
            } else {
                if (deviceListFragment != null) {
                    deviceListFragment.scanWifi();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        dismissAlertDialog();
    }

    /**
     * Receives camera event codes in msg.what from the EventRelay. Battery and SD-card events
     * reach the preview only while it is the current page and exists, while the free-space,
     * time-lapse and disconnect events call the preview directly.
     */
    private class CameraEventHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {  // 监听相机事件发出来的信号
            super.handleMessage(msg);
            switch (msg.what) {

                case 4097:
                    if (currentPage == 1 && previewFragment != null) {
                        previewFragment.updateBatteryLevel();
                    }
                    break;

                case 4098:
                    if (CameraMainActivity.this == null) {
                        return;
                    }

                    if (currentPage == 1 && previewFragment != null) {
                        previewFragment.onSdCardFull();
                    }
                    break;

                case 4100:
                    previewFragment.updateFreeSpace();
                    break;

                case 4099:  // 视频录制关闭
                    Log.e("gkm", "EVENT_VIDEO_OFF");
                    break;

                case 4103:  // 视频录制开启
                    Log.e("gkm", "EVENT_VIDEO_ON");
                    break;

                case 4105:  // 延时摄影停止
                    Log.e("gkm", "EVENT_TIME_LAPSE_STOP");
                    previewFragment.onTimeLapseStopped();
                    break;

                case 4104:  // 相机断开
                    if (CameraMainActivity.this == null) {
                        return;
                    }

                    previewFragment.onCameraDisconnected();

                    // 提示相机已断开，确认后退出
                    showConfirmDialog(getString(R.string.tips), getString(R.string.camera_disconnect), new BaseActivity.ConfirmCallback() {
                        @Override
                        public void onResult(boolean confirmed) {
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    disconnectCamera();
                                    eventHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            finish();
                                            overridePendingTransition(android.R.anim.fade_in, R.anim.bottom_gone);  // 微交互
                                        }
                                    });
                                }
                            };

                            thread.start();
                        }
                    }, false);
                    break;

                // These codes are consumed without action, so they never reach the default branch.
                case 4101:
                case 4102:
                case 4107:
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }
}
