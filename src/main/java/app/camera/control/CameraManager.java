/*
 * Holds the one camera session for the app. connect opens it through the SDK factory made in the
 * constructor. initialize builds seven controllers around that same factory object, then fills the
 * setting option lists, saves the camera's identity and the phone's date, and fetches the config
 * file. disconnect tears the session down and drops the shared instance. Other code reaches the
 * controllers and option lists through getInstance and the getters, and the controller getters
 * return null until initialize has run. disconnect has to come last, because it nulls this
 * object's factory.
 */
package app.camera.control;

import app.errors.CaptureException;
import app.errors.GraphicsException;
import app.errors.JobException;
import app.errors.ParseException;
import app.media.cache.MediaUtils;
import app.model.CaptureMode;
import app.model.MediaInfo;
import app.model.MediaType;
import app.model.PreviewMode;
import app.model.VideoSize;
import app.sdk.wificam.api.MediaSourceFactory;
import app.sdk.SdkConfig;

import com.talrenor.camarama.R;
import com.talrenor.wificamera.AppBase;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CameraManager {

    /**
     * Shared instance made lazily by getInstance. disconnect sets it back to null, so the next
     * getInstance builds a new manager with a new factory.
     */
    private static CameraManager instance;

    /**
     * This and the six controller fields after it are built in initialize from cameraSdk and stay
     * null until it runs.
     */
    private FileManager mediaManager;
    private CameraControl cameraControl;
    private PlayerWrapper streamController;
    private RecordingStatus recordingStatus;
    private CameraInfo cameraInfo;
    private PreviewController previewController;
    private CameraSettings settingsProvider;
    private PreviewCacheSettings previewCacheSettings;
    /**
     * Created in the constructor and handed to every controller. disconnect nulls it, after which
     * this object can no longer reach the camera.
     */
    private MediaSourceFactory cameraSdk;

    /**
     * Set from the result of connect and cleared by disconnect.
     */
    private boolean connected = false;

    /**
     * Set only by initialize when the camera lists the timelapse mode, and cleared by disconnect.
     * loadOptions reads it to decide whether to build the type, duration and interval lists.
     */
    public boolean timelapseAvailable;
    public boolean captureEnabled;
    public PreviewMode previewMode = PreviewMode.ICH_TIMELAPSE_VIDEO_PREVIEW_MODE;
    public PreviewMode currentMode;

    /**
     * Refilled by loadOptions. The getters return these same list objects, so callers see later
     * refills and any change another caller makes.
     */
    private List<SettingOption> imageSizeOptions = new ArrayList<>();
    private List<SettingOption> videoSizeOptions = new ArrayList<>();
    private List<SettingOption> dateStampOptions = new ArrayList<>();
    private List<SettingOption> whiteBalanceOptions = new ArrayList<>();
    private List<SettingOption> timeLapseDurationOptions = new ArrayList<>();
    private List<SettingOption> timeLapseIntervalOptions = new ArrayList<>();
    private List<SettingOption> timeLapseTypeOptions = new ArrayList<>();

    private boolean configDownloaded = false;
    // Camera property that is set to "18" after initialization
    public static int propertyCode = 55214;

    /**
     * Only getInstance calls this. The factory is made here, before connect, so connect and
     * initialize work on one object.
     */
    private CameraManager() {
        cameraSdk = new MediaSourceFactory();
    }


    /**
     * Compares the camera's name with the one saved last time and clears the
     * DeviceInfoSendComplete flag when they differ. It then saves the name and the getDeviceInfo
     * string, each only when non-empty. For example, with A saved: camera B clears the flag and
     * saves B, while a null name clears the flag and keeps A.
     */
    private void saveCameraInfo() {
        String cameraName = cameraInfo.getCameraName();

        String lastCameraName = AppBase.getInstance().getPrefs().getString("last_camera_name", "");

        // A camera that gives no name (null) counts as a change.
        if (!lastCameraName.equals(cameraName)) {
            AppBase.getInstance().getPrefs().edit().putBoolean("DeviceInfoSendComplete", false).commit();
        }

        if (cameraName != null && cameraName.length() > 0) {
            AppBase.getInstance().getPrefs().edit().putString("last_camera_name", cameraName).commit();
        }

        String cameraMac = cameraControl.getDeviceInfo();
        if (cameraMac != null && cameraMac.length() > 0) {
            AppBase.getInstance().getPrefs().edit().putString("last_camera_mac", cameraMac).commit();
        }
    }

    /**
     * Runs only when settingsProvider reports function 0x5011 as supported. The phone's local time
     * is sent as text shaped yyyyMMddTHHmmss.0, made by formatting with a space and then swapping
     * that space for T.
     */
    private void saveDeviceDate() {
        if (settingsProvider.isFunctionSupported(0x5011)) {
            long dateNow = System.currentTimeMillis();
            Date androidCurrentDate = new Date(dateNow);

            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd HHmmss");
            String cameraDate = format.format(androidCurrentDate);
            cameraDate = cameraDate.replaceAll(" ", "T") + ".0";

            settingsProvider.setCameraDate(cameraDate);
        }
    }

    /**
     * The config file is deleted first so that a stale copy is not left when the new download
     * fails. configDownloaded records whether the download succeeded and stays unchanged when the camera
     * model is empty.
     */
    private void downloadConfigFile() {
        String cameraModel = settingsProvider.getCameraModel();
        if (cameraModel != null && cameraModel.length() > 0) {
            File configFile = new File(AppBase.getInstance().getConfigPath());
            if (configFile.exists()) configFile.delete();

            // The result replaces configDownloaded, so a failed download after an earlier success
            // reads as not downloaded.
            configDownloaded = mediaManager.downloadFile(new MediaInfo(0, MediaType.ICH_TYPE_TEXT, cameraModel, "", 0L), AppBase.getInstance().getConfigPath());
        }
    }

    /**
     * Rebuilds each option list from settingsProvider. A list is cleared and refilled only when
     * its source is non-null and non-empty, so a null or empty answer keeps the options from
     * before.
     */
    private void loadOptions() {
        List<Integer> whiteBalanceList = settingsProvider.getSupportedWhiteBalances();

        if (whiteBalanceList != null && !whiteBalanceList.isEmpty()) {
            whiteBalanceOptions.clear();
            for (int i = 0; i < whiteBalanceList.size(); i++) {
                SettingOption newWhiteBalance = new SettingOption();

                newWhiteBalance.value = whiteBalanceList.get(i);
                // getWhiteBalanceLabel turns any value outside 1 to 5 into Undefined, so such
                // values still get an entry.
                newWhiteBalance.label = getWhiteBalanceLabel(newWhiteBalance.value);
                newWhiteBalance.displayText = newWhiteBalance.label;
                whiteBalanceOptions.add(newWhiteBalance);
            }
        }

        List<String> videoSizeList = settingsProvider.getSupportedVideoSizes();
        // The string list and the enum list are read with the same index i, and the loop length
        // follows the enum list. So the i-th string must be the label for the i-th enum entry.
        List<VideoSize> videoSizeOptionsList = settingsProvider.getVideoSizeOptions();
        if (videoSizeOptionsList != null && !videoSizeOptionsList.isEmpty()) {
            videoSizeOptions.clear();
            for (int i = 0; i < videoSizeOptionsList.size(); i++) {
                SettingOption newVideoSize = new SettingOption();
                newVideoSize.label = videoSizeList.get(i);
                // Known enum sizes get fixed display text. Otherwise two label strings are
                // matched, and any other size shows its raw label. For example, label 2704x1524 15
                // with no enum match shows 2.7K 15fps(no pv).
                if (videoSizeOptionsList.get(i) == VideoSize.ICH_VIDEO_SIZE_1080P_WITH_30FPS) {
                    newVideoSize.displayText = "FHD 1080P 30fps";
                } else if (videoSizeOptionsList.get(i) == VideoSize.ICH_VIDEO_SIZE_1080P_WITH_60FPS) {
                    newVideoSize.displayText = "FHD 1080P 60fps";
                } else if (videoSizeOptionsList.get(i) == VideoSize.ICH_VIDEO_SIZE_1440P_30FPS) {
                    newVideoSize.displayText = "FHD 1440P 30fps";
                } else if (videoSizeOptionsList.get(i) == VideoSize.ICH_VIDEO_SIZE_720P_120FPS) {
                    newVideoSize.displayText = "HD 720P 120fps";
                } else if (videoSizeOptionsList.get(i) == VideoSize.ICH_VIDEO_SIZE_720P_WITH_30FPS) {
                    newVideoSize.displayText = "HD 720P 30fps";
                } else if (videoSizeOptionsList.get(i) == VideoSize.ICH_VIDEO_SIZE_720P_WITH_60FPS) {
                    newVideoSize.displayText = "HD 720P 60fps";
                } else if (videoSizeOptionsList.get(i) == VideoSize.ICH_VIDEO_SIZE_960P_60FPS) {
                    newVideoSize.displayText = "HD 960P 60fps";
                } else if (videoSizeOptionsList.get(i) == VideoSize.ICH_VIDEO_SIZE_FULL_30FPS) {
                    newVideoSize.displayText = "FULL 30fps";
                } else if (videoSizeOptionsList.get(i) == VideoSize.ICH_VIDEO_SIZE_QVGA_240FPS) {
                    newVideoSize.displayText = "QVGA 240fps";
                } else if (videoSizeOptionsList.get(i) == VideoSize.ICH_VIDEO_SIZE_VGA_120FPS) {
                    newVideoSize.displayText = "VGA 120fps";
                } else if (videoSizeOptionsList.get(i) == VideoSize.ICH_VIDEO_SIZE_640_360_240FPS) {
                    newVideoSize.displayText = "VGA 240fps";
                } else if (newVideoSize.label.equals("2704x1524 15")) {
                    newVideoSize.displayText = "2.7K 15fps(no pv)";
                } else if (newVideoSize.label.equals("1440x1080 30")) {
                    newVideoSize.displayText = "FHD 1080P 30fps";
                } else {
                    newVideoSize.displayText = newVideoSize.label;
                }

                videoSizeOptions.add(newVideoSize);
            }
        }

        List<String> imageSizeList = settingsProvider.getSupportedImageSizes();
        // Labels and values are paired by index, and the loop length follows the label list, so
        // the value list needs at least as many entries.
        List<Integer> imageSizeValues = settingsProvider.getImageSizeOptions();
        if (imageSizeList != null && !imageSizeList.isEmpty()) {
            imageSizeOptions.clear();
            for (int i = 0; i < imageSizeList.size(); i++) {
                SettingOption newImageSize = new SettingOption();
                newImageSize.label = imageSizeList.get(i);
                newImageSize.displayText = imageSizeList.get(i);
                newImageSize.value = imageSizeValues.get(i);
                imageSizeOptions.add(newImageSize);
            }
        }

        List<Integer> dateStampList = settingsProvider.getSupportedDateStamps();
        if (dateStampList != null && !dateStampList.isEmpty()) {
            dateStampOptions.clear();
            for (int i = 0; i < dateStampList.size(); i++) {
                SettingOption newDateStamp = new SettingOption();
                newDateStamp.value = dateStampList.get(i);
                // Values 1 to 3 get text; any other value gets an empty label but is still listed.
                newDateStamp.label = getDateStampLabel(newDateStamp.value);
                newDateStamp.displayText = newDateStamp.label;
                dateStampOptions.add(newDateStamp);
            }
        }

        // Type value 0 is video and value 1 is photo; receivers depend on these positions.
        if (timelapseAvailable) {
            timeLapseTypeOptions.clear();

            SettingOption newType = new SettingOption();
            newType.value = 0;
            newType.label = AppBase.getInstance().getString(R.string.tab_video);
            newType.displayText = newType.label;
            timeLapseTypeOptions.add(newType);

            newType = new SettingOption();
            newType.value = 1;
            newType.label = AppBase.getInstance().getString(R.string.tab_photo);
            newType.displayText = newType.label;
            timeLapseTypeOptions.add(newType);

            List<Integer> durationList = settingsProvider.getSupportedTimeLapseDurations();
            if (durationList != null && !durationList.isEmpty()) {
                timeLapseDurationOptions.clear();
                for (int i = 0; i < durationList.size(); i++) {
                    SettingOption newDuration = new SettingOption();
                    newDuration.value = durationList.get(i);
                    // Durations are shown in minutes, e.g. 5 becomes 5m, except 0xFFFF, which
                    // shows the unlimited string.
                    newDuration.label = (newDuration.value == 0xFFFF) ? AppBase.getInstance().getString(R.string.unlimited) : String.format("%dm", newDuration.value);
                    newDuration.displayText = newDuration.label;
                    timeLapseDurationOptions.add(newDuration);
                }
            }

            List<Integer> intervalList = settingsProvider.getSupportedTimeLapseIntervals();
            if (intervalList != null && !intervalList.isEmpty()) {
                timeLapseIntervalOptions.clear();
                for (int i = 0; i < intervalList.size(); i++) {
                    SettingOption newInterval = new SettingOption();
                    newInterval.value = intervalList.get(i);
                    // Intervals are shown in seconds, e.g. 10 becomes 10s, while 0 shows the off
                    // string.
                    newInterval.label = (newInterval.value == 0) ? AppBase.getInstance().getString(R.string.off)  : String.format("%ds", newInterval.value);
                    newInterval.displayText = newInterval.label;
                    timeLapseIntervalOptions.add(newInterval);
                }
            }
        }
    }

    /**
     * Creates the manager on the first call, and again after disconnect has cleared instance.
     */
    public static CameraManager getInstance() {
        if (instance == null) {
            instance = new CameraManager();
        }

        return instance;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Runs the SDK configuration, then prepares a session with the fixed host and credentials
     * written here. Any exception from either step leaves connected false.
     */
    public boolean connect() {
        try {
            SdkConfig.getInstance().configure();
            connected = cameraSdk.prepareSession("192.168.1.1", "anonymous", "anonymous@icatchtek.com");
        } catch (Exception ex) {
            ex.printStackTrace();
            connected = false;
        }
        return connected;
    }

    /**
     * Stops file download, preview and video play in that order, calling each stop up to three
     * times until it returns true. For example, false, false, true makes three calls, while three
     * false results move on to the next service with no report. The controllers are null before
     * initialize.
     */
    public void stopServices() {
        boolean success = false;

        int counter = 0;
        while (!success && counter < 3) {
            success = mediaManager.cancelFileDownload();
            ++counter;
        }

        counter = 0;
        success = false;
        while (!success && counter < 3) {
            success = previewController.stopPreview();
            ++counter;
        }

        counter = 0;
        success = false;
        while (!success && counter < 3) {
            success = streamController.stopVideoPlay();
            ++counter;
        }
    }

    /**
     * A JobException is logged and reported as false; other exceptions are not caught here.
     */
    public boolean checkWifiConnection() {
        boolean wifiConnected;
        try {
            wifiConnected = cameraSdk.checkConnection();
        }
        catch(JobException ex) {
            wifiConnected = false;
            ex.printStackTrace();
            MediaUtils.logWarning(CameraManager.class.getName(), "checkWifiConnection failed " + ex.getLocalizedMessage());
        }

        return wifiConnected;
    }

    /**
     * Deletes the config file first, whatever happens to the session. If destroySession throws a
     * JobException, the flags and the shared instance stay as they were and false is returned.
     * Otherwise the flags are cleared and instance is dropped, even when destroySession returned
     * false.
     */
    public boolean disconnect() {
        boolean success = false;

        File configFile = new File(AppBase.getInstance().getConfigPath());
        if (configFile.exists()) {
            configFile.delete();
        }

        try {
            success = cameraSdk.destroySession();
            connected = false;
            timelapseAvailable = false;

            // From here this object has no factory, so later work needs a new manager from
            // getInstance and a new connect.
            cameraSdk = null;
            instance = null;
        }
        catch(JobException ex) {
            ex.printStackTrace();
            MediaUtils.logWarning(CameraManager.class.getName(), "checkWifiConnection failed " + ex.getLocalizedMessage());
        }

        return success;
    }

    public boolean isConfigDownloaded() {
        return configDownloaded;
    }

    public PlayerWrapper getStreamController() {
        return streamController;
    }

    public FileManager getMediaManager() {
        return mediaManager;
    }

    public CameraControl getCameraControl() {
        return cameraControl;
    }

    public RecordingStatus getRecordingStatus() {
        return recordingStatus;
    }

    public CameraInfo getCameraInfo() {
        return cameraInfo;
    }

    public PreviewController getPreviewController() {
        return previewController;
    }

    public CameraSettings getSettingsProvider() {
        return settingsProvider;
    }

    public List<SettingOption> getTimeLapseTypeOptions() {
        return timeLapseTypeOptions;
    }

    public List<SettingOption> getImageSizeOptions() {
        return imageSizeOptions;
    }

    public List<SettingOption> getWhiteBalanceOptions() {
        return whiteBalanceOptions;
    }

    public List<SettingOption> getVideoSizeOptions() {
        return videoSizeOptions;
    }

    public List<SettingOption> getTimeLapseDurationOptions() {
        return timeLapseDurationOptions;
    }

    public List<SettingOption> getDateStampOptions() {
        return dateStampOptions;
    }

    public List<SettingOption> getTimeLapseIntervalOptions() {
        return timeLapseIntervalOptions;
    }

    /**
     * Codes 1 to 5 map to localized strings; any other code gives the literal Undefined.
     */
    public String getWhiteBalanceLabel(int value) {
        switch (value) {
            case 1:
                return AppBase.getInstance().getString(R.string.wb_auto);
            case 2:
                return AppBase.getInstance().getString(R.string.wb_daylight);
            case 3:
                return AppBase.getInstance().getString(R.string.wb_cloudy);
            case 4:
                return AppBase.getInstance().getString(R.string.wb_fluorescent);
            case 5:
                return AppBase.getInstance().getString(R.string.wb_incandescent);
            default:
                return "Undefined";
        }
    }

    /**
     * Codes 1 to 3 map to localized strings; any other code gives an empty string.
     */
    public String getDateStampLabel(int value) {
        switch (value) {
            case 1:
                return AppBase.getInstance().getString(R.string.off);
            case 2:
                return AppBase.getInstance().getString(R.string.date);
            case 3:
                return AppBase.getInstance().getString(R.string.date_time);
            default:
                return "";
        }
    }

    /**
     * Returns the value of the first option whose label equals name exactly, and 0 when the list
     * is empty or nothing matches. A null name never matches.
     */
    public int getImageSizeValue(String name) {
        if(imageSizeOptions.isEmpty())
            return 0;

       for(SettingOption option : imageSizeOptions) {
           if(option.label.equals(name))
               return option.value;
       }

       return 0;
    }

    /**
     * Returns false, and skips every later step, when building the controllers, the cache setting
     * or the mode query throws.
     */
    public boolean initialize() {
        try {
            mediaManager = new FileManager(cameraSdk);
            cameraControl = new CameraControl(cameraSdk);
            streamController = new PlayerWrapper(cameraSdk);
            previewController = new PreviewController(cameraSdk);
            cameraInfo = new CameraInfo(cameraSdk);
            settingsProvider = new CameraSettings(cameraSdk);
            recordingStatus = new RecordingStatus(cameraSdk);
            previewCacheSettings = new PreviewCacheSettings();

            new ConfigLoader();

            // Preview cache time is at least 400
            int cacheTime = previewCacheSettings.getPreviewCacheTime();
            // A stored cache time below 400 is raised to 400, e.g. 250 becomes 400 while 600
            // stays. The result is written back in either case.
            if(cacheTime < 400) {
                cacheTime = 400;
            }
            previewCacheSettings.setPreviewCacheTime(cacheTime);

            // A null mode list leaves timelapseAvailable as it was. The loop stops at the first
            // timelapse entry.
            List<CaptureMode> captureModes = cameraControl.getSupportedModes();
            if (captureModes != null) {
                for(CaptureMode currMode : captureModes) {
                    if (currMode == CaptureMode.ICH_MODE_TIMELAPSE) {
                        timelapseAvailable = true;
                        break;
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }

        try {
            // A failure here is only printed, and initialize still goes on and returns true.
            cameraSdk.getControlClient().setStringPropertyValue(propertyCode, "18");
        } catch (JobException| ParseException | GraphicsException| CaptureException e) {
            e.printStackTrace();
        }

        // These four steps run only after the try above succeeded, and exceptions they throw are
        // not caught here. loadOptions follows the mode check because its timelapse lists depend
        // on timelapseAvailable.
        loadOptions();
        saveCameraInfo();
        saveDeviceDate();
        downloadConfigFile();

        return true;
    }
}
