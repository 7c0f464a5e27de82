/*
 * Wraps the preview interface from the factory to start a preview with either parameter type, pull
 * audio and video frames into caller-supplied FrameData objects, query the stream format, and
 * stop. Each call catches exceptions and returns false, null or 0. The frame pullers log a warning
 * without printing the stack trace. Width and height are derived from getVideoFormat, so each
 * makes its own format query.
 */
package app.camera.control;

import app.sdk.wificam.api.MediaSourceFactory;
import app.sdk.wificam.api.PreviewApi;
import app.errors.JobException;
import app.model.FrameData;
import app.model.PreviewMode;
import app.sdk.wificam.api.type.PreviewParam;
import app.model.TaggedValue;
import app.sdk.wificam.api.type.VideoFormat;

public class PreviewController {

	private PreviewApi api;
	
	public PreviewController(MediaSourceFactory factory) throws JobException {
		api = factory.getPreviewApi();
	}
	
	public boolean changePreviewMode(PreviewMode mode) {
		boolean result = false;
		try {
			result = api.changePreviewMode(mode);
		} catch (Exception e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(PreviewController.class.getName(), "changePreviewMode failed " + e.getLocalizedMessage());
		}
		return result;
	}
	
	public boolean containsAudio() {
		boolean result = false;
		try {
			result = api.containsAudio();
		} catch (Exception e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(PreviewController.class.getName(), "containsAudio failed " + e.getLocalizedMessage());
		}
		return result;
	}
	
	/**
	 * Hands the caller's FrameData to the interface. False covers both a false reply and a thrown
	 * exception, so a polling loop can't tell them apart.
	 */
	public boolean getNextAudioFrame(FrameData frame) {
		boolean result = false;
		try {
			result = api.getNextAudioFrame(frame);
		} catch (Exception e) {
			app.media.cache.MediaUtils.logWarning(PreviewController.class.getName(), "getNextAudioFrame failed " + e.getLocalizedMessage());
		}
		
		return result;
	}
	
	/**
	 * Handles video frames the same way getNextAudioFrame handles audio frames.
	 */
	public boolean getNextVideoFrame(FrameData frame) {
		boolean result = false;
		try {
			result = api.getNextVideoFrame(frame);
		} catch (Exception e) {
			app.media.cache.MediaUtils.logWarning(PreviewController.class.getName(), "getNextVideoFrame failed " + e.getLocalizedMessage());
		}
		return result;
	}
	
	public VideoFormat getVideoFormat() {
		VideoFormat result = null;
		try {
			result = api.getVideoFormat();
		} catch (Exception e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(PreviewController.class.getName(), "getVideoFormat failed " + e.getLocalizedMessage());
		}
		return result;
	}
	
	/**
	 * A height of 0 means the format could not be read. The outer catch only matters for
	 * exceptions from getHeight itself, since getVideoFormat already catches its own.
	 */
	public int getVideoHeight() {
		int result = 0;
		try {
			VideoFormat format = getVideoFormat();
			if (format != null) {
				result = format.getHeight();							
			}
		} catch (Exception e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(PreviewController.class.getName(), "getVideoHeigth failed " + e.getLocalizedMessage());
		}
		return result;
	}
	
	/**
	 * Mirrors getVideoHeight; reading both width and height costs two separate format queries.
	 */
	public int getVideoWidth() {
		int result = 0;
		try {
			VideoFormat format = getVideoFormat();
			if (format != null) {
				result = format.getWidth();							
			}
		} catch (Exception e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(PreviewController.class.getName(), "getVideoWidth failed " + e.getLocalizedMessage());
		}
		return result;
	}
	
	/**
	 * The two overloads differ only in the first argument type, which picks the matching
	 * startPreview on the interface; both return false on failure.
	 */
	public boolean startPreview(TaggedValue arg, PreviewMode mode) {
		boolean result = false;
		try {
			result = api.startPreview(arg, mode);
		} catch (Exception e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(PreviewController.class.getName(), "startPreview failed " + e.getLocalizedMessage());
		}
		return result;
	}
	
	public boolean startPreview(PreviewParam arg, PreviewMode mode) {
		boolean result = false;
		try {
			result = api.startPreview(arg, mode);
		} catch (Exception e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(PreviewController.class.getName(), "startPreview failed " + e.getLocalizedMessage());
		}
		return result;
	}
	
	public boolean stopPreview() {
		boolean result = false;
		try {
			result = api.stopPreview();
		} catch (Exception e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(PreviewController.class.getName(), "stopPreview failed " + e.getLocalizedMessage());
		}
		return result;
	}
		
}
