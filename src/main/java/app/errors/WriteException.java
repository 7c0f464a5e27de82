/*
 * Checked exception whose only constructor stores the given message.
 */
package app.errors;

public class WriteException extends Exception {

	public WriteException(String message) {
		super(message);
	}
}
