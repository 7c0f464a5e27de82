/*
 * Public fields describing a video stream; byteSps and bytePps are fixed 100-byte buffers, with
 * the length fields iSpsLen and iPpsLen beside them.
 */
package com.talrenor.model;

public class VideoInfo {
	public int iWidth;
	public int iHeight;
	public int iBitrate;
	public int iFPS;
	public int iDuration;
	public byte[] byteSps=new byte[100];
	public byte[] bytePps=new byte[100];
	public int iSpsLen;
	public int iPpsLen;
	public int iMaxSampleSize;


}
