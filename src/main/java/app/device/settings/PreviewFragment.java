package app.device.settings;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.camera.control.CameraControl;
import app.camera.control.CameraManager;
import app.camera.control.RecordingStatus;
import app.gl.view.GlView;
import app.gl.view.HardwareDecodeView;
import app.gl.view.SoftwareDecodeView;
import app.media.cache.MediaUtils;
import app.model.PreviewMode;

import com.talrenor.camarama.R;
import com.talrenor.medialibrary.MediaSetLibrary;
import com.talrenor.model.MediaType;
import com.talrenor.wificamera.AppBase;
import com.talrenor.wificamera.BaseFragment;
import com.talrenor.wificamera.CameraMainActivity;

/**
 * The live preview page. The camera's picture runs through the hardware view (H.264, when the
 * app setting allows it) or the software view; the shutter takes photos and starts or stops video
 * and time-lapse recording in the current mode; the bars show the battery and the free space and
 * lead to the settings page and to the camera's files.
 */
public class PreviewFragment extends BaseFragment implements View.OnClickListener, GlView.Listener {

    public boolean useHardwarePlayer;
    public HardwareDecodeView hardwarePlayer;
    public SoftwareDecodeView softwarePlayer;

    private FrameLayout playerContainer;
    private View topBar;
    private View bottomBar;
    private TextView batteryLabel;
    private TextView freeSpaceLabel;
    private TextView recordingLabel;
    private RadioGroup modeGroup;
    private Button shutterButton;
    private boolean expanded;
    private boolean previewing;
    private boolean recording;
    private Handler handler = new Handler();

    private RadioGroup.OnCheckedChangeListener modeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // A new mode restarts the preview in it; time-lapse uses the type chosen in settings.
            PreviewMode mode = checkedId == R.id.preview_mode_photo ? PreviewMode.ICH_STILL_PREVIEW_MODE
                    : checkedId == R.id.preview_mode_video ? PreviewMode.ICH_VIDEO_PREVIEW_MODE
                    : CameraManager.getInstance().previewMode;
            // Only a real change restarts, since refreshUi stops and starts the preview and
            // re-reads the status.
            if (mode != CameraManager.getInstance().currentMode) {
                CameraManager.getInstance().currentMode = mode;
                refreshUi();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.device_preview_layout, container, false);
        playerContainer = root.findViewById(R.id.preview_container);
        topBar = root.findViewById(R.id.preview_top_bar);
        bottomBar = root.findViewById(R.id.preview_bottom_bar);
        batteryLabel = root.findViewById(R.id.preview_battery_label);
        freeSpaceLabel = root.findViewById(R.id.preview_free_space_label);
        recordingLabel = root.findViewById(R.id.preview_recording_label);
        modeGroup = root.findViewById(R.id.preview_mode_group);
        shutterButton = root.findViewById(R.id.preview_shutter_btn);
        shutterButton.setOnClickListener(this);
        root.findViewById(R.id.preview_settings_btn).setOnClickListener(this);
        root.findViewById(R.id.preview_files_btn).setOnClickListener(this);
        root.findViewById(R.id.preview_expand_btn).setOnClickListener(this);

        hardwarePlayer = new HardwareDecodeView(getActivity());
        softwarePlayer = new SoftwareDecodeView(getActivity());
        hardwarePlayer.setOnGLViewEventListener(this);
        softwarePlayer.setOnGLViewEventListener(this);

