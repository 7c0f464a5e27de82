/*
 * Bridges camera SDK callbacks to an Android Handler. Each inner listener logs the event id and
 * posts a message whose code depends only on its class, so the handler's owner reacts on the
 * handler's thread. Registration goes through CameraManager's shared instance and its
 * CameraControl. After a disconnect that clears the instance, later calls therefore reach a fresh
 * manager whose controllers are null until it is initialized. Callers work in groups (the
 * disconnect listener alone, the main group and the stream group), each with a matching unregister
 * method.
 */
package app.camera.control;

import android.os.Handler;

import app.media.cache.MediaUtils;
import app.model.EventRecord;
import app.sdk.wificam.api.EventListener;

/**
 * Relays camera SDK events to the handler given at construction, turning each event id into a
 * fixed handler message code. Each event id has at most one listener field here, so registering
 * the same id twice replaces the field and only the newest listener can later be removed; the
 * disconnect id (74), which several groups register, first removes the listener it replaces.
 */
public class EventRelay {

    /**
     * Target of every message. The listeners reach it through EventRelay.this, and because they
     * are inner classes, each registered listener keeps this relay reachable.
     */
    private Handler handler;

    private TimeLapseStoppedListener timeLapseStoppedListener;
    private SdCardFullListener sdCardFullListener;
    private CaptureCompleteListener captureCompleteListener;
    private CaptureStartListener captureStartListener;
    private BatteryListener batteryListener;
    private FileAddedListener fileAddedListener;
    private VideoOffListener videoOffListener;
    private VideoOnListener videoOnListener;
    private DisconnectedListener disconnectedListener;
    private StreamErrorListener streamErrorListener;
    private PlaybackEndedListener playbackEndedListener;
    private CachingChangedListener cachingChangedListener;
    private CachingProgressListener cachingProgressListener;

    public EventRelay(Handler handler) {
        this.handler = handler;
    }


    // Creates the listener for the given SDK event id and registers it with the camera
    private void registerListener(int eventType) {
        // Each id is tested independently, so an id not listed here registers nothing. A new
        // listener object is made on every call, and the previous one for that id stays registered
        // with the camera, except the disconnect listener (74).
        if (eventType == 17) {
            sdCardFullListener = new SdCardFullListener();
            CameraManager.getInstance().getCameraControl().addEventListener(17, sdCardFullListener);
        }
        if (eventType == 36) {
            batteryListener = new BatteryListener();
            CameraManager.getInstance().getCameraControl().addEventListener(36, batteryListener);
        }
        if (eventType == 82) {
            captureStartListener = new CaptureStartListener();
            CameraManager.getInstance().getCameraControl().addEventListener(82, captureStartListener);
        }
        if (eventType == 35) {
            captureCompleteListener = new CaptureCompleteListener();
            CameraManager.getInstance().getCameraControl().addEventListener(35, captureCompleteListener);
        }
        if (eventType == 34) {
            videoOffListener = new VideoOffListener();
            CameraManager.getInstance().getCameraControl().addEventListener(34, videoOffListener);
        }
        if (eventType == 1) {
            fileAddedListener = new FileAddedListener();
            CameraManager.getInstance().getCameraControl().addEventListener(1, fileAddedListener);
        }
        if (eventType == 33) {
            videoOnListener = new VideoOnListener();
            CameraManager.getInstance().getCameraControl().addEventListener(33, videoOnListener);
        }
        if (eventType == 74) {
            if (disconnectedListener != null) {
                CameraManager.getInstance().getCameraControl().removeEventListener(74, disconnectedListener);
            }
            disconnectedListener = new DisconnectedListener();
            CameraManager.getInstance().getCameraControl().addEventListener(74, disconnectedListener);
        }
        if (eventType == 81) {
            timeLapseStoppedListener = new TimeLapseStoppedListener();
            CameraManager.getInstance().getCameraControl().addEventListener(81, timeLapseStoppedListener);
        }

        if (eventType == 65) {
            streamErrorListener = new StreamErrorListener();
            CameraManager.getInstance().getCameraControl().addEventListener(65, streamErrorListener);
        }
        if (eventType == 67) {
            playbackEndedListener = new PlaybackEndedListener();
            CameraManager.getInstance().getCameraControl().addEventListener(67, playbackEndedListener);
        }

        if (eventType == 69) {
            cachingProgressListener = new CachingProgressListener();
            CameraManager.getInstance().getCameraControl().addEventListener(69, cachingProgressListener);
        }
        if (eventType == 70) {
            cachingChangedListener = new CachingChangedListener();
            CameraManager.getInstance().getCameraControl().addEventListener(70, cachingChangedListener);
        }
    }


