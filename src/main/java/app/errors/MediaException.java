/*
 * Checked exception that only stores the message it is given.
 */
package app.errors;

public class MediaException extends Exception {

	public MediaException(String message) {
		super(message);
	}
}
