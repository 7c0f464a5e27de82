/*
 * Checked exception carrying a message and nothing else beyond Exception.
 */
package app.errors;

public class DeviceException extends Exception {
	public DeviceException(String message) {
		super(message);
	}
}
