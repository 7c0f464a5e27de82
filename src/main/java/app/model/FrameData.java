/*
 * Mutable holder for a byte buffer, a count and a presentation time, each read and replaced
 * through plain getters and setters.
 */
package app.model;

/**
 * Plain holder: count is not checked against the length of bytes.
 */
public class FrameData {

	private byte[] bytes;
	private int count;
	private double presentationTime;
	
	public FrameData() {}
	
	/**
	 * Allocates a zero-filled array of the given length; a negative length throws
	 * NegativeArraySizeException, while the no-arg constructor leaves bytes null.
	 */
	public FrameData(int length)
	{
		bytes = new byte [length];
	}
	
	public byte[] getBytes()
	{
		// Returns the stored array itself, not a copy, so writes through it change this frame.
		return bytes;
	}
	
	public int getCount() 
	{
		return count;
	}
	
	public double getPresentationTime() 
	{
		return presentationTime;
	}
	
	public void setBytes(byte[] bytes) 
	{
		this.bytes = bytes;
	}
	
	public void setCount(int count) 
	{
		this.count = count;
	}
	
	public void setPresentationTime(double presentationTime) 
	{
		this.presentationTime = presentationTime;
	}
	
}
