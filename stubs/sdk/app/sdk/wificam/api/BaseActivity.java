package app.sdk.wificam.api;

/**
 * Stand-in for the camera SDK's global stream settings (not an Activity), which can't be had here:
 * it keeps the preview cache time in ms.
 */
public class BaseActivity {
	private static final BaseActivity instance = new BaseActivity();
	private int previewCacheTime = 200;

	public static BaseActivity getInstance() {
		return instance;
	}

	public int getPreviewCacheTime() {
		return previewCacheTime;
	}

	/** The second value is taken and not kept: the simulated preview buffers nothing. */
	public void setPreviewCacheTime(int timeMs, int second) {
		previewCacheTime = timeMs;
	}
}
