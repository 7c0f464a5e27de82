/*
 * Checked exception carrying only a message forwarded to Exception.
 */
package app.errors;

public class GalleryException extends Exception {

	public GalleryException(String message) {
		super(message);
	}

}
