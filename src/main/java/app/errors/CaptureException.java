/*
 * Checked exception holding a message; it adds no fields or behavior.
 */
package app.errors;

public class CaptureException extends Exception {
	public CaptureException(String message) {
		super(message);
	}
}
