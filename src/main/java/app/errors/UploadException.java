/*
 * Checked exception that forwards its message to Exception and nothing else.
 */
package app.errors;

public class UploadException extends Exception {
	
	public UploadException(String message)  {
		super (message);
	}
}
