/*
 * Checked exception; its single constructor just forwards the given message to Exception.
 */
package app.errors;

public class AccessException extends Exception {
	public AccessException(String message) {
		super(message);
	}
}
