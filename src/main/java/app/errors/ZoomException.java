/*
 * Checked exception holding a message; no other fields or methods.
 */
package app.errors;

public class ZoomException extends Exception {

	public ZoomException(String message) {
		super(message);
	}

}
