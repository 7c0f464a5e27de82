package app.sdk.wificam.api;

import app.model.EventRecord;

/**
 * Stand-in for the camera SDK's event listener, which can't be had here. The simulated camera calls
 * onEvent on its own event thread for each event id the listener was added for.
 */
public interface EventListener {
	void onEvent(EventRecord event);
}
