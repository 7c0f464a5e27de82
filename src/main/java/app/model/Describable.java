/*
 * One-method contract: implementers return a text description of themselves.
 */
package app.model;

public interface Describable
{
	String describe ();
}
