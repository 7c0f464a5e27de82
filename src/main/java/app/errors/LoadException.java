/*
 * Checked exception offering a message-less constructor and a message constructor.
 */
package app.errors;

public class LoadException extends Exception {
	public LoadException() {}
	public LoadException(String message) {
		super(message);
	}
}
