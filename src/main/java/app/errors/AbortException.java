/*
 * Checked exception whose only constructor passes a message to Exception.
 */
package app.errors;

public class AbortException extends Exception {
	public AbortException(String message) {
		super(message);
	}
}
