/*
 * Static helpers for the media cache, with no shared state: reading video size and duration
 * through MediaMetadataRetriever, classifying paths by suffix, converting dp to pixels, formatting
 * dates and second counts, logging and short toasts.
 */
package app.media.cache;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.widget.Toast;

import app.core.common.util.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MediaUtils {

	public static void log(String s) {
		Logger.getInstance().log("++SYVR360++", s);
	}

	public static void logWarning(String tag, String msg) {
	}

	public static void logInfo(String tag, String msg) {
	}

	/**
	 * Scales by the screen density and rounds to the nearest pixel, so 3 dp at density 1.5 is 4.5,
	 * which rounds to 5 px.
	 */
	public static int dpToPx(Context context, int dp) {
		return Math.round(dp * getDensity(context));
	}

	/**
	 * Returns {width, height}. The array starts as zeros, so a failed read leaves 0 in each slot
	 * it did not reach; width is kept if only height fails to parse.
	 */
	public static int[] getVideoSize(String dataPath) {
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		int[] res = new int[2];
		try {
			mmr.setDataSource(dataPath);
			String w = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
			String h = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
			mmr.release();
			res[0] = Integer.valueOf(w);
			res[1] = Integer.valueOf(h);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	
	private static float getDensity(Context context) {
		// Example: an xhdpi screen has density 2, so 10 dp is 20 px.
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * The retriever reports the duration as text in milliseconds; a failed read or an absent key
	 * gives 0.
	 */
	public static int getVideoDuration(String dataPath) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		String duration = null;
		try {
			retriever.setDataSource(dataPath);
			duration = retriever
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			retriever.release();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return Integer.valueOf(duration == null ? "0" : duration);
	}

	/**
	 * The suffix match is case-sensitive, so "A.JPG" fails unless the caller lower-cases the path
	 * first, as ThumbnailCache does.
	 */
	public static boolean isImageFile(String path) {
		return path.endsWith(".jpg") || path.endsWith(".jpeg");
	}

	public static boolean isVideoFile(String path) {
		return path.endsWith(".mp4") || path.endsWith(".3gp")
				|| path.endsWith(".mov");
	}

	public static String formatDate(long date, String fmt) {
		Date p = new Date(date);
		SimpleDateFormat format = new SimpleDateFormat(fmt);
		return format.format(p);
	}

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Reads the input as seconds: 3725 gives hour 1, minutes (3725-3600)/60 = 2 and seconds 5,
	 * printed as "01:02:05".
	 */
	public static String formatDuration(int duration) {
		int hour, minutes, seconds;
		hour = duration / 3600;
		minutes = (duration - hour * 3600) / 60;
		seconds = duration % 60;
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("%02d", hour)).append(":");
		sb.append(String.format("%02d", minutes)).append(":");
		sb.append(String.format("%02d", seconds));
		return sb.toString();
	}

}
