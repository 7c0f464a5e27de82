/*
 * Reads and writes camera properties through the property interface from the factory, using either
 * its typed getters and setters or raw integer property codes passed to the generic string and int
 * property calls. Each call to the interface is wrapped so that a failure is printed and, in most
 * methods, logged as a warning, then replaced by a fallback: false for setters, null for lists,
 * and -1, 0, 0xFF, null or a placeholder string for single values. The interval and white-balance
 * setters refuse negatives and 0xFF before contacting the camera; 0xFF is the value their matching
 * getters return on failure. The size option lists are derived from the supported-size lists, and
 * isFunctionSupported is derived from getSupportedFunctions.
 */
package app.camera.control;

import java.util.List;

import app.sdk.wificam.api.MediaSourceFactory;
import app.sdk.wificam.api.PropertyApi;
import app.sdk.wificam.api.SizeConverter;
import app.errors.HandlerException;
import app.errors.JobException;
import app.sdk.wificam.api.type.VideoFormat;
import app.model.VideoSize;

public class CameraSettings {

	private PropertyApi api;
	
	public CameraSettings(MediaSourceFactory factory) throws JobException {
		api = factory.getPropertyApi();
	}
	
	/**
	 * No check against getSupportedImageSizes is made here; the string goes to the camera as
	 * given.
	 */
	public boolean setImageSize(String size) {
		boolean result = false;
		try {
			result = api.setImageSize(size);
		} catch (Exception e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(CameraSettings.class.getName(), "setImageSize failed " + e.getLocalizedMessage());
		}
		return result;
	}
	
	/**
	 * Only negative durations are rejected locally; 0 and 0xFF both reach the camera.
	 */
	public boolean setTimeLapseDuration(int duration) {
		boolean result = false;
		if (duration < 0) return result;
		try {
			result = api.setTimeLapseDuration(duration); 
		} catch (Exception e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(CameraSettings.class.getName(), "setTimeLapseDuration failed " + e.getLocalizedMessage());
		}
		return result;
	}
	
	/**
	 * Rejects negatives and 0xFF, the value getCurrentTimeLapseInterval returns when its read
	 * fails, so passing that fallback straight back returns false without contacting the camera.
	 * For example, seconds = 255 returns false at once, while 254 is sent.
	 */
	public boolean setTimeLapseInterval(int seconds) {
		boolean result = false;
		if( seconds < 0 || seconds == 0xff) return result;
		try {
			result = api.setTimeLapseInterval(seconds);
		} catch (Exception e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(CameraSettings.class.getName(), "setTimeLapseInterval failed " + e.getLocalizedMessage());
		}
		return result;
	}
	
	public boolean setVideoSize(String size) {
		boolean result = false;
		try {
			result = api.setVideoSize(size);
		} catch (Exception e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(CameraSettings.class.getName(), "setVideoSize failed " + e.getLocalizedMessage());
		}
		return result;
	}
	
	/**
	 * Applies the same guard as setTimeLapseInterval, paired with the 0xFF fallback of
	 * getCurrentWhiteBalance.
	 */
	public boolean setWhiteBalance(int balance) {
		boolean result = false;
		if(balance < 0 || balance == 0xFF) return result;
		try {
			result = api.setWhiteBalance(balance);
		} catch (Exception e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(CameraSettings.class.getName(), "setWhiteBalance failed " + e.getLocalizedMessage());
		}
		return result;
	}
	
	/**
	 * Reads the string property under the same code that setCameraPassword writes, and returns
	 * null when the read throws.
	 */
	public String getCameraPassword() {
		String result = null;
		try {
			result = api.getStringPropertyValue(0xd83d);
		} catch (Exception e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(CameraSettings.class.getName(), "getCameraPassword failed " + e.getLocalizedMessage());
		}
		return result;
	}
	
	/**
	 * Fetches the supported image size strings first and then converts them; if that fetch failed,
	 * null is what reaches the converter. Only HandlerException is caught around the conversion:
	 * it gives a null result, and any other exception from the converter propagates.
	 */
	public List<Integer> getImageSizeOptions() {
		List<Integer> result = null;
		List<String> sizes = getSupportedImageSizes();
		try {
			// keeps the catch legal for a call that does not declare HandlerException
			if (false) {
				throw (HandlerException) null;
			}
			result = SizeConverter.convertImageSizes(sizes);
		} catch (HandlerException e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(CameraSettings.class.getName(), "convertImageSizes failed " + e.getLocalizedMessage());
		}
		return result;
	}
	
