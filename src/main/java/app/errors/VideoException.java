/*
 * Checked exception carrying only a message given at construction.
 */
package app.errors;

public class VideoException extends Exception {

	public VideoException(String message) {
		super(message);
	}
}
