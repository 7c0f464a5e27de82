package app.model;

/**
 * Immutable once built, since no setters exist for port or stream.
 */
public class TaggedValue implements Describable
{
	private int port;
	private String stream;
	
	public TaggedValue (int port, String stream)
	{
		this.port = port;
		this.stream = stream;
	}

	@Override
	public String describe()
	{
		return toString ();
	}

	@Override
	public String toString()
	{
		// Port 3 with stream "x" gives ":3/x"; a null stream prints "null".
		return ":" + port + "/" + stream;
	}
}
