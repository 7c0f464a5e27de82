package app.sdk.wificam.api;

/**
 * Stand-in for the camera SDK's info API, which can't be had here: the simulated camera's name and
 * versions.
 */
public class InfoApi {

	public String getCameraName() {
		return SimulatedCamera.NAME;
	}

	public String getSoftwareVersion() {
		return SimulatedCamera.SOFTWARE;
	}

	public String getFirmwareVersion() {
		return SimulatedCamera.FIRMWARE;
	}
}
