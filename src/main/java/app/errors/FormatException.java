/*
 * Checked exception that passes its message to Exception and nothing more.
 */
package app.errors;

public class FormatException extends Exception {

	public FormatException(String message) {
		super(message);
	}
}
