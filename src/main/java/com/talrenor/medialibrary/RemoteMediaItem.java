/*
 * Wraps a camera file record as a media item for the camera list. It takes its date, name and path
 * from the record, and asks the camera's media manager whether the file still exists.
 */
package com.talrenor.medialibrary;

import app.camera.control.CameraManager;
import app.model.MediaType;
import app.model.MediaInfo;

import com.talrenor.model.MediaItem;

public class RemoteMediaItem extends MediaItem {

	public MediaInfo remoteInfo;

	public RemoteMediaItem(MediaInfo item) {
		// Every type other than video becomes REMOTE_PHOTO.
		super(item.getFileType() == MediaType.ICH_TYPE_VIDEO ? 
				com.talrenor.model.MediaType.REMOTE_VIDEO
				: com.talrenor.model.MediaType.REMOTE_PHOTO);
		remoteInfo = item;
		loaded = false;
		// Whole megabytes rounded down: 5,767,168 bytes gives 5, and anything under 1 MiB gives 0.
		sizeMb = (int) (item.getFileSize()/1024L/1024L);
	}

	@Override
	public boolean isAvailable() {
		return remoteInfo != null ? CameraManager.getInstance().getMediaManager().exists(remoteInfo)
				: false;
	}

	@Override
	public String getDate() {
		return remoteInfo != null ? remoteInfo.getCreateTime() : "";
	}

	@Override
	public String getFileName() {
		return remoteInfo != null ? remoteInfo.getFileName() : "";
	}
	
	@Override
	public String getUrl() {
		return remoteInfo != null ? remoteInfo.getFilePath() : "";
	}

	@Override
	public boolean isLocal() {
		return false;
	}

}
