package app.sdk.wificam.api;

/**
 * Stand-in for the camera SDK's state API, which can't be had here: what the simulated camera is
 * recording.
 */
public class StateApi {

	public boolean isMovieRecording() {
		return SimulatedCamera.movie;
	}

	public boolean isTimeLapseStillOn() {
		return SimulatedCamera.lapseStill;
	}

	public boolean isTimeLapseVideoOn() {
		return SimulatedCamera.lapseVideo;
	}
}
