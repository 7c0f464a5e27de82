/*
 * Checked exception carrying only a message passed straight to Exception.
 */
package app.errors;

public class BindException extends Exception {
	public BindException(String message) {
		super(message);
	}
}
