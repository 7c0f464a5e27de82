/*
 * Checked exception storing only the message passed at construction.
 */
package app.errors;

public class QueueException extends Exception {

	public QueueException(String message) {
		super(message);
	}

}
