/*
 * Mutable record holding an event ID, a session ID and three slots each of int, double and String,
 * all filled through setters. Callers set only the fields they need; unset slots keep their
 * defaults of 0, 0.0 or null. Only doubleValue1, eventID and intValue1 can be read back by getter,
 * so the remaining slots are visible only through toString, which renders every field in one line.
 */
package app.model;

public class EventRecord
{
	private int eventID;
	private int sessionID;
	
	private int intValue1;
	private int intValue2;
	private int intValue3;
	
	private double doubleValue1;
	private double doubleValue2;
	private double doubleValue3;
	
	private String stringValue1;
	private String stringValue2;
	private String stringValue3;

	public double getDoubleValue1() 
	{
		return doubleValue1;
	}

	public int getEventID() 
	{
		return eventID;
	}

	public int getIntValue1()
	{
		return intValue1;
	}

	/**
	 * Ignores its argument and changes no state, so calling it has no effect on the record.
	 */
	public void onError (EventInfo e) {}

	public void setDoubleValue1(double doubleValue1) 
	{
		this.doubleValue1 = doubleValue1;
	}

	public void setDoubleValue2(double doubleValue2) 
	{
		this.doubleValue2 = doubleValue2;
	}

	public void setDoubleValue3(double doubleValue3)
	{
		this.doubleValue3 = doubleValue3;
	}

	public void setEventID(int eventID) 
	{
		this.eventID = eventID;
	}
	
	public void setIntValue1(int intValue1)
	{
		this.intValue1 = intValue1;
	}

	public void setIntValue2(int intValue2)
	{
		this.intValue2 = intValue2;
	}

	public void setIntValue3(int intValue3)
	{
		this.intValue3 = intValue3;
	}

	public void setSessionID(int sessionID) 
	{
		this.sessionID = sessionID;
	}

	public void setStringValue1(String stringValue1)
	{
		this.stringValue1 = stringValue1;
	}

	public void setStringValue2(String stringValue2)
	{
		this.stringValue2 = stringValue2;
	}

	public void setStringValue3(String stringValue3)
	{
		this.stringValue3 = stringValue3;
	}

	public String toString()
	{
		// Fields print in fixed order, each followed by "; ", so a fresh record begins "eventID:
		// 0; sessionID: 0; " and ends "stringValue3: null; " including the trailing space.
		return "eventID: " + eventID + "; " + "sessionID: " + sessionID + "; "
		
		+ "intValue1: " + intValue1 + "; " + "intValue2: " + intValue2 + "; " 
		+ "intValue3: " + intValue3 + "; "
		
		+ "doubleValue1: " + doubleValue1 + "; " + "doubleValue2: " + doubleValue2 + "; "
		+ "doubleValue3: " + doubleValue3 + "; "
		
		+ "stringValue1: " + stringValue1 + "; " + "stringValue2: " + stringValue2 + "; "
		+ "stringValue3: " + stringValue3 + "; ";
	}
}
