package app.sdk.wificam.api;

import app.decoder.MediaDecoder;
import app.errors.JobException;

/**
 * Stand-in for the camera SDK's session, which can't be had here. It opens a session to the
 * simulated camera in this process: no network connection is made, the address is only recorded.
 * The API objects and the decoder come from an open session.
 */
public class MediaSourceFactory {
	private String address;
	private boolean open;

	public boolean prepareSession(String ip, String user, String email) {
		address = ip;
		open = SimulatedCamera.card().isDirectory();
		return open;
	}

	public boolean checkConnection() throws JobException {
		return open;
	}

	/** Ends the session; the camera drops the listeners added in it. */
	public boolean destroySession() throws JobException {
		check();
		open = false;
		SimulatedCamera.listeners.clear();
		return true;
	}

	private void check() throws JobException {
		if (!open) throw new JobException("no session to " + address);
	}

	public ControlApi getControlApi() throws JobException {
		check();
		return new ControlApi();
	}

	public InfoApi getInfoApi() throws JobException {
		check();
		return new InfoApi();
	}

	public FileApi getFileApi() throws JobException {
		check();
		return new FileApi();
	}

	public PreviewApi getPreviewApi() throws JobException {
		check();
		return new PreviewApi();
	}

	public PropertyApi getPropertyApi() throws JobException {
		check();
		return new PropertyApi();
	}

	/** The client for the camera's properties. */
	public PropertyApi getControlClient() throws JobException {
		return getPropertyApi();
	}

	public StateApi getStateApi() throws JobException {
		check();
		return new StateApi();
	}

	public MediaDecoder createDecoder() throws JobException {
		check();
		return new MediaDecoder();
	}
}
