package app.sdk.wificam.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.errors.HandlerException;
import app.model.VideoSize;

/**
 * Stand-in for the camera SDK's size converter, which can't be had here: it turns the camera's size
 * names into values, index for index.
 */
public class SizeConverter {
	/** The video size name of each VideoSize, by ordinal; UNDEFINED (0) has none. */
	private static final List<String> VIDEO_SIZES = Arrays.asList(null, "1280x720 30", "1280x720 60", "1920x1080 30",
			"1920x1080 60", "1280x720 120", "1920x1440 30", "1280x960 60", "640x480 120", "320x240 240", "3840x1920 30", "640x360 240");

	/** "WxH" gives its megapixels, rounded: "3840x1920" gives 7. */
	public static List<Integer> convertImageSizes(List<String> sizes) throws HandlerException {
		if (sizes == null) throw new HandlerException("no image sizes");
		List<Integer> values = new ArrayList<>();
		for (String size : sizes) {
			String[] side = size.split("x");
			values.add(Math.round(Integer.parseInt(side[0]) * (float) Integer.parseInt(side[1]) / 1000000));
		}
		return values;
	}

	/** An unknown name, such as "2704x1524 15", gives ICH_VIDEO_SIZE_UNDEFINED. */
	public static List<VideoSize> convertVideoSizes(List<String> sizes) {
		List<VideoSize> values = new ArrayList<>();
		for (String size : sizes) values.add(VideoSize.values()[Math.max(VIDEO_SIZES.indexOf(size), 0)]);
		return values;
	}
}
