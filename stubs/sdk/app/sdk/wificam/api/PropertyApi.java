package app.sdk.wificam.api;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import app.errors.CaptureException;
import app.errors.GraphicsException;
import app.errors.JobException;
import app.errors.ParseException;
import app.sdk.wificam.api.type.VideoFormat;

import static app.sdk.wificam.api.SimulatedCamera.*;

/**
 * Stand-in for the camera SDK's property API, which can't be had here: the simulated camera's
 * settings, each set only to one of its supported values, and its numbered properties (0x5011 date,
 * 0xD7AE, 0xD801 model, 0xD83D Wi-Fi password, 0xD7F2 free MB, 0xD7FD seconds recorded).
 */
public class PropertyApi {

	public boolean setImageSize(String size) {
		if (!IMAGE_SIZES.contains(size)) return false;
		imageSize = size;
		return true;
	}

	public boolean setTimeLapseDuration(int minutes) {
		if (!DURATIONS.contains(minutes)) return false;
		duration = minutes;
		return true;
	}

	public boolean setTimeLapseInterval(int seconds) {
		if (!INTERVALS.contains(seconds)) return false;
		interval = seconds;
		return true;
	}

	public boolean setVideoSize(String size) {
		if (!VIDEO_SIZES.contains(size)) return false;
		videoSize = size;
		return true;
	}

	public boolean setWhiteBalance(int balance) {
		if (!WHITE_BALANCES.contains(balance)) return false;
		whiteBalance = balance;
		return true;
	}

	public boolean setDateStamp(int stamp) {
		if (!DATE_STAMPS.contains(stamp)) return false;
		dateStamp = stamp;
		return true;
	}

	public String getStringPropertyValue(int id) throws JobException {
		if (!strings.containsKey(id)) throw new JobException("no string property " + id);
		return strings.get(id);
	}

	/**
	 * The model can't be set, nor anything while the camera records; the date must read as
	 * yyyyMMddTHHmmss.S. GraphicsException is the SDK's too, though the simulation never has cause
	 * for it.
	 */
	public boolean setStringPropertyValue(int id, String value) throws JobException, ParseException, GraphicsException, CaptureException {
		if (!strings.containsKey(id) || id == 0xD801) throw new JobException("string property " + id + " can't be set");
		if (busy()) throw new CaptureException("the camera is recording");
		try {
			if (id == 0x5011) new SimpleDateFormat("yyyyMMdd'T'HHmmss.S").parse(value);
		} catch (java.text.ParseException e) {
			throw new ParseException("not a date: " + value);
		}
		strings.put(id, value);
		return true;
	}

	public int getIntPropertyValue(int id) throws JobException {
		if (id == 0xD7F2) return (int) (card().getUsableSpace() >> 20);
		if (id == 0xD7FD) return movie ? (int) ((System.currentTimeMillis() - since) / 1000) : 0;
		throw new JobException("no int property " + id);
	}

	public List<Integer> getSupportedFunctions() {
		List<Integer> functions = new ArrayList<>(strings.keySet());
		functions.add(0xD7F2);
		functions.add(0xD7FD);
		return functions;
	}

	public int getCurrentDateStamp() {
		return dateStamp;
	}

	public String getCurrentImageSize() {
		return imageSize;
	}

	public VideoFormat getCurrentVideoFormat() {
		return videoFormat();
	}

	public int getCurrentTimeLapseDuration() {
		return duration;
	}

	public int getCurrentTimeLapseInterval() {
		return interval;
	}

	public int getCurrentUpsideDown() {
		return upsideDown;
	}

	public String getCurrentVideoSize() {
		return videoSize;
	}

	public int getCurrentWhiteBalance() {
		return whiteBalance;
	}

	public List<VideoFormat> getSupportedVideoFormats() {
		List<VideoFormat> formats = new ArrayList<>();
		for (String size : VIDEO_SIZES) formats.add(format(size));
		return formats;
	}

	public List<Integer> getSupportedDateStamps() {
		return DATE_STAMPS;
	}

	public List<String> getSupportedImageSizes() {
		return IMAGE_SIZES;
	}

	public List<Integer> getSupportedTimeLapseDurations() {
		return DURATIONS;
	}

	public List<Integer> getSupportedTimeLapseIntervals() {
		return INTERVALS;
	}

	public List<String> getSupportedVideoSizes() {
		return VIDEO_SIZES;
	}

	public List<Integer> getSupportedWhiteBalances() {
		return WHITE_BALANCES;
	}
}
