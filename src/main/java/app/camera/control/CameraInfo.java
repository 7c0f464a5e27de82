/*
 * Reads identity strings (name, software and firmware version) from the info interface the factory
 * supplies. Each method wraps one call in the same guarded pattern and returns an empty string
 * when JobException is thrown. Only JobException is caught, so any runtime exception still reaches
 * the caller.
 */
package app.camera.control;

import app.sdk.wificam.api.InfoApi;
import app.sdk.wificam.api.MediaSourceFactory;
import app.errors.JobException;

public class CameraInfo {

	private InfoApi camera;
	
	public CameraInfo(MediaSourceFactory factory) throws JobException {
		camera = factory.getInfoApi();
	}
	
	/**
	 * The empty-string default is what callers get on failure, so an empty name does not prove the
	 * camera has no name set.
	 */
	public String getCameraName() {
		String result = "";
		try {
			// keeps the catch legal for a call that does not declare JobException
			if (false) {
				throw (JobException) null;
			}
			result = camera.getCameraName();
		} catch (JobException e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(CameraInfo.class.getName(), "getCameraName failed " + e.getLocalizedMessage());
		}
		return result;
	}
	
	public String getSoftwareVersion() {
		String result = "";
		try {
			if (false) {
				throw (JobException) null;
			}
			result = camera.getSoftwareVersion();
		} catch (JobException e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(CameraInfo.class.getName(), "getCameraVersion failed " + e.getLocalizedMessage());
		}
		return result;
	}
	
	public String getFirmwareVersion() {
		String result = "";
		try {
			if (false) {
				throw (JobException) null;
			}
			result = camera.getFirmwareVersion();
		} catch (JobException e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(CameraInfo.class.getName(), "getCameraVersion failed " + e.getLocalizedMessage());
		}
		return result;
	}
}
