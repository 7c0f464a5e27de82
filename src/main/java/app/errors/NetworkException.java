/*
 * Checked exception with optional message; the empty constructor leaves it null.
 */
package app.errors;

public class NetworkException extends Exception {

	public NetworkException() {}

	public NetworkException(String message) {
		super(message);
	}

}