        CameraManager camera = CameraManager.getInstance();
        // The first show defaults to photo mode; later views keep the mode last chosen, which is
        // held in CameraManager.
        if (camera.currentMode == null) {
            camera.currentMode = PreviewMode.ICH_STILL_PREVIEW_MODE;
        }
        root.findViewById(R.id.preview_mode_timelapse).setVisibility(camera.timelapseAvailable ? View.VISIBLE : View.GONE);
        modeGroup.check(camera.currentMode == PreviewMode.ICH_STILL_PREVIEW_MODE ? R.id.preview_mode_photo
                : camera.currentMode == PreviewMode.ICH_VIDEO_PREVIEW_MODE ? R.id.preview_mode_video
                : R.id.preview_mode_timelapse);
        // Set after check() so the initial selection does not fire the listener and restart a
        // preview that has not begun.
        modeGroup.setOnCheckedChangeListener(modeListener);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume starts a preview and every pause stops it.
        startPreview();
        refreshStatus();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopPreview();
    }

    /**
     * The hardware view is used when the app setting allows it and the camera streams H.264 in
     * this mode; otherwise the software view takes the camera's decoded frames.
     */
    private void startPreview() {
        PreviewMode mode = CameraManager.getInstance().currentMode;
        // The && means startH264Preview runs only when the setting is on; a false result from
        // either falls back to the software view.
        useHardwarePlayer = AppBase.getInstance().getPrefs().getBoolean("user_enable_hardware", true)
                && hardwarePlayer.startH264Preview(mode);
        GlView player = useHardwarePlayer ? hardwarePlayer : softwarePlayer;
        // The container holds exactly one player, the one chosen here.
        playerContainer.removeAllViews();
        playerContainer.addView(player);
        player.onResume();
        // previewing tells stopPreview and onSurfaceReady that a player is running; if the
        // software view fails to initialize it stays false.
        if (useHardwarePlayer) {
            // The hardware view decodes onto the renderer's surface, so it starts in onSurfaceReady.
            previewing = true;
        } else if (softwarePlayer.initWithRetries(mode)) {
            softwarePlayer.start();
            previewing = true;
        }
        // The camera's calibration in the config file is laid out for a 1920x960 frame.
        player.openVideoAsync(AppBase.getInstance().getConfigPath(), 1920, 960, MediaType.PREVIEW);
    }

    /**
     * After a disconnect the players have nothing left to stop.
     */
    private void stopPreview() {
        if (previewing && CameraManager.getInstance().isConnected()) {
            GlView player = useHardwarePlayer ? hardwarePlayer : softwarePlayer;
            if (useHardwarePlayer) {
                hardwarePlayer.stop();
            } else {
                softwarePlayer.stop();
            }
            player.onPause();
        }
        // Cleared even when nothing was stopped, so a later onSurfaceReady does not start the
        // hardware view.
        previewing = false;
    }

    /**
     * Runs the shutter of the current mode off the main thread, then shows the new state.
     */
    private void onShutter() {
        // Read once before the thread starts, so a mode change during the call does not change
        // which command is sent.
        final PreviewMode mode = CameraManager.getInstance().currentMode;
        // Disabled until the background call returns, so repeated taps cannot send overlapping
        // commands.
        shutterButton.setEnabled(false);
        new Thread() {
            @Override
            public void run() {
                CameraControl control = CameraManager.getInstance().getCameraControl();
                RecordingStatus status = CameraManager.getInstance().getRecordingStatus();
                // Any mode other than photo or video is treated as time-lapse; either time-lapse
                // flag being on means stop.
                if (mode == PreviewMode.ICH_STILL_PREVIEW_MODE) {
                    control.triggerCapturePhoto();
                } else if (mode == PreviewMode.ICH_VIDEO_PREVIEW_MODE) {
                    if (status.isMovieRecording()) {
                        control.stopMovieRecord();
                    } else {
                        control.startMovieRecord();
                    }
                } else if (status.isTimeLapseVideoOn() || status.isTimeLapseStillOn()) {
                    control.stopTimeLapse();
                } else {
                    control.startTimeLapse();
                }
                // The handler was created with the fragment, so the button and labels are updated
                // on that thread rather than on the worker.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        shutterButton.setEnabled(true);
                        refreshStatus();
                    }
                });
            }
        }.start();
    }

    private void refreshStatus() {
        // The posted refresh can arrive after the fragment is detached; getString would throw
        // then, so it returns early.
        if (!CameraManager.getInstance().isConnected() || getActivity() == null) {
            return;
        }
        updateBatteryLevel();
        updateFreeSpace();
        RecordingStatus status = CameraManager.getInstance().getRecordingStatus();
        // Any of the three recording states counts; it both shows the label and turns the shutter
        // into a stop button.
        recording = status.isMovieRecording() || status.isTimeLapseVideoOn() || status.isTimeLapseStillOn();
        recordingLabel.setVisibility(recording ? View.VISIBLE : View.GONE);
        shutterButton.setText(recording ? R.string.stop_record
                : CameraManager.getInstance().currentMode == PreviewMode.ICH_STILL_PREVIEW_MODE ? R.string.take_photo
                : R.string.start_record);
        // The mode can't change while the camera records.
        for (int i = 0; i < modeGroup.getChildCount(); i++) {
            modeGroup.getChildAt(i).setEnabled(!recording);
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Expanded, the preview fills the page and the bars are hidden.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        topBar.setVisibility(expanded ? View.GONE : View.VISIBLE);
        bottomBar.setVisibility(expanded ? View.GONE : View.VISIBLE);
    }

    /**
     * Called when the settings page closes: its changes (mode, sizes) take effect in a new preview.
     */
    public void refreshUi() {
        // Stop before start: startPreview overwrites useHardwarePlayer, after which stopPreview
        // would stop the other view.
        stopPreview();
        startPreview();
        refreshStatus();
    }

    /**
     * In landscape the preview takes the whole screen; back in portrait the bars return.
     */
    public void onOrientationChanged(int orientation) {
        setExpanded(orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * The battery badge, on the camera's battery event.
     */
    public void updateBatteryLevel() {
        batteryLabel.setText(getString(R.string.battery_format,
                CameraManager.getInstance().getCameraControl().getCurrentBatteryLevel()));
    }

    /**
     * The memory card is full: the camera stops recording, so the page shows its state again.
     */
    public void onSdCardFull() {
        refreshStatus();
    }

    /**
     * The free space after a capture: photos left in photo mode, recording time left otherwise.
     */
    public void updateFreeSpace() {
        CameraControl control = CameraManager.getInstance().getCameraControl();
        // The label follows the current mode, so it has to be refreshed after a mode change, as
        // refreshStatus does.
        if (CameraManager.getInstance().currentMode == PreviewMode.ICH_STILL_PREVIEW_MODE) {
            freeSpaceLabel.setText(getString(R.string.photos_left_format, control.getFreeSpaceInImages()));
        } else {
            freeSpaceLabel.setText(getString(R.string.time_left_format,
                    MediaUtils.formatDuration(control.getRemainRecordingTime())));
        }
    }

    public void onTimeLapseStopped() {
        refreshStatus();
    }

    public void onCameraDisconnected() {
        stopPreview();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.preview_shutter_btn:
                onShutter();
                break;
            case R.id.preview_settings_btn:
                ((CameraMainActivity) getActivity()).showPage(2, null);
                break;
            case R.id.preview_files_btn:
                startActivity(new Intent(getActivity(), MediaSetLibrary.class));
                break;
            case R.id.preview_expand_btn:
                // The button only expands; onSingleTap and portrait orientation collapse it again.
                setExpanded(true);
                break;
        }
    }

    @Override
    public void onSurfaceReady() {
        // The hardware view starts only here, once its surface exists, and only if the preview was
        // not stopped in the meantime.
        if (useHardwarePlayer && previewing) {
            hardwarePlayer.start();
        }
    }

    @Override
    public void onOpenStart() {
    }

    @Override
    public void onOpenFinished(boolean success) {
    }

    @Override
    public void onSurfaceDestroyed() {
    }

    @Override
    public void onSingleTap() {
        if (expanded) {
            setExpanded(false);
        }
    }
}
