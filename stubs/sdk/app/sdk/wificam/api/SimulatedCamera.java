package app.sdk.wificam.api;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import app.model.CaptureMode;
import app.model.EventRecord;
import app.model.FrameData;
import app.model.MediaInfo;
import app.model.MediaType;
import app.model.PreviewMode;
import app.sdk.wificam.api.type.VideoFormat;

/**
 * Stand-in for the camera itself, which can't be had here: a plain simulated camera in this process
 * that the SDK stand-ins of this folder drive. Its memory card is the folder named by the system
 * property camera.storage (made when missing); its settings live here in memory; it fires its
 * events to the listeners added for their ids on its own thread; its frames and pictures are plain
 * one-colour images that it makes, its photos with a minimal Exif block (where a camera keeps its
 * calibration data), so that they can be converted.
 */
public final class SimulatedCamera {
	static final String NAME = "Sim360", MODEL = "SIM360", MAC = "02:00:00:36:00:01";
	static final String SOFTWARE = "2.1.0", FIRMWARE = "1.0.3";
	static final List<String> IMAGE_SIZES = Arrays.asList("1920x960", "3840x1920");
	static final List<String> VIDEO_SIZES = Arrays.asList("1920x960 30", "3840x1920 30", "2704x1524 15", "1920x1080 30");
	static final List<Integer> WHITE_BALANCES = Arrays.asList(1, 2, 3, 4, 5);
	static final List<Integer> DATE_STAMPS = Arrays.asList(1, 2, 3);
	static final List<Integer> DURATIONS = Arrays.asList(0xFFFF, 5, 10, 30, 60);
	static final List<Integer> INTERVALS = Arrays.asList(0, 1, 2, 5, 10, 30, 60);
	static final List<CaptureMode> MODES = Arrays.asList(CaptureMode.ICH_MODE_CAMERA, CaptureMode.ICH_MODE_VIDEO, CaptureMode.ICH_MODE_TIMELAPSE);
	static final int PHOTO_COLOUR = 0x3F7FBF, VIDEO_COLOUR = 0x7F7F7F;
	/** The minimal Exif block of a camera photo, where it keeps its calibration data: APP1, Exif, an empty big-endian TIFF IFD. */
	private static final byte[] EXIF = {(byte) 0xFF, (byte) 0xE1, 0, 22, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8, 0, 0, 0, 0, 0, 0};

	static String imageSize = IMAGE_SIZES.get(0), videoSize = VIDEO_SIZES.get(0);
	static int whiteBalance = 1, dateStamp = 1, duration = 0xFFFF, interval = 1, upsideDown = 0, battery = 100;
	/** String properties by id: the date, the property the app sets to "18", the model, the Wi-Fi password. */
	static final Map<Integer, String> strings = new HashMap<>();
	static PreviewMode mode = PreviewMode.ICH_VIDEO_PREVIEW_MODE;
	static boolean movie, lapseStill, lapseVideo;
	/** When the running recording started, in ms. */
	static long since;
	static final Map<Integer, List<EventListener>> listeners = new ConcurrentHashMap<>();
	private static final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "camera-events");
		thread.setDaemon(true);
		return thread;
	});

	static {
		strings.put(0x5011, "");
		strings.put(0xD7AE, "0");
		strings.put(0xD801, MODEL);
		strings.put(0xD83D, "12345678");
	}

	private SimulatedCamera() {}

	static File card() {
		File card = new File(System.getProperty("camera.storage", System.getProperty("java.io.tmpdir") + "/camera"));
		card.mkdirs();
		return card;
	}

	public static File file(MediaInfo info) {
		return new File(card(), info.getFileName());
	}

	static MediaType typeOf(String name) {
		String lower = name.toLowerCase();
		if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return MediaType.ICH_TYPE_IMAGE;
		if (lower.endsWith(".mp4") || lower.endsWith(".mov")) return MediaType.ICH_TYPE_VIDEO;
		return MediaType.ICH_TYPE_UNKNOWN;
	}

	static boolean busy() {
		return movie || lapseStill || lapseVideo;
	}

	/** Calls the listeners added for the id, on the camera's event thread. */
	public static void fire(int id, int intValue, double doubleValue) {
		EventRecord event = new EventRecord();
		event.setEventID(id);
		event.setIntValue1(intValue);
		event.setDoubleValue1(doubleValue);
		events.execute(() -> {
			for (EventListener listener : listeners.getOrDefault(id, Collections.emptyList())) listener.onEvent(event);
		});
	}

	/**
	 * The stream of a video size such as "1920x960 30": MJPG (codec 64), which the SDK hands on
	 * decoded, at 0.1 bit per pixel and frame. The camera has no H.264 stream.
	 */
	static VideoFormat format(String size) {
		String[] part = size.split("[x ]");
		int width = Integer.parseInt(part[0]), height = Integer.parseInt(part[1]), fps = Integer.parseInt(part[2]);
		return new VideoFormat(64, width, height, width * height * fps / 10, fps);
	}

	public static VideoFormat videoFormat() {
		return format(videoSize);
	}

	/** Fills the buffer with a plain ARGB_8888 frame of the format's size (as much as fits), a grey that steps each second. */
	public static void frame(FrameData data, VideoFormat format, double seconds) {
		byte[] bytes = data.getBytes();
		int count = Math.min(bytes.length, format.getWidth() * format.getHeight() * 4);
		byte grey = (byte) (64 + (int) seconds % 8 * 16);
		for (int i = 0; i < count; i++) bytes[i] = (i & 3) == 3 ? (byte) 255 : grey;
		data.setCount(count);
		data.setPresentationTime(seconds);
	}

	static byte[] jpeg(int width, int height, int colour) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Arrays.fill(((DataBufferInt) image.getRaster().getDataBuffer()).getData(), colour);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		byte[] jfif = out.toByteArray();
		// the Exif block follows the start marker and the JFIF segment
		int at = 4 + ((jfif[4] & 0xff) << 8 | jfif[5] & 0xff);
		out.reset();
		out.write(jfif, 0, at);
		out.write(EXIF);
		out.write(jfif, at, jfif.length - at);
		return out.toByteArray();
	}

	private static File newFile(String prefix, String suffix) {
		return new File(card(), prefix + new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date()) + suffix);
	}

	/** Writes a photo of the current image size and fires the file-added event (1). */
	static void savePhoto() throws IOException {
		String[] size = imageSize.split("x");
		Files.write(newFile("IMG_", ".JPG").toPath(), jpeg(Integer.parseInt(size[0]), Integer.parseInt(size[1]), PHOTO_COLOUR));
		fire(1, 0, 0);
	}

	/** Writes the video recorded since the start, as long as the stream's bit rate makes it, and fires event 1. */
	static void saveVideo() throws IOException {
		try (RandomAccessFile video = new RandomAccessFile(newFile("VID_", ".MP4"), "rw")) {
			video.setLength((System.currentTimeMillis() - since) * videoFormat().getBitrate() / 8000);
		}
		fire(1, 0, 0);
	}
}
