package com.talrenor.model;

/**
 * Base of the rows in a media list: date headers, local files and camera files. Each getter
 * returns an empty value unless a subclass knows better.
 */
public abstract class MediaItem {
	public MediaType type;
	public boolean selected;
	public boolean stitched;
	/**
	 * Set for a file picked outside the list (from the gallery): the viewer shows it by its name.
	 */
	public boolean flagged;
	public boolean loaded;
	/**
	 * Size in whole megabytes.
	 */
	public int sizeMb;

	public MediaItem(MediaType type) {
		this.type = type;
	}

	public abstract boolean isLocal();

	public boolean isVideo() {
		// Only these two types count as video; every other type is not.
		return type == MediaType.LOCAL_VIDEO || type == MediaType.REMOTE_VIDEO;
	}

	public boolean isAvailable() {
		return true;
	}

	/**
	 * A row that can't delete itself reports failure.
	 */
	public boolean delete() {
		return false;
	}

	/**
	 * yyyyMMddHHmmss for files, so that a string comparison sorts by time.
	 */
	public String getDate() {
		return "";
	}

	public String getDisplayDate() {
		return getDate();
	}

	public String getFileName() {
		return "";
	}

	/**
	 * Falls back to the file name, which is empty by default.
	 */
	public String getName() {
		return getFileName();
	}

	public String getUrl() {
		return "";
	}

	/**
	 * A subclass that overrides only getUrl gets the same value back from getPath and
	 * getThumbPath.
	 */
	public String getPath() {
		return getUrl();
	}

	public String getThumbPath() {
		return getPath();
	}
}
