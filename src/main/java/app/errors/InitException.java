/*
 * Checked exception whose only constructor forwards a message to Exception.
 */
package app.errors;

public class InitException extends Exception {

	public InitException(String message) {
		super(message);
	}
}
