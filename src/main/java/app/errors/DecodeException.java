/*
 * Checked exception whose single constructor hands the message to Exception.
 */
package app.errors;

public class DecodeException extends Exception {

	public DecodeException(String message) {
		super(message);
	}
}
