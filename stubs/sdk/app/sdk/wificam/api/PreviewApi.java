package app.sdk.wificam.api;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.errors.JobException;
import app.model.FrameData;
import app.model.PreviewMode;
import app.model.TaggedValue;
import app.sdk.wificam.api.type.PreviewParam;
import app.sdk.wificam.api.type.VideoFormat;

/**
 * Stand-in for the camera SDK's live preview API, which can't be had here. The simulated camera's
 * preview gives plain ARGB_8888 frames of the started format's size at its frame rate; it has no
 * microphone, so no audio.
 */
public class PreviewApi {
	private volatile VideoFormat format;
	private int frames;

	public boolean changePreviewMode(PreviewMode mode) {
		SimulatedCamera.mode = mode;
		return true;
	}

	public boolean containsAudio() {
		return false;
	}

	public boolean getNextAudioFrame(FrameData frame) {
		return false;
	}

	public boolean getNextVideoFrame(FrameData frame) throws InterruptedException {
		VideoFormat running = format;
		if (running == null) return false;
		Thread.sleep(1000 / running.getFrameRate());
		SimulatedCamera.frame(frame, running, (double) frames++ / running.getFrameRate());
		return true;
	}

	public VideoFormat getVideoFormat() throws JobException {
		if (format == null) throw new JobException("no preview");
		return format;
	}

	/** The stream is named as ":port/MJPG?W=..&H=..&BR=.." at the video size's frame rate; the camera has no H.264 stream. */
	public boolean startPreview(TaggedValue stream, PreviewMode mode) {
		String name = stream.toString();
		if (!name.contains("/MJPG?")) return false;
		return start(new VideoFormat(64, value(name, "W"), value(name, "H"), value(name, "BR"), SimulatedCamera.videoFormat().getFrameRate()), mode);
	}

	/** Throws IllegalStateException when the stream names no such value. */
	private static int value(String name, String key) {
		Matcher matcher = Pattern.compile("[?&]" + key + "=(\\d+)").matcher(name);
		matcher.find();
		return Integer.parseInt(matcher.group(1));
	}

	public boolean startPreview(PreviewParam param, PreviewMode mode) {
		return start(new VideoFormat(64, param.width, param.height, param.bitrate, param.frameRate), mode);
	}

	private boolean start(VideoFormat started, PreviewMode mode) {
		changePreviewMode(mode);
		frames = 0;
		format = started;
		return true;
	}

	public boolean stopPreview() {
		format = null;
		return true;
	}
}
