/*
 * Checked exception with one constructor that passes its message to Exception.
 */
package app.errors;

public class XmlException extends Exception {
	public XmlException(String msg) {
		super(msg);
	}
}
