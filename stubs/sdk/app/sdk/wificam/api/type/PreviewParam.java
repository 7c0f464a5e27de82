package app.sdk.wificam.api.type;

/**
 * Stand-in for the camera SDK's preview parameters, which can't be had here: the size, bit rate
 * and frame rate asked of a preview.
 */
public class PreviewParam {
	public final int width, height, bitrate, frameRate;

	public PreviewParam(int width, int height, int bitrate, int frameRate) {
		this.width = width;
		this.height = height;
		this.bitrate = bitrate;
		this.frameRate = frameRate;
	}
}
