package mt.libpanoview.common;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native panorama library (libpanoview), which can't be had here: a Robolectric
 * shadow of NativeObject. Its static initializer loads nothing, and the natives that the app calls
 * have plain bodies: no calibration data (2:1 media is then drawn as a plain sphere), no panorama
 * synthesis (the decoded thumbnail is kept), a photo convert that writes its input to the output
 * and an enhance that leaves the pixels. Natives not listed here return 0.
 */
@Implements(NativeObject.class)
public class ShadowNativeObject {
	private static final int NO_DATA = 1000;

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected int extractmp4udta3600(String filename, int xmax, int ymax, float[] q0, float[] q1) {
		return NO_DATA;
	}

	@Implementation
	protected int extractjpgexif3600(String filename, int xmax, int ymax, float[] q0, float[] q1) {
		return NO_DATA;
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
		try (FileInputStream in = new FileInputStream(front); FileOutputStream out = new FileOutputStream(back)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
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
