/*
 * Checked exception with one message constructor; it is distinct from
 * java.util.concurrent.TimeoutException.
 */
package app.errors;

public class TimeoutException extends Exception {
	public TimeoutException(String message) {
		super(message);
	}
}
