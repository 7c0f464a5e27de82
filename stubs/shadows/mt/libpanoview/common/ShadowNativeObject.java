package mt.libpanoview.common;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native panorama library (libpanoview), which can't be had here: a Robolectric
 * shadow of NativeObject. Its static initializer loads nothing, and the natives that the app calls
 * have plain bodies. A camera file keeps its calibration data where the names say: a photo in its
 * Exif block (an APP1 segment that begins with Exif\0\0), a video in a udta box inside its moov box.
 * A file that has one is found calibrated (0, the coordinates left as they are); any other file has
 * no calibration data (a 2:1 one is then drawn as a plain sphere, already converted). There is no
 * panorama synthesis (the decoded thumbnail is kept), a photo convert writes its input to the output
 * without the Exif block, and an enhance leaves the pixels. Natives not listed here return 0.
 */
@Implements(NativeObject.class)
public class ShadowNativeObject {
	private static final int NO_DATA = 1000;

	/**
	 * Robolectric runs this in place of NativeObject's own static initializer, so none of that
	 * class's static setup happens under test; the real class's static code would run as written,
	 * whatever it does.
	 */
	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected int extractmp4udta3600(String filename, int xmax, int ymax, float[] q0, float[] q1) {
		try (RandomAccessFile mp4 = new RandomAccessFile(filename, "r")) {
			long[] moov = box(mp4, 0, mp4.length(), "moov");
			return moov != null && box(mp4, moov[0], moov[1], "udta") != null ? 0 : NO_DATA;
		} catch (IOException e) {
			return NO_DATA;
		}
	}

	@Implementation
	protected int extractjpgexif3600(String filename, int xmax, int ymax, float[] q0, float[] q1) {
		try {
			return exifBlock(Files.readAllBytes(Paths.get(filename))) != null ? 0 : NO_DATA;
		} catch (IOException e) {
			return NO_DATA;
		}
	}

	/** The content of the first box of the type between start and end, as {start, end}, or null. */
	private static long[] box(RandomAccessFile mp4, long start, long end, String type) throws IOException {
		byte[] name = new byte[4];
		for (long at = start; at + 8 <= end; ) {
			mp4.seek(at);
			long size = mp4.readInt() & 0xffffffffL;
			mp4.readFully(name);
			int header = 8;
			if (size == 1) {
				size = mp4.readLong();
				header = 16;
			} else if (size == 0) {
				size = end - at;
			}
			if (size < header) return null;
			if (new String(name, StandardCharsets.ISO_8859_1).equals(type)) return new long[] {at + header, Math.min(at + size, end)};
			at += size;
		}
		return null;
	}

	/** Where the JPEG's Exif block (an APP1 segment that begins with Exif\0\0) lies, as {start, end}, or null. */
	private static int[] exifBlock(byte[] jpeg) {
		if (jpeg.length < 2 || (jpeg[0] & 0xff) != 0xff || (jpeg[1] & 0xff) != 0xd8) return null;
		for (int at = 2; at + 4 <= jpeg.length && (jpeg[at] & 0xff) == 0xff; ) {
			int marker = jpeg[at + 1] & 0xff;
			// the image data or the end: no more segments
			if (marker == 0xda || marker == 0xd9) return null;
			int end = at + 2 + ((jpeg[at + 2] & 0xff) << 8 | jpeg[at + 3] & 0xff);
			if (marker == 0xe1 && end - at >= 10 && end <= jpeg.length
					&& new String(jpeg, at + 4, 6, StandardCharsets.ISO_8859_1).equals("Exif\0\0")) return new int[] {at, end};
			at = end;
		}
		return null;
	}

	@Implementation
	protected int readbddata3600(String filename, int width, int height, byte[] content, float[] q0, float[] q1) {
		return NO_DATA;
	}

	@Implementation
	protected int synthmp4thumb(String filename, int pitch, int yaw, byte[] img, byte[] imgfront, int width, int height, int number) {
		return NO_DATA;
	}

	@Implementation
	protected int synthjpgthumb(String filename, int pitch, int yaw, byte[] img, byte[] imgfront, int width, int height) {
		return NO_DATA;
	}

	@Implementation
	protected int synthcamerathumb(String filename, int pitch, int yaw, byte[] img, byte[] imgfront, int width, int height) {
		return NO_DATA;
	}

	@Implementation
	protected int ImageStitch(String front, String back, int ImageWidth, int ImageHeight, int fmt) {
		try (FileOutputStream out = new FileOutputStream(back)) {
			byte[] jpeg = Files.readAllBytes(Paths.get(front));
			int[] exif = exifBlock(jpeg);
			if (exif == null) {
				out.write(jpeg);
			} else {
				out.write(jpeg, 0, exif[0]);
				out.write(jpeg, exif[1], jpeg.length - exif[1]);
			}
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	@Implementation
	protected int ImageEnhance(String name, byte[] image, int width, int height) {
		return 0;
	}
}
