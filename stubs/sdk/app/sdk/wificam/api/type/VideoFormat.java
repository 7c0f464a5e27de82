package app.sdk.wificam.api.type;

/**
 * Stand-in for the camera SDK's stream format, which can't be had here: codec (41 H.264, 64 MJPG),
 * size, bit rate and frame rate of a stream of the simulated camera. Its frames are plain ARGB_8888
 * pictures, so it has no codec config data.
 */
public class VideoFormat {
	private final int codec, width, height, bitrate, frameRate;

	public VideoFormat(int codec, int width, int height, int bitrate, int frameRate) {
		this.codec = codec;
		this.width = width;
		this.height = height;
		this.bitrate = bitrate;
		this.frameRate = frameRate;
	}

	public int getCodec() {
		return codec;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getBitrate() {
		return bitrate;
	}

	public int getFrameRate() {
		return frameRate;
	}

	public String getMimeType() {
		return codec == 41 ? "video/avc" : "video/mjpeg";
	}

	public byte[] getCsd0() {
		return new byte[0];
	}

	public byte[] getCsd1() {
		return new byte[0];
	}

	public int getCsdSize() {
		return 0;
	}

	/** The camera's streams are live, so they have no length. */
	public int getDurationUs() {
		return 0;
	}

	public int getMaxInputSize() {
		return width * height * 4;
	}
}