    /**
     * Removes the listener currently held for the id, if there is one, and ids without a held
     * listener do nothing. The field is not cleared afterwards, so a second call passes the same
     * object to removeEventListener again.
     */
    private void unregisterListener(int eventType) {

        if (eventType == 17 && sdCardFullListener != null) {
            CameraManager.getInstance().getCameraControl().removeEventListener(17, sdCardFullListener);
        }
        if (eventType == 36 && batteryListener != null) {
            CameraManager.getInstance().getCameraControl().removeEventListener(36, batteryListener);
        }
        if (eventType == 35 && captureCompleteListener != null) {
            CameraManager.getInstance().getCameraControl().removeEventListener(35, captureCompleteListener);
        }
        if (eventType == 82 && captureStartListener != null) {
            CameraManager.getInstance().getCameraControl().removeEventListener(82, captureStartListener);
        }
        if (eventType == 34 && videoOffListener != null) {
            CameraManager.getInstance().getCameraControl().removeEventListener(34, videoOffListener);
        }
        if (eventType == 1 && fileAddedListener != null) {
            CameraManager.getInstance().getCameraControl().removeEventListener(1, fileAddedListener);
        }
        if (eventType == 33 && videoOnListener != null) {
            CameraManager.getInstance().getCameraControl().removeEventListener(33, videoOnListener);
        }
        if (eventType == 74 && disconnectedListener != null) {
            CameraManager.getInstance().getCameraControl().removeEventListener(74, disconnectedListener);
        }
        if (eventType == 81 && timeLapseStoppedListener != null) {
            CameraManager.getInstance().getCameraControl().removeEventListener(81, timeLapseStoppedListener);
        }
        if (eventType == 65 && streamErrorListener != null) {
            CameraManager.getInstance().getCameraControl().removeEventListener(65, streamErrorListener);
        }
        if (eventType == 67 && playbackEndedListener != null) {
            CameraManager.getInstance().getCameraControl().removeEventListener(67, playbackEndedListener);
        }
        if (eventType == 69 && cachingProgressListener != null) {
            CameraManager.getInstance().getCameraControl().removeEventListener(69, cachingProgressListener);
        }
        if (eventType == 70 && cachingChangedListener != null) {
            CameraManager.getInstance().getCameraControl().removeEventListener(70, cachingChangedListener);
        }
    }


    /**
     * Registers only the disconnect listener (id 74).
     */
    public void registerDisconnectListener() {
        registerListener(74);
    }

    /**
     * Requires CameraManager.initialize to have run first, because getCameraControl is null until
     * then. Id 74 is also registered by the stream and caching groups; using two groups together
     * keeps one disconnect listener, the newest.
     */
    public void registerMainListeners() {
        registerListener(17);
        registerListener(36);

        registerListener(34);
        registerListener(33);

        registerListener(82);

        registerListener(35);

        registerListener(1);

        registerListener(74);

        registerListener(81);
    }

    /**
     * Registers the playback-ended, caching-progress and caching-changed listeners, plus a new
     * disconnect listener that replaces any one the main group installed.
     */
    public void registerStreamListeners() {
        registerListener(67);
        registerListener(69);
        registerListener(70);
        registerListener(74);
    }

    public void unregisterDisconnectListener() {
        unregisterListener(74);
    }

    /**
     * getCameraControl is read again for each removal, so the manager must still be initialized
     * when this runs.
     */
    public void unregisterMainListeners() {
        unregisterListener(17);
        unregisterListener(36);

        unregisterListener(35);
        unregisterListener(82);

        unregisterListener(34);

        unregisterListener(1);

        unregisterListener(33);

        unregisterListener(74);

        unregisterListener(81);
    }

    /**
     * Also removes id 74. After registerMainListeners, registerStreamListeners and then this call,
     * no disconnect listener is left with the camera, even though the main group is still
     * registered.
     */
    public void unregisterStreamListeners() {
        unregisterListener(67);
        unregisterListener(69);
        unregisterListener(70);
        unregisterListener(74);
    }


    /**
     * Every listener class below follows this pattern: log the event id, then post a fixed code.
     * Here the code is 4097, with no arguments, and nothing else from the event reaches the
     * handler.
     */
    public class BatteryListener implements EventListener {

        @Override
        public void onEvent(EventRecord event) {
            MediaUtils.log("ICatchEvent: ICatchEventID.ICH_EVENT_BATTERY_LEVEL_CHANGED ID =  " + event.getEventID());
            EventRelay.this.handler.obtainMessage(4097).sendToTarget();
        }
    }

    public class SdCardFullListener implements EventListener {

