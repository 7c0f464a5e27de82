/*
 * Checked exception whose single constructor stores the given message.
 */
package app.errors;

public class SessionException extends Exception {
	public SessionException(String message) {
		super(message);
	}
}
