/*
 * Checked exception built with a message or without one, leaving getMessage null.
 */
package app.errors;

public class HandlerException extends Exception {
	public HandlerException() {
		super();
	} 
	
	public HandlerException(String message) {
		super(message);
	}
}
