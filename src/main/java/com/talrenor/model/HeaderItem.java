/*
 * A list entry for a date group rather than a media file: it has no path or thumbnail, and its
 * formatted date is used as its name.
 */
package com.talrenor.model;

public class HeaderItem extends MediaItem{
	
	String date;

	public HeaderItem(MediaType type, String date) {
		super(type);
		this.date = date;
	}

	@Override
	public boolean isVideo() {
		return false;
	}

	@Override
	public String getPath() {
		return null;
	}

	@Override
	public String getDisplayDate() {
		// Splits an eight-character string 4-2-2, so "12345678" gives "1234-56-78"; null or any
		// other length gives the fallback text.
		if(date == null || date.length() != 8)
			return "unkown date";
		return String.format("%s-%s-%s", date.substring(0, 4), date.substring(4, 6), date.substring(6));
	}

	/**
	 * The grid prints a header's name as its title.
	 */
	@Override
	public String getName() {
		return getDisplayDate();
	}

	@Override
	public String getThumbPath() {
		return null;
	}

	@Override
	public boolean isLocal() {
		return false;
	}

	

}
