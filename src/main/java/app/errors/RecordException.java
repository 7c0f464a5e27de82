/*
 * Checked exception that adds only a message constructor to Exception.
 */
package app.errors;

public class RecordException extends Exception {

	public RecordException(String message) {
		super(message);
	}
}
