package app.decoder;

import java.io.File;
import java.io.FileNotFoundException;

import app.model.FrameData;
import app.model.MediaInfo;
import app.sdk.wificam.api.SimulatedCamera;
import app.sdk.wificam.api.type.VideoFormat;

/**
 * Stand-in for the camera SDK's stream player, which can't be had here. It plays a video on the
 * simulated camera's card as plain ARGB_8888 frames of the camera's video format, as long as the
 * file's size and the format's bit rate make it, and fires the stream events: 70 caching state
 * (1 buffering, 2 ready), 69 cached seconds, 67 end. The card is local, so all is cached at once.
 */
public class MediaDecoder {
	private volatile VideoFormat format;
	private double duration, position;
	private boolean paused;

	public boolean start(MediaInfo info) throws FileNotFoundException {
		File file = SimulatedCamera.file(info);
		if (!file.isFile()) throw new FileNotFoundException(info.getFilePath());
		VideoFormat started = SimulatedCamera.videoFormat();
		duration = file.length() * 8.0 / started.getBitrate();
		position = 0;
		paused = false;
		format = started;
		SimulatedCamera.fire(70, 1, 0);
		SimulatedCamera.fire(69, 100, duration);
		SimulatedCamera.fire(70, 2, 0);
		return true;
	}

	public boolean hasAudioStream() {
		return false;
	}

	public boolean readAudioFrame(FrameData frame) {
		return false;
	}

	/** Waits one frame time; gives no frame while paused, stopped or at the end. */
	public boolean readVideoFrame(FrameData frame) throws InterruptedException {
		VideoFormat playing = format;
		if (playing == null) return false;
		Thread.sleep(1000 / playing.getFrameRate());
		if (paused || position >= duration) return false;
		SimulatedCamera.frame(frame, playing, position);
		position += 1.0 / playing.getFrameRate();
		if (position >= duration) SimulatedCamera.fire(67, 0, 0);
		return true;
	}

	public double getDuration() {
		return duration;
	}

	public VideoFormat getVideoInfo() {
		return format;
	}

	public boolean pause() {
		paused = true;
		return format != null;
	}

	public boolean resume() {
		paused = false;
		return format != null;
	}

	public boolean seek(double seconds) {
		if (format == null || seconds < 0 || seconds > duration) return false;
		position = seconds;
		return true;
	}

	public boolean stop() {
		format = null;
		return true;
	}
}
