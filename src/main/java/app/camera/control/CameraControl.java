/*
 * Wraps the control interface obtained from the factory and turns each camera command or status
 * query into a call that does not pass exceptions on, except getDeviceInfo. A failure is printed,
 * logged as a warning under this class name, and replaced by a fixed fallback value. The
 * constructor must succeed first, since every method calls through the interface it stores.
 */
package app.camera.control;

import java.util.List;

import app.sdk.wificam.api.ControlApi;
import app.sdk.wificam.api.EventListener;
import app.sdk.wificam.api.MediaSourceFactory;
import app.errors.JobException;
import app.model.CaptureMode;

public class CameraControl {

	/**
	 * Set once by the constructor and used by every method below; if the factory throws
	 * JobException, no object is built.
	 */
	private ControlApi control;
	
	public CameraControl(MediaSourceFactory factory) throws JobException {
		control = factory.getControlApi();
	}
	
	/**
	 * Returns whatever the control interface reports for registering the listener on that event
	 * code. False is also the failure value, so a caller can't tell a refused registration from an
	 * exception.
	 */
	public boolean addEventListener(int event, EventListener listener) {
		boolean result = false;
		try {
			result = control.addEventListener(event, listener);
		} catch (Exception e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(CameraControl.class.getName(), "addEventListener failed " + e.getLocalizedMessage());
		}
		return result;
	}
	
	public boolean removeEventListener(int event, EventListener listener) {
		boolean result = false;
		try {
			result = control.removeEventListener(event, listener);
		} catch (Exception e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(CameraControl.class.getName(), "delEventListener failed " + e.getLocalizedMessage());
		}
		return result;
	}
	
	public boolean formatStorage() {
		boolean result = false;
		try {
			result = control.formatStorage();
		} catch (Exception e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(CameraControl.class.getName(), "formatStorage failed " + e.getLocalizedMessage());
		}
		return result;
	}
	
	/**
	 * Has no try/catch, so any exception from the control interface reaches the caller, unlike
	 * every other method here.
	 */
	public String getDeviceInfo() {
		return control.getDeviceInfo();
	}
	
	/**
	 * Falls back to 0 on failure, which a caller can't tell apart from a real empty-battery
	 * reading.
	 */
	public int getCurrentBatteryLevel() {
		int result = 0;
		try {
			result = control.getCurrentBatteryLevel();
		} catch (Exception e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(CameraControl.class.getName(), "getCurrentBatteryLevel failed " + e.getLocalizedMessage());
		}		
		return result;
	}
	
	/**
	 * Returns -1 when the query throws, so -1 marks a failed read rather than a count.
	 */
	public int getFreeSpaceInImages() {
		int result = -1;
		try {
			result = control.getFreeSpaceInImages();
		} catch (Exception e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(CameraControl.class.getName(), "getFreeSpaceInImages failed " + e.getLocalizedMessage());
		}
		return result;
		
	}
	
	/**
	 * Uses the same -1 failure value as getFreeSpaceInImages.
	 */
	public int getRemainRecordingTime() {
		int result = -1;
		try {
			result = control.getRemainRecordingTime();
		} catch (Exception e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(CameraControl.class.getName(), "getRemainRecordingTime failed " + e.getLocalizedMessage());
		}
		return result;
	}
	
	/**
	 * Null, not an empty list, signals that the modes could not be read, so callers must
	 * null-check before iterating.
	 */
	public List<CaptureMode> getSupportedModes() {
		List<CaptureMode> result = null;
		try {
			result = control.getSupportedModes();
		} catch (Exception e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(CameraControl.class.getName(), "getSupportedModes failed " + e.getLocalizedMessage());
		}
		return result;
	}
	
	/**
	 * Folds the boolean into a tri-state int: 1 when a card is reported, 0 when not, and -1 when
	 * the query throws.
	 */
	public int isSDCardExist() {
		int result = -1;
		try {
			result = control.isSDCardExist() ? 1 : 0;
		} catch (Exception e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(CameraControl.class.getName(), "isSDCardExist failed " + e.getLocalizedMessage());
		}
		return result;
	}
	
	/**
	 * The start and stop commands for movie and time-lapse return false both when the camera
	 * refuses and when the call throws. The wrapper keeps no record of whether recording is
	 * active.
	 */
	public boolean startMovieRecord() {
		boolean result = false;
		try {
			result = control.startMovieRecord();
		} catch (Exception e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(CameraControl.class.getName(), "startMovieRecord failed " + e.getLocalizedMessage());
		}
		return result;
	}
	
	public boolean startTimeLapse() {
		boolean result = false;
		try {
			result = control.startTimeLapse();
		} catch (Exception e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(CameraControl.class.getName(), "startTimeLapse failed " + e.getLocalizedMessage());
		}
		return result;
	}
	
	public boolean stopTimeLapse() {
		boolean result = false;
		try {
			result = control.stopTimeLapse();
		} catch (Exception e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(CameraControl.class.getName(), "stopTimeLapse failed " + e.getLocalizedMessage());
		}
		return result;
	}
	
	public boolean stopMovieRecord() {
		boolean result = false;
		try {
			result = control.stopMovieRecord();
		} catch (Exception e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(CameraControl.class.getName(), "stopMovieRecord failed " + e.getLocalizedMessage());
		}
		return result;
	}
	
	public boolean triggerCapturePhoto() {
		boolean result = false;
		try {
			result = control.triggerCapturePhoto();
		} catch (Exception e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(CameraControl.class.getName(), "triggerCapturePhoto failed " + e.getLocalizedMessage());
		}
		return result;
	}
		
	
}
