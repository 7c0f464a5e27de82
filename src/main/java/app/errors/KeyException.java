/*
 * Checked exception creatable with no message (null) or with a given one.
 */
package app.errors;

public class KeyException extends Exception {
	public KeyException() {}
	public KeyException(String message) {
		super(message);
	}
}
