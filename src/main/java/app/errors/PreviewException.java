/*
 * Checked exception whose constructor hands its message to Exception.
 */
package app.errors;

public class PreviewException extends Exception {
	public PreviewException(String message) {
		super(message);
	}
}
