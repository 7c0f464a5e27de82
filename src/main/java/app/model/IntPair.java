/*
 * Immutable pair of two ints fixed at construction and read back through getters.
 */
package app.model;

public class IntPair
{
	private int first, second;
	public IntPair (int first, int second)
	{
		this.first = first;
		this.second = second;
	}
	public int getSecond()
	{
		return second;
	}
	
	public int getFirst()
	{
		return first;
	}
}
