/*
 * Loads the "panoview" native library when the class is first used and exposes its functions as
 * native methods on one lazily created shared instance. It also has a pure-Java helper that scans
 * an H.264 Annex B byte stream for the start codes "00 00 01", notes where the SPS (type 7) and
 * the following PPS (type 8) begin, and returns their lengths.
 */
package mt.libpanoview.common;

import android.util.Log;

import com.talrenor.model.VideoInfo;

public class NativeObject {    
	static{
		try
		{
			// The library is loaded once, in the static initializer, before any native method of
			// this class can run.
			System.loadLibrary("panoview");  
			Log.e("gkm", "LoadLibrary");
		}
		catch (UnsatisfiedLinkError ule) 
		{
			// If loading fails here, the process exits with status 1.
			System.exit(1);		  
			Log.e("native object", "ule:"+ule.getMessage());
		} 
		catch (SecurityException se) 
		{
			System.exit(1);			  
			Log.e("native object", "se:"+se.getMessage());
		} 
		catch(Exception e)
		{
			// Any other exception is only logged, and class initialization carries on.
			Log.e("gkm", "Load Exception");
		}            
	}

	private static NativeObject instance = null;
	
	public static NativeObject getInstance()
	{
		// Created on the first call and reused after that.
		if (instance == null)
		{
			instance = new NativeObject();
		}		
		return instance;
	}
	
	// Reads the 3600 data from an mp4 udta box
	public native int extractmp4udta3600(String filename, int xmax, int ymax, float[] q0, float[] q1);
	
	// Reads the 3600 data from jpg exif
	public native int extractjpgexif3600(String filename, int xmax, int ymax ,float[] q0, float[] q1);
	
	// Builds a thumbnail from an mp4 file
	public native int synthmp4thumb(String filename, int pitch, int yaw, byte[] img, byte[] imgfront, int width, int height, int number);
	
	// Builds a thumbnail from a jpg file
	public native int synthjpgthumb(String filename, int pitch, int yaw, byte[] img, byte[] imgfront, int width, int height);
	
	public native int readbddata3600(String filename, int width, int height, byte[] content, float[] q0, float[] q1);
	
	public native int dumpVideoBitstream(int videoIndex, byte[] buffer, int framesize, int bitrate);

	public native int getVideoBitstream(int videoIndex, byte[] buffer, int framesize);

	public native int synthcamerathumb(String filename, int pitch, int yaw, byte[] img, byte[] imgfront, int width, int height);
	
	public native int getVideoinfo(int videoIndex, VideoInfo info);

	public native int setVideoinfo(int videoIndex, VideoInfo info);
	
	public native int GetVideoWidthHeight(byte[] buffer, int buflen);

	// Joins the front and back halves of an image
	 public native int ImageStitch(String front,String back,int ImageWidth,int ImageHeight,int fmt);

	public native int ImageEnhance(String name, byte[] image, int width, int height);
	
	public native int createStitcher(String front, String back, int width, int height);
	
	public native int destroyStitcher(int handle);
	
	public native int startStitcher(int handle, int width, int height);
	
	public native int stitchVideoFrame(int handle, byte[] image, int width, int height, int format, int addr);

	// Returns the lengths of the SPS and PPS units in an H.264 bitstream
	public int[] findSpsPpsRange(byte[] src, int len)
	{
		int pos = 0;
		int sps_found = 0;
		int sps_len = 0;
		int pps_len = 0;
		int sps_start =0;
		int pps_start = 0;
		
		// The loop stops once fewer than three bytes remain, because a start code needs three.
		while (pos < len - 2)
		{
			// A four-byte start code "00 00 00 01" is matched at its last three bytes.
			while (pos < len -2 && !(src[pos] == 0 && src[pos + 1] == 0 && src[pos + 2] == 0x01) )
				pos++;
			
			pos += 3;	// "00 00 01"
			if (pos >= len)
			{
				// No further unit starts before the data ends, so a PPS found runs to the end.
				pps_len = (sps_len > 0) ? len - pps_start : 0;
				break;
			}
			// The low five bits of the NAL header byte give the unit type.
			if ((src[pos] & 0x1F) == 7)
			{
				if(pos > 3)
				{
					// If the byte before the three-byte code is zero, the start moves back one
					// byte to include it. For example, with "00 00 00 01 67" at index 0, pos is 4
					// and sps_start becomes 0.
					sps_start = (src[pos-4]==0)?pos-4:pos-3;
				}
				else
				{
					sps_start = pos - 3;
				}
				
				sps_found = 1;
			}
			else if(((src[pos] & 0x1F) == 8) && (sps_found == 1))
			{
				if(pos > 3)
				{
					pps_start = ((src[pos-4]==0)?pos-4:pos-3);
				}
				else
				{
					pps_start = pos - 3;
				}
				
				// Both start codes are counted. For example, with sps_start 0 and pps_start 14,
				// sps_len is 14.
				sps_len = pps_start - sps_start;
			}
			else if(sps_found == 1)
			{
				int nal_start = 0;
				
				if(pos > 3)
				{
					nal_start = (src[pos-4]==0)?pos-4:pos-3;
				}
				else
				{
					nal_start = pos - 3;
				}
				
				// The first other unit after the SPS ends the PPS, so the scan stops here.
				pps_len = nal_start - pps_start;          // length of the PPS
				break;
			}
			else
			{
				// If the first unit found is not an SPS, the scan stops and both lengths stay 0.
				break;
			}
			
		}
		
		// Index 0 holds the SPS length and index 1 holds the PPS length.
		return new int[] {sps_len, pps_len};
	}
	
	public int imageStitchFallback(String front, String back, int width, int height)
	{
		// Always returns 0 and ignores its arguments.
		return 0;
	}
}
