package app.model;

/**
 * A file on the camera's memory card. The path is the camera's own; the create time starts with
 * yyyyMMdd.
 */
public class MediaInfo
{
	private int fileHandle;
	private MediaType fileType;
	private String filePath;
	private String createTime;
	private long fileSize;

	public MediaInfo (int fileHandle, MediaType fileType, String filePath, String createTime, long fileSize)
	{
		this.fileHandle = fileHandle;
		this.fileType = fileType;
		this.filePath = filePath;
		this.createTime = createTime;
		this.fileSize = fileSize;
	}

	public int getFileHandle()
	{
		return fileHandle;
	}

	public MediaType getFileType()
	{
		return fileType;
	}

	public String getFilePath()
	{
		return filePath;
	}

	/**
	 * The last part of the path: "/DCIM/a.JPG" gives "a.JPG".
	 */
	public String getFileName()
	{
		// With no '/' lastIndexOf gives -1, so the whole path is returned. A path ending in '/'
		// gives an empty name.
		return filePath.substring(filePath.lastIndexOf('/') + 1);
	}

	public String getCreateTime()
	{
		return createTime;
	}

	public long getFileSize()
	{
		return fileSize;
	}
}
