/*
 * Shows and edits a connected camera's settings: image and video size, photo date stamp, white
 * balance, time-lapse type, duration and interval, the camera password, and SD card formatting.
 * onResume reads the current values from CameraManager's settings provider on a worker thread,
 * stores them in fields, and sends message 0 to the handler, whose refreshSettings call copies the
 * fields into the text views. Each row's click opens a single-choice dialog built from a
 * CameraManager option list kept in the shared options field. Picking a different item sends the
 * value to the camera, and the field and text change only if that call returns true. Password
 * changes and formatting run off the UI thread and report back through the host
 * CameraMainActivity's waiting dialog and toasts.
 */
package app.device.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.camera.control.CameraManager;
import app.camera.control.SettingOption;
import app.media.cache.MediaUtils;
import app.model.PreviewMode;

import com.talrenor.camarama.R;
import com.talrenor.model.CameraProbeTask;
import com.talrenor.wificamera.BaseActivity;
import com.talrenor.wificamera.BaseFragment;
import com.talrenor.wificamera.CameraMainActivity;

import java.util.List;

/**
 * Handles every row's click itself through onClick, so each view given this listener in
 * onCreateView needs a matching case there or its click is ignored.
 */
public class DeviceSettingsFragment extends BaseFragment implements View.OnClickListener {

    private RelativeLayout whiteBalanceLayout;
    private Button sdFormatButton;
    private TextView softVersionText;
    private TextView hardVersionText;
    private TextView productNameText;
    private TextView photoDatestampText;
    private RelativeLayout timestampLayout;
    private Button wifiButton;
    /**
     * Assigned from show() at the end of showWifiDialog; the change and cancel buttons dismiss the
     * dialog through this field, which is already set by the time either can be clicked.
     */
    private AlertDialog wifiDialog;
    private RelativeLayout imageSizeLayout;
    private RelativeLayout videoSizeLayout;
    private RelativeLayout timelapseDurationLayout;
    private RelativeLayout timelapseGapLayout;
    private RelativeLayout timelapseTypeLayout;
    private TextView timelapseTypeText;
    private TextView videoSizeText;
    private TextView timelapseDurationText;
    private TextView timelapseGapText;
    private TextView whiteBalanceText;
    private TextView imageSizeText;

    /**
     * True for time-lapse video and false for still, matching items 0 and 1 of the type dialog;
     * onResume loads it only when the camera reports time-lapse support.
     */
    private boolean timelapseVideoMode;
    private int whiteBalance;
    /**
     * The time-lapse interval; refreshSettings shows 0 as off and any other value with the seconds
     * suffix.
     */
    private int timelapseGap;
    /**
     * The time-lapse duration; refreshSettings shows 0xffff as unlimited and any other value with
     * the minutes suffix.
     */
    private int timelapseDuration;
    private int freeSpace;
    /**
     * Starts at 1 until the camera's value arrives from the background read in onResume.
     */
    private int photoDatestamp = 1;
    /**
     * Holds an option label, not its display text, so the size dialogs compare against labels both
     * to preselect an item and to skip a pick that changes nothing.
     */
    private String videoSize;
    private String imageSize;

