package app.model;

/**
 * Immutable once built, since no setters exist for index or label.
 */
public class TaggedValue implements Describable
{
	private int index;
	private String label;
	
	public TaggedValue (int index, String label)
	{
		this.index = index;
		this.label = label;
	}

	@Override
	public String describe()
	{
		return toString ();
	}

	@Override
	public String toString()
	{
		// Index 3 with label "x" gives ":3/x"; a null label prints "null".
		return ":" + index + "/" + label;
	}
}
