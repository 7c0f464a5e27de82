/*
 * Checked exception with a single constructor that forwards its message.
 */
package app.errors;

public class OutputException extends Exception {
	public OutputException(String message) {
		super(message);
	}
}
