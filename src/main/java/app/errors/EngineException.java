/*
 * Checked exception that adds nothing to Exception except a message constructor.
 */
package app.errors;

public class EngineException extends Exception {
	
	public EngineException(String message) {
		super(message);
	}
}
