/*
 * Checked exception that only forwards its message to the Exception constructor.
 */
package app.errors;

public class ConfigException extends Exception {
	public ConfigException(String message) {
		super(message);
	}
}