    private LinearLayout timelapseSettingsLayout;
    /**
     * Overwritten by each dialog before it is built; the item listeners read it at click time, so
     * a pick resolves against the list of the most recently opened dialog.
     */
    private List<SettingOption> options;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment manager adds the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.device_setting_layout, null);

        // Each clickable row and button registers this fragment as its listener, and onClick
        // dispatches on the view id.
        sdFormatButton = view.findViewById(R.id.device_sd_format_set);
        sdFormatButton.setOnClickListener(this);
        wifiButton = view.findViewById(R.id.device_wifi_set);
        wifiButton.setOnClickListener(this);
        timestampLayout = view.findViewById(R.id.device_timestamp_set);
        timestampLayout.setOnClickListener(this);
        photoDatestampText = view.findViewById(R.id.device_photo_datestamp);

        timelapseTypeLayout = view.findViewById(R.id.device_set_timelapse_type);
        timelapseTypeLayout.setOnClickListener(this);
        timelapseTypeText = view.findViewById(R.id.device_timelapse_type);
        timelapseSettingsLayout = view.findViewById(R.id.device_timelapse_seting_layout);
        timelapseGapLayout = view.findViewById(R.id.device_set_timelapse_gap);
        timelapseGapLayout.setOnClickListener(this);
        timelapseGapText = view.findViewById(R.id.device_timelapse_gap);
        timelapseDurationLayout = view.findViewById(R.id.device_set_timelapse_duration);
        timelapseDurationLayout.setOnClickListener(this);
        timelapseDurationText = view.findViewById(R.id.device_timelapse_duration);

        videoSizeLayout = view.findViewById(R.id.device_set_video_size);
        videoSizeLayout.setOnClickListener(this);
        videoSizeText = view.findViewById(R.id.device_video_size);
        imageSizeLayout = view.findViewById(R.id.device_set_image_size);
        imageSizeLayout.setOnClickListener(this);
        imageSizeText = view.findViewById(R.id.device_image_size);
        whiteBalanceLayout = view.findViewById(R.id.device_white_balance_set);
        whiteBalanceLayout.setOnClickListener(this);
        whiteBalanceText = view.findViewById(R.id.device_white_balance_label);

        productNameText = view.findViewById(R.id.device_product_name_label);
        softVersionText = view.findViewById(R.id.device_soft_version_label);
        hardVersionText = view.findViewById(R.id.device_hard_version_label);

        // The back arrow goes through the same onClick dispatch as the setting rows.
        view.findViewById(R.id.device_setting_back).setOnClickListener(this);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onClick(View v) {
        // The back case hands off to the activity's own back handling instead of closing the
        // fragment here; ids with no case fall through to default and do nothing.
        switch (v.getId()) {
            case R.id.device_timestamp_set:
                showDatestampDialog();
                break;
            case R.id.device_sd_format_set:
                formatSdCard();
                break;
            case R.id.device_wifi_set:
                showWifiDialog();
                break;
            case R.id.device_set_timelapse_duration:
                showTimelapseDurationDialog();
                break;
            case R.id.device_set_image_size:
                showImageSizeDialog();
                break;
            case R.id.device_set_timelapse_gap:
                showTimelapseGapDialog();
                break;
            case R.id.device_set_timelapse_type:
                showTimelapseTypeDialog();
                break;
            case R.id.device_set_video_size:
                showVideoSizeDialog();
                break;
            case R.id.device_setting_back:
                getActivity().onBackPressed();
                break;
            case R.id.device_white_balance_set:
                showWhiteBalanceDialog();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Name and versions come from camera info CameraManager already holds and are set at once;
        // the remaining settings need camera calls and are read on the worker thread below.
        productNameText.setText(CameraManager.getInstance().getCameraInfo().getCameraName());
        softVersionText.setText(CameraManager.getInstance().getCameraInfo().getSoftwareVersion());
        hardVersionText.setText(CameraManager.getInstance().getCameraInfo().getFirmwareVersion());

        // A new thread starts on every resume; it writes the fields directly and leaves all view
        // updates to the handler, because views may only be touched on the UI thread.
        new Thread() {
            @Override
            public void run() {
                imageSize = CameraManager.getInstance().getSettingsProvider().getCurrentImageSize();
                videoSize = CameraManager.getInstance().getSettingsProvider().getCurrentVideoSize();
                photoDatestamp = CameraManager.getInstance().getSettingsProvider().getCurrentDateStamp();
                freeSpace = CameraManager.getInstance().getSettingsProvider().getFreeCapacity();
                whiteBalance = CameraManager.getInstance().getSettingsProvider().getCurrentWhiteBalance();
                // Without time-lapse support the three time-lapse fields keep their previous
                // values, which are 0 and false on the first resume.
                if (CameraManager.getInstance().timelapseAvailable) {
                    // Video versus still is derived from CameraManager's shared previewMode rather
                    // than read from the settings provider.
                    timelapseVideoMode = CameraManager.getInstance().previewMode == PreviewMode.ICH_TIMELAPSE_VIDEO_PREVIEW_MODE;
                    timelapseDuration = CameraManager.getInstance().getSettingsProvider().getCurrentTimeLapseDuration();
                    timelapseGap = CameraManager.getInstance().getSettingsProvider().getCurrentTimeLapseInterval();
                }
                // Sent after every read above, so refreshSettings sees all of them together; 0 is
                // the only code the handler acts on.
                handler.sendEmptyMessage(0);
            }
        }.start();
    }

    /**
     * Created with the no-argument constructor, so it delivers on the looper of the thread that
     * constructs the fragment, where refreshSettings then runs.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                refreshSettings();
            }
        }
    };

    /**
     * Called from the password dialog with a non-empty old password; the cast requires the host to
     * be a CameraMainActivity, whose waiting dialog stays up until the result runnable dismisses
     * it.
     */
    private void changePassword(String newPassword, String oldPassword) {
        final CameraMainActivity activity = (CameraMainActivity) getActivity();
        activity.showWaitingDialog(getString(R.string.changing));

        new Thread() {
            @Override
            public void run() {
                // Result codes: 1 means changed, 0 means the old password did not match, -1 means
                // the camera rejected the new one or gave no password.
                int res = 0;
                String currentPassword = CameraManager.getInstance().getSettingsProvider().getCameraPassword();
                // A null password (the camera did not answer) is a failed setting, not a wrong one.
                if (oldPassword.equals(currentPassword)) {
                    if (CameraManager.getInstance().getSettingsProvider().setCameraPassword(newPassword))
                        res = 1;
                    else
                        res = -1;
                } else {
                    res = currentPassword == null ? -1 : 0;
                }

                // Keeps the waiting dialog visible for at least one second after the camera calls,
                // even when they answer at once.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                final int finalRes = res;
                // Reported through the activity taken at the start, which stays set when the user
                // has left this screen (the fragment detached) by then.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.dismissWaitingDialog();

                        // Example: the old password matches and the camera accepts the new one, so
                        // finalRes is 1 and the success toast shows; -1, or any other value, falls
                        // to the setting-failed toast.
                        switch (finalRes) {
                            case 0:
                                MediaUtils.showToast(activity, activity.getString(R.string.old_password_error));
                                break;
                            case 1:
                                MediaUtils.showToast(activity, activity.getString(R.string.password_reset_success));
                                break;
                            default:
                                MediaUtils.showToast(activity, activity.getString(R.string.setting_failed));
                                break;
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Lets the user choose an image size from the camera's offered sizes; the list shows display
     * texts while the camera is sent the option's label.
     */
    private void showImageSizeDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(getString(R.string.image_size));
        options = CameraManager.getInstance().getImageSizeOptions();
        // Returns before any dialog is shown when the camera offers no image sizes, so the tap has
        // no visible effect.
        if (options.isEmpty()) return;
        // Stays 0 when no label equals imageSize, for example before the onResume read has filled
        // it, so the first item is checked.
        int pos = 0;
        String[] items = new String[options.size()];
        for (int i = 0; i < items.length; i++) {
            SettingOption opt = options.get(i);
            items[i] = opt.displayText;
            if (opt.label.equals(imageSize)) pos = i;
        }
        dialog.setSingleChoiceItems(items, pos, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String resValue = options.get(which).label;
                // Tapping the already current item only closes the dialog; a different one goes to
                // the camera, and on failure imageSize keeps its old value and a toast is shown.
                if (!resValue.equals(imageSize)) {
                    if (CameraManager.getInstance().getSettingsProvider().setImageSize(resValue)) {
                        imageSize = resValue;
                        refreshSettings();
                    } else
                        showSettingFailed();
                }
                dialog.dismiss();
            }
        });
        // Labelled confirm but only closes the dialog; a choice is already applied the moment an
        // item is tapped.
        dialog.setNegativeButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Switches time-lapse capture between video and still by changing the camera's preview mode
     * rather than calling a settings setter.
     */
    private void showTimelapseTypeDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(getString(R.string.timelapse_type));

        options = CameraManager.getInstance().getTimeLapseTypeOptions();
        if (options.isEmpty()) return;

        String[] items = new String[options.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = options.get(i).label;
        }
        // Assumes item 0 is video and item 1 is still, so the check mark follows
        // timelapseVideoMode by position, not by matching option labels.
        dialog.setSingleChoiceItems(items, timelapseVideoMode ? 0 : 1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any index other than 0 maps to still mode, and the switch is attempted even when
                // the tapped item is already the current mode.
                PreviewMode mode = which == 0
                        ? PreviewMode.ICH_TIMELAPSE_VIDEO_PREVIEW_MODE
                        : PreviewMode.ICH_TIMELAPSE_STILL_PREVIEW_MODE;
                // The shared previewMode and currentMode (the preview restarts in it on return)
                // and the local flag change only after the camera accepts the mode switch.
                if (CameraManager.getInstance().getPreviewController().changePreviewMode(mode)) {
                    CameraManager.getInstance().currentMode = CameraManager.getInstance().previewMode = mode;
                    timelapseVideoMode = which == 0;
                    refreshSettings();
                } else
                    showSettingFailed();
                dialog.dismiss();
            }
        });
        // Only closes the dialog; the mode change, if any, already happened when an item was
        // tapped.
        dialog.setNegativeButton(getString(R.string.cancel_string), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Same flow as the image size dialog, keyed on videoSize and sent with setVideoSize.
     */
    private void showVideoSizeDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(getString(R.string.video_size));

        options = CameraManager.getInstance().getVideoSizeOptions();
        if (options.isEmpty()) return;

        // Stays 0 when no option label equals videoSize, so the first item is checked.
        int pos = 0;
        String[] items = new String[options.size()];
        for (int i = 0; i < items.length; i++) {
            SettingOption opt = options.get(i);
            items[i] = opt.displayText;
            if (opt.label.equals(videoSize)) pos = i;
        }
        dialog.setSingleChoiceItems(items, pos, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String resValue = options.get(which).label;
                // A tap on the current size does nothing beyond closing; a rejected change leaves
                // videoSize unchanged and shows the failure toast.
                if (!resValue.equals(videoSize)) {
                    if (CameraManager.getInstance().getSettingsProvider().setVideoSize(resValue)) {
                        videoSize = resValue;
                        refreshSettings();
                    } else showSettingFailed();
                }
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Matches options by numeric value against photoDatestamp, which is 1 until the onResume read
     * replaces it, so an option whose value is 1 is preselected before then.
     */
    private void showDatestampDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(getString(R.string.photo_date_stamp));
        options = CameraManager.getInstance().getDateStampOptions();
        if (options.isEmpty()) return;

        int pos = 0;
        String[] items = new String[options.size()];
        for (int i = 0; i < items.length; i++) {
            SettingOption opt = options.get(i);
            items[i] = opt.label;
            if (opt.value == photoDatestamp) pos = i;
        }
        dialog.setSingleChoiceItems(items, pos, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int resValue = options.get(which).value;
                // Only a value different from the stored one is sent; refreshSettings then turns
                // it into text through getDateStampLabel.
                if (resValue != photoDatestamp) {
                    if (CameraManager.getInstance().getSettingsProvider().setDateStamp(resValue)) {
                        photoDatestamp = resValue;
                        refreshSettings();
                    } else showSettingFailed();
                }
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Formatting is offered only when the card check returns 1, and only after the user confirms
     * the warning dialog; any other state shows the missing-card notice.
     */
    private void formatSdCard() {
        // 1 means an SD card is present in the camera
        int sdCardState = CameraManager.getInstance().getCameraControl().isSDCardExist();
        if (1 == sdCardState)
            ((CameraMainActivity) getActivity()).showCancelableDialog(getString(R.string.tips), getString(R.string.will_format_data), new BaseActivity.ConfirmCallback() {
                @Override
                public void onResult(boolean confirm) {
                    if (confirm) {
                        // The probe listener maps result codes: 0 opens the progress dialog, while
                        // 1, 2 and 3 close it with a success, failure or disconnect toast; any
                        // other code is ignored.
                        CameraProbeTask probeTask = new CameraProbeTask(new CameraProbeTask.ProbeListener() {
                            @Override
                            public void onProbeResult(int result) {
                                switch (result) {
                                    case 0:
                                        ((CameraMainActivity) getActivity()).showWaitingDialog(getString(R.string.format_going));
                                        break;
                                    case 1:
                                        ((CameraMainActivity) getActivity()).dismissWaitingDialog();
                                        MediaUtils.showToast(getActivity(), getString(R.string.format_success));
                                        break;
                                    case 2:
                                        ((CameraMainActivity) getActivity()).dismissWaitingDialog();
                                        MediaUtils.showToast(getActivity(), getString(R.string.format_failed));
                                        break;
                                    case 3:
                                        ((CameraMainActivity) getActivity()).dismissWaitingDialog();
                                        MediaUtils.showToast(getActivity(), getString(R.string.camera_disconnect));
                                        break;
                                }
                            }
                        });
                        probeTask.execute(1);
                    }
                }
            });
        else
            ((CameraMainActivity) getActivity()).showConfirmDialog(getString(R.string.tips), getString(R.string.sdcard_missing), null, true);
    }

    /**
     * Preselects the option whose value equals timelapseDuration; for example, with option values
     * 5, 10 and 0xffff and a stored 10, item 1 is checked.
     */
    private void showTimelapseDurationDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(getString(R.string.timelapse_duration));

        options = CameraManager.getInstance().getTimeLapseDurationOptions();
        if (options.isEmpty()) return;
        int pos = 0;
        String[] items = new String[options.size()];
        for (int i = 0; i < items.length; i++) {
            SettingOption opt = options.get(i);
            items[i] = opt.label;
            if (opt.value == timelapseDuration) pos = i;
        }
        dialog.setSingleChoiceItems(items, pos, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int resValue = options.get(which).value;
                // The camera is asked only when the value differs; on success the new duration is
                // stored and redrawn, on failure the old one stays.
                if (resValue != timelapseDuration) {
                    if (CameraManager.getInstance().getSettingsProvider().setTimeLapseDuration(resValue)) {
                        timelapseDuration = resValue;
                        refreshSettings();
                    } else showSettingFailed();
                }
                dialog.dismiss();
            }
        });
        // Labelled cancel but behaves like the other dialogs' confirm button: it only closes,
        // since a pick is applied on tap.
        dialog.setNegativeButton(getString(R.string.cancel_string), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Same flow as the duration dialog, matching and sending the numeric interval held in
     * timelapseGap.
     */
    private void showTimelapseGapDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(getString(R.string.timelapse_interval));
        options = CameraManager.getInstance().getTimeLapseIntervalOptions();
        if (options.isEmpty()) return;
        int pos = 0;
        String[] items = new String[options.size()];
        for (int i = 0; i < items.length; i++) {
            SettingOption opt = options.get(i);
            items[i] = opt.label;
            if (opt.value == timelapseGap) pos = i;
        }
        dialog.setSingleChoiceItems(items, pos, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int resValue = options.get(which).value;
                // A value of 0 stored here is later shown as off by refreshSettings.
                if (resValue != timelapseGap) {
                    if (CameraManager.getInstance().getSettingsProvider().setTimeLapseInterval(resValue)) {
                        timelapseGap = resValue;
                        refreshSettings();
                    } else showSettingFailed();
                }
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton(getString(R.string.cancel_string), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Stores the chosen option's numeric value; refreshSettings shows it through
     * getWhiteBalanceLabel instead of the option's own label.
     */
    private void showWhiteBalanceDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(getString(R.string.white_ballance));
        options = CameraManager.getInstance().getWhiteBalanceOptions();
        if (options.isEmpty()) return;
        int pos = 0;
        String[] items = new String[options.size()];
        for (int i = 0; i < items.length; i++) {
            SettingOption opt = options.get(i);
            items[i] = opt.label;
            if (opt.value == whiteBalance) pos = i;
        }
        dialog.setSingleChoiceItems(items, pos, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int resValue = options.get(which).value;
                // Only a changed value reaches the camera; a rejected change keeps whiteBalance as
                // it was and shows the failure toast.
                if (resValue != whiteBalance) {
                    if (CameraManager.getInstance().getSettingsProvider().setWhiteBalance(resValue)) {
                        whiteBalance = resValue;
                        refreshSettings();
                    } else showSettingFailed();
                }
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Builds the password dialog from its own layout with custom change and cancel buttons instead
     * of the builder's buttons, so it closes only through wifiDialog.dismiss().
     */
    private void showWifiDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(getString(R.string.camera_password));
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.reset_wifi_layout, null);
        Button changeButton = view.findViewById(R.id.change_button);
        final EditText oldPasswordText = view.findViewById(R.id.reset_wifi_old_psd);
        final EditText newPasswordText = view.findViewById(R.id.reset_wifi_new_psd);
        // Watches only the new-password field; the old one is checked when the change button is
        // clicked.
        newPasswordText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Enables the change button only when the new password has more than 7 characters:
                // 8 enables it, 7 disables it; before any typing the button's state comes from the
                // layout.
                changeButton.setEnabled(s.length() > 7);
            }
        });
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldPassword = oldPasswordText.getText().toString();
                // An empty old password shakes its field and keeps the dialog open; otherwise the
                // dialog closes before the background change starts.
                if (oldPassword.length() == 0) {
                    Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake_anim);
                    oldPasswordText.startAnimation(shake);
                } else {
                    String newPassword = newPasswordText.getText().toString();
                    // Both texts are read before the dismiss, and the change runs after it, so the
                    // waiting dialog replaces this one.
                    wifiDialog.dismiss();
                    changePassword(newPassword, oldPassword);
                }
            }
        });

        View cancelButton = view.findViewById(R.id.cancel_change_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wifiDialog.dismiss();
            }
        });
        dialog.setView(view);
        // Not cancelable, so the back key and outside touches leave it open and only the two
        // buttons close it.
        dialog.setCancelable(false);

        // show() returns the dialog that the button listeners dismiss through wifiDialog.
        wifiDialog = dialog.show();
    }

    /**
     * Shared by every setting dialog for a setter that returns false.
     */
    private void showSettingFailed() {
        MediaUtils.showToast(getActivity(), getString(R.string.setting_failed));
    }

    /**
     * Decides whether to fill the time-lapse rows from CameraManager.currentMode, not the local
     * flag; outside both time-lapse modes the rows' visibility is left as it was.
     */
    private void refreshSettings() {
        boolean timelapseMode = CameraManager.getInstance().currentMode == PreviewMode.ICH_TIMELAPSE_VIDEO_PREVIEW_MODE
                || CameraManager.getInstance().currentMode == PreviewMode.ICH_TIMELAPSE_STILL_PREVIEW_MODE;
        if (timelapseMode) {
            timelapseSettingsLayout.setVisibility(View.VISIBLE);
            timelapseTypeText.setText(timelapseVideoMode ? getString(R.string.tab_video) : getString(R.string.tab_photo));
            // Example: 0xffff shows the unlimited text, while 30 shows 30 followed by the minutes
            // string.
            if (0xffff == timelapseDuration)
                timelapseDurationText.setText(getString(R.string.unlimited));
            else
                timelapseDurationText.setText(String.format("%d%s", timelapseDuration, getString(R.string.minute_str)));
            // Example: 0 shows the off text, while 5 shows 5 followed by the seconds string.
            if (0 == timelapseGap)
                timelapseGapText.setText(getString(R.string.off));
            else
                timelapseGapText.setText(String.format("%d%s", timelapseGap, getString(R.string.second_str)));
        }
        imageSizeText.setText(imageSize);
        // The fps suffix is appended to the stored size label as is.
        videoSizeText.setText(videoSize + "fps");
        // Numeric white balance and date stamp values are turned into text by CameraManager
        // lookups rather than by the option lists.
        whiteBalanceText.setText(CameraManager.getInstance().getWhiteBalanceLabel(whiteBalance));
        photoDatestampText.setText(CameraManager.getInstance().getDateStampLabel(photoDatestamp));
    }
}
