/*
 * Checked exception with a single message constructor and no extra state.
 */
package app.errors;

public class FileException extends Exception {
	public FileException(String message)  {
		super(message);
	}
}
