/*
 * Checked exception carrying a message passed to Exception, with no other state.
 */
package app.errors;

public class ParseException extends Exception {
	public ParseException(String message) {
		super(message);
	}
}