	/**
	 * Follows the same two-step flow as getImageSizeOptions, but any exception from the conversion
	 * is caught, giving null.
	 */
	public List<VideoSize> getVideoSizeOptions() {
		List<VideoSize> result = null;
		List<String> sizes = getSupportedVideoSizes();
		try {
			result = SizeConverter.convertVideoSizes(sizes);
		} catch (Exception e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(CameraSettings.class.getName(), "convertVideoSizes failed " + e.getLocalizedMessage());
		}
		return result;
	}
	
	public int getCurrentDateStamp() {
		int result = 0;
		try {
			result = api.getCurrentDateStamp();
		} catch (Exception e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(CameraSettings.class.getName(), "getCurrentDateStamp failed " + e.getLocalizedMessage());
		}
		return result;
		
	}
	
	/**
	 * Returns the literal "unknown" instead of null when the read throws, so a failure never
	 * produces null here.
	 */
	public String getCurrentImageSize() {
		String result = "unknown";
		try {
			result = api.getCurrentImageSize();
		} catch (Exception e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(CameraSettings.class.getName(), "getCurrentImageSize failed " + e.getLocalizedMessage());
		}
		return result;
	}
	
	/**
	 * Builds a format descriptor from the current video format and picks the prefix by codec
	 * value. 41 gives "H264?W=<width>&H=<height>&BR=<bitrate>&FPS=<frame rate>", 64 gives the MJPG
	 * form without frame rate, and any other codec gives null.
	 */
	public String getVideoFormatString() {
		String result = null;
		VideoFormat format = null;
		try {
			format = api.getCurrentVideoFormat();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A failed or null read leaves format null and the result null; nothing is logged beyond
		// the stack trace.
		if (format == null) return result;
		int encoding = format.getCodec();
		if (encoding == 41) {
			result = "H264?W=" + format.getWidth() + "&H=" + format.getHeight() + "&BR=" + format.getBitrate() + "&FPS=" + format.getFrameRate();					
		} else if (encoding == 64) {
			result = "MJPG?W=" + format.getWidth() + "&H=" + format.getHeight() + "&BR=" + format.getBitrate();			
		}
		return result;
	}
	
	/**
	 * 0xFF is the failure value for both time-lapse getters and for getCurrentWhiteBalance.
	 */
	public int getCurrentTimeLapseDuration() {
		int result = 0xFF;
		try {
			result = api.getCurrentTimeLapseDuration();
		} catch (Exception e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(CameraSettings.class.getName(), "getCurrentTimeLapseDuration failed " + e.getLocalizedMessage());
		}
		return result;
	}
	
	public int getCurrentTimeLapseInterval() {
		int result = 0xFF;
		try {
			result = api.getCurrentTimeLapseInterval();
		} catch (Exception e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(CameraSettings.class.getName(), "getCurrentTimeLapseInterval failed " + e.getLocalizedMessage());
		}
		return result;
	}
	
	public int getCurrentUpsideDown() {
		int result = 0;
		try {
			result = api.getCurrentUpsideDown();
		} catch (Exception e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(CameraSettings.class.getName(), "getCurrentUpsideDown failed " + e.getLocalizedMessage());
		}
		return result;
	}
	
	public String getCurrentVideoSize() {
		String result = "unknown";
		try {
			result = api.getCurrentVideoSize();
		} catch (Exception e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(CameraSettings.class.getName(), "getCurrentVideoSize failed " + e.getLocalizedMessage());
		}
		return result;
	}
	
	public int getCurrentWhiteBalance() {
		int result = 0xFF;
		try {
			result = api.getCurrentWhiteBalance();
		} catch (Exception e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(CameraSettings.class.getName(), "getCurrentWhiteBalance failed " + e.getLocalizedMessage());
		}
		return result;
	}
	
	/**
	 * Reads a string property by raw code. Unlike most methods here, it only prints the stack
	 * trace and returns the empty string on failure.
	 */
	public String getCameraModel() {
		String result = "";
		try {
			result = api.getStringPropertyValue(0xd801);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	public List<VideoFormat> getSupportedVideoFormats() {
		List<VideoFormat> result = null;
		try {
			result = api.getSupportedVideoFormats();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	/**
	 * The only method that checks api for null; with no interface, or on an exception, it returns
	 * -1.
	 */
	public int getFreeCapacity() {
		int result = -1;
		if (api != null) {
			try {
				result = api.getIntPropertyValue(0xd7f2);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	public List<Integer> getSupportedFunctions() {
		List<Integer> result = null;
		try {
			result = api.getSupportedFunctions();
		} catch (Exception e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(CameraSettings.class.getName(), "getSupportFuction failed " + e.getLocalizedMessage());
		}
		return result;
	}
	
	public List<Integer> getSupportedDateStamps() {
		List<Integer> result = null;
		try {
			result = api.getSupportedDateStamps();
		} catch (Exception e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(CameraSettings.class.getName(), "getSupportedDateStamps failed " + e.getLocalizedMessage());
		}
		return result;
	}

	

	public List<String> getSupportedImageSizes() {
		List<String> result = null;
		try {
			result = api.getSupportedImageSizes();
		} catch (Exception e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(CameraSettings.class.getName(), "getSupportedImageSizes failed " + e.getLocalizedMessage());
		}
		return result;
	}
	
	public List<Integer> getSupportedTimeLapseDurations() {
		List<Integer> result = null; 
		try {
			result = api.getSupportedTimeLapseDurations();
		} catch (Exception e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(CameraSettings.class.getName(), "getSupportedTimeLapseDurations failed " + e.getLocalizedMessage());
		}
		return result;
	}
	
	public List<Integer> getSupportedTimeLapseIntervals() {
		List<Integer> result = null;
		try {
			result = api.getSupportedTimeLapseIntervals();
		} catch (Exception e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(CameraSettings.class.getName(), "getSupportedTimeLapseIntervals failed " + e.getLocalizedMessage());
		}
		return result;
	}
	
	public List<String> getSupportedVideoSizes() {
		List<String> result = null;
		try {
			result = api.getSupportedVideoSizes();
		} catch (Exception e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(CameraSettings.class.getName(), "getSupportedVideoSizes failed " + e.getLocalizedMessage());
		}
		return result;
	}
	
	public List<Integer> getSupportedWhiteBalances() {
		List<Integer> result = null;
		try {
			result = api.getSupportedWhiteBalances();
		} catch (Exception e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(CameraSettings.class.getName(), "getSupportedWhiteBalances failed " + e.getLocalizedMessage());
		}
		return result;
	}
	
	/**
	 * Reads a raw int property and falls back to 0, so a failed read looks like zero recording
	 * time.
	 */
	public int getVideoRecordingTime() {
		int result = 0;
		try {
			result = api.getIntPropertyValue(0xd7fd);
		} catch (Exception e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(CameraSettings.class.getName(), "getVideoRecordingTime failed " + e.getLocalizedMessage());
		}
		return result;
	}
	
	
	/**
	 * Queries the camera through getSupportedFunctions on every call, with nothing cached; a null
	 * list from a failed read gives false. The id is boxed, so contains compares by value: 3
	 * matches an Integer 3 in the list.
	 */
	public boolean isFunctionSupported(int functionId) {
		boolean result = false;		
		List<Integer> functions = getSupportedFunctions();
		if (functions != null) {
			result = functions.contains(functionId);
		}
		return result;
	}
	
	/**
	 * Writes the date string as given under a raw property code; its format is not checked here.
	 */
	public boolean setCameraDate(String date) {
		boolean result = false;
		try {
			result = api.setStringPropertyValue(0x5011, date);
		} catch (Exception e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(CameraSettings.class.getName(), "setCameraDate failed " + e.getLocalizedMessage());
		}
		return result;
	}
	
	/**
	 * Writes under the same property code that getCameraPassword reads.
	 */
	public boolean setCameraPassword(String password) {
		boolean result = false;
		try {
			result = api.setStringPropertyValue(0xd83d, password);
		} catch (Exception e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(CameraSettings.class.getName(), "setCameraPassword failed " + e.getLocalizedMessage());
		}
		return result;
	}
	
	public boolean setDateStamp(int stamp) {
		Boolean result = Boolean.FALSE;
		try {
			result = api.setDateStamp(stamp);
		} catch (Exception e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(CameraSettings.class.getName(), "setDateStamp failed " + e.getLocalizedMessage());
		}
		return result;
	}
	
	
}
