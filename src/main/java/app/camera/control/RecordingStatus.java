/*
 * Queries recording state (movie recording, time-lapse still and time-lapse video) from the state
 * interface the factory supplies. Each answer defaults to false when JobException is thrown, so
 * false means either off or unknown. Other exceptions propagate to the caller.
 */
package app.camera.control;

import app.sdk.wificam.api.MediaSourceFactory;
import app.sdk.wificam.api.StateApi;
import app.errors.JobException;

public class RecordingStatus {

	private StateApi api;
	
	public RecordingStatus(MediaSourceFactory factory) throws JobException {
		api = factory.getStateApi();
	}
	
	public boolean isMovieRecording() {
		boolean result = false;
		try {
			// keeps the catch legal for a call that does not declare JobException
			if (false) {
				throw (JobException) null;
			}
			result = api.isMovieRecording();
		} catch (JobException e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(RecordingStatus.class.getName(), "isMovieRecording failed " + e.getLocalizedMessage());
		}
		return result;
	}
	
	/**
	 * isTimeLapseStillOn and isTimeLapseVideoOn report the two time-lapse kinds separately, so
	 * checking whether any time-lapse is running needs both calls.
	 */
	public boolean isTimeLapseStillOn() {
		boolean result = false;
		try {
			if (false) {
				throw (JobException) null;
			}
			result = api.isTimeLapseStillOn();
		} catch (JobException e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(RecordingStatus.class.getName(), "isTimeLapseStillOn failed " + e.getLocalizedMessage());
		}
		return result;
	}
	
	public boolean isTimeLapseVideoOn() {
		boolean result = false;
		try {
			if (false) {
				throw (JobException) null;
			}
			result = api.isTimeLapseVideoOn();
		} catch (JobException e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(RecordingStatus.class.getName(), "isTimeLapseVideoOn failed " + e.getLocalizedMessage());
		}
		return result;
	}
	
}
