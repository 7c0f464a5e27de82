package app.core.common.util;

import android.util.Log;

/**
 * Writes the app's messages to the Android log.
 */
public class Logger {
	private static Logger instance;

	/**
	 * Creates the shared instance on the first call and returns that same one afterwards.
	 */
	public static Logger getInstance() {
		if (instance == null) {
			instance = new Logger();
		}
		return instance;
	}

	public void log(String tag, String msg) {
		Log.i(tag, msg);
	}
}
