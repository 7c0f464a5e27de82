/*
 * Checked exception with one constructor storing the given message.
 */
package app.errors;

public class GraphicsException extends Exception {
	public GraphicsException(String message) {
		super(message);
	}
}
