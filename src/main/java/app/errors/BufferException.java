/*
 * Checked exception with one constructor that stores the given message.
 */
package app.errors;

public class BufferException extends Exception {
	public BufferException(String message) {
		super(message);
	}
}
