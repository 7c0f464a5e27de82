package app.sdk;

/**
 * Stand-in for the camera SDK's global setup (logging, buffers), which can't be had here. The
 * simulated camera runs in this process and needs no setup, so configure only reports success.
 */
public class SdkConfig {
	private static final SdkConfig instance = new SdkConfig();

	public static SdkConfig getInstance() {
		return instance;
	}

	public boolean configure() {
		return true;
	}
}