        @Override
        public void onEvent(EventRecord event) {
            MediaUtils.log("ICatchEvent: ICatchEventID.ICH_EVENT_SDCARD_FULL ID =  " + event.getEventID());
            EventRelay.this.handler.obtainMessage(4098).sendToTarget();
        }
    }

    public class VideoOffListener implements EventListener {

        @Override
        public void onEvent(EventRecord event) {
            MediaUtils.log("ICatchEvent: ICatchEventID.ICH_EVENT_VIDEO_OFF ID =  " + event.getEventID());
            EventRelay.this.handler.obtainMessage(4099).sendToTarget();
        }
    }

    public class FileAddedListener implements EventListener {

        @Override
        public void onEvent(EventRecord event) {
            MediaUtils.log("ICatchEvent: ICatchEventID.ICH_EVENT_FILE_ADDED ID =  " + event.getEventID());
            EventRelay.this.handler.obtainMessage(4102).sendToTarget();
        }
    }

    public class CaptureStartListener implements EventListener {

        @Override
        public void onEvent(EventRecord event) {
            MediaUtils.log("ICatchEvent: ICatchEventID.ICH_EVENT_CAPTURE_START ID =  " + event.getEventID());
            EventRelay.this.handler.obtainMessage(4101).sendToTarget();
        }
    }

    public class CaptureCompleteListener implements EventListener {

        @Override
        public void onEvent(EventRecord event) {
            MediaUtils.log("ICatchEvent: ICatchEventID.ICH_EVENT_CAPTURE_COMPLETE ID =  " + event.getEventID());
            EventRelay.this.handler.obtainMessage(4100).sendToTarget();
        }
    }

    public class VideoOnListener implements EventListener {

        @Override
        public void onEvent(EventRecord event) {
            MediaUtils.log("ICatchEvent: ICatchEventID.ICH_EVENT_VIDEO_ON ID =  " + event.getEventID());
            EventRelay.this.handler.obtainMessage(4103).sendToTarget();
        }
    }

    /**
     * Posts 4104. This listener type is installed by all three register groups, and only the
     * newest instance is held.
     */
    public class DisconnectedListener implements EventListener {

        @Override
        public void onEvent(EventRecord event) {
            MediaUtils.log("ICatchEvent: ICatchEventID.ICH_EVENT_CONNECTION_DISCONNECTED ID =  " + event.getEventID());
            EventRelay.this.handler.obtainMessage(4104).sendToTarget();
        }
    }

    public class TimeLapseStoppedListener implements EventListener {

        @Override
        public void onEvent(EventRecord event) {
            MediaUtils.log("ICatchEvent:  ID =  " + event.getEventID());
            EventRelay.this.handler.obtainMessage(4105).sendToTarget();
        }
    }

    public class StreamErrorListener implements EventListener {

        @Override
        public void onEvent(EventRecord event) {
            MediaUtils.log("ICatchEvent: ICatchEventID.ICH_EVENT_SERVER_STREAM_ERROR ID =  " + event.getEventID());
            EventRelay.this.handler.obtainMessage(4106).sendToTarget();
        }
    }

    /**
     * Posts 4110 with both arguments set to 0.
     */
    public class PlaybackEndedListener implements EventListener {

        @Override
        public void onEvent(EventRecord event) {
            MediaUtils.log("ICatchEvent: ICatchEventID.ICH_EVENT_VIDEO_STREAM_PLAYING_ENDED ID =  " + event.getEventID());
            EventRelay.this.handler.obtainMessage(4110, 0, 0).sendToTarget();
        }
    }

    /**
     * Posts 4108 with the event's int value as arg1 and 0 as arg2.
     */
    public class CachingChangedListener implements EventListener {

        @Override
        public void onEvent(EventRecord event) {
            MediaUtils.log("ICatchEvent: ICatchEventID.ICH_EVENT_VIDEO_PLAYBACK_CACHING_CHANGED ID =  " + event.getEventID());
            EventRelay.this.handler.obtainMessage(4108, event.getIntValue1(), 0).sendToTarget();
        }
    }

    /**
     * Posts 4109 with the event's int value as arg1 and the scaled double as arg2.
     */
    public class CachingProgressListener implements EventListener {

        @Override
        public void onEvent(EventRecord event) {
            MediaUtils.log("ICatchEvent: ICatchEventID.ICH_EVENT_VIDEO_PLAYBACK_CACHING_PROGRESS ID =  " + event.getEventID());
            // Multiplies by 100 and truncates toward zero, e.g. 0.456 gives 45.
            int totalLevel = (int) (event.getDoubleValue1() * 100.0);
            int currentLevel = event.getIntValue1();
            EventRelay.this.handler.obtainMessage(4109, currentLevel, totalLevel).sendToTarget();
        }
    }
}
