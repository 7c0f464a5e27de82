package app.sdk.wificam.api;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.model.CaptureMode;
import app.model.PreviewMode;

import static app.sdk.wificam.api.SimulatedCamera.*;

/**
 * Stand-in for the camera SDK's control API, which can't be had here: listeners, the memory card,
 * the shutter and the recordings of the simulated camera. Capture and recording write their files
 * into the card folder and fire their events: 82 capture start, 35 capture complete, 33 video on,
 * 34 video off, 81 timelapse stopped, 1 file added.
 */
public class ControlApi {

	public boolean addEventListener(int eventId, EventListener listener) {
		return listeners.computeIfAbsent(eventId, id -> new CopyOnWriteArrayList<>()).add(listener);
	}

	public boolean removeEventListener(int eventId, EventListener listener) {
		List<EventListener> added = listeners.get(eventId);
		return added != null && added.remove(listener);
	}

	/** Deletes every file on the card. */
	public boolean formatStorage() {
		boolean deleted = true;
		for (File file : card().listFiles()) deleted &= file.delete();
		return deleted;
	}

	public String getDeviceInfo() {
		return MAC;
	}

	public int getCurrentBatteryLevel() {
		return battery;
	}

	/** Photos of the current size that fit in the card's free space, at 2 pixels per byte of JPEG. */
	public int getFreeSpaceInImages() {
		String[] size = imageSize.split("x");
		return (int) (card().getUsableSpace() * 2 / (Long.parseLong(size[0]) * Long.parseLong(size[1])));
	}

	/** Seconds of video of the current size that fit in the card's free space. */
	public int getRemainRecordingTime() {
		return (int) (card().getUsableSpace() * 8 / videoFormat().getBitrate());
	}

	public List<CaptureMode> getSupportedModes() {
		return MODES;
	}

	public boolean isSDCardExist() {
		return card().isDirectory();
	}

	public boolean startMovieRecord() {
		if (busy()) return false;
		movie = true;
		since = System.currentTimeMillis();
		fire(33, 0, 0);
		return true;
	}

	public boolean stopMovieRecord() throws IOException {
		if (!movie) return false;
		movie = false;
		saveVideo();
		fire(34, 0, 0);
		return true;
	}

	/** Runs in the timelapse mode the preview was last set to. */
	public boolean startTimeLapse() {
		if (busy() || (mode != PreviewMode.ICH_TIMELAPSE_STILL_PREVIEW_MODE && mode != PreviewMode.ICH_TIMELAPSE_VIDEO_PREVIEW_MODE)) return false;
		lapseStill = mode == PreviewMode.ICH_TIMELAPSE_STILL_PREVIEW_MODE;
		lapseVideo = !lapseStill;
		since = System.currentTimeMillis();
		return true;
	}

	public boolean stopTimeLapse() throws IOException {
		if (!lapseStill && !lapseVideo) return false;
		if (lapseVideo) saveVideo();
		else savePhoto();
		lapseStill = lapseVideo = false;
		fire(81, 0, 0);
		return true;
	}

	public boolean triggerCapturePhoto() throws IOException {
		if (busy()) return false;
		fire(82, 0, 0);
		savePhoto();
		fire(35, 0, 0);
		return true;
	}
}
