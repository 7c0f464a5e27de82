/*
 * Checked exception; the no-arg constructor leaves the message null, the other stores it.
 */
package app.errors;

public class JobException extends Exception {
	public JobException() {}
	
	public JobException(String message) {
		super(message);
	}
}
