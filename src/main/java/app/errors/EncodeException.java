/*
 * Checked exception; the constructor stores the message via Exception.
 */
package app.errors;

public class EncodeException extends Exception {

	public EncodeException(String message) {
		super(message);
	}
}
