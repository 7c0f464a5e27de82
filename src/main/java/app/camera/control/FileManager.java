/*
 * Wraps the file interface from the factory for listing, previewing, deleting and downloading
 * camera files, turning exceptions into false or null after printing and logging them. A
 * successful download is followed by a native read against the app's configuration path, whose
 * return value can still turn the result into false. exists builds on getFileList, so it makes a
 * full listing query on each call.
 */
package app.camera.control;

import com.talrenor.wificamera.AppBase;

import java.util.List;

import app.sdk.wificam.api.FileApi;
import app.sdk.wificam.api.MediaSourceFactory;
import app.errors.JobException;
import app.model.FrameData;
import app.model.MediaInfo;
import app.model.MediaType;
import mt.libpanoview.common.NativeObject;

public class FileManager {

	/**
	 * Public, so other code can reach the file interface directly, outside the exception handling
	 * below.
	 */
	public FileApi camera;
	
	public FileManager(MediaSourceFactory factory) throws JobException {
		camera = factory.getFileApi();
	}
	
	public boolean cancelFileDownload() {
		boolean result = false;
		try {
			result = camera.cancelFileDownload();
		} catch (Exception e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(FileManager.class.getName(), "cancelFileDownload failed " + e.getLocalizedMessage());
		}
		return result;
	}
	
	public boolean deleteFile(MediaInfo file) {
		boolean result = false;
		try {
			result = camera.deleteFile(file);
		} catch (Exception e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(FileManager.class.getName(), "deleteFile failed " + e.getLocalizedMessage());
		}
		return result;
	}
	
	/**
	 * Returns false at once if the transfer fails or throws, skipping the native step. Otherwise
	 * the native call receives the config path, a 1920 by 960 size and freshly allocated arrays
	 * that are dropped afterwards; only its return value is used, so 1001 gives false and 1000
	 * keeps true.
	 */
	public boolean downloadFile(MediaInfo file, String path) {
		boolean result = false;
		try {
			result = camera.downloadFile(file, path);
		} catch (Exception e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(FileManager.class.getName(), "downloadFile failed " + e.getLocalizedMessage());
		}
		
		if (!result) return result;
		
		float[] fx = new float[18824];
		float[] fy = new float[18824];
		byte[] buffer = new byte[37];
		
		// a native read result above 1000 turns a finished download into a failure
		int ret = NativeObject.getInstance().readbddata3600(AppBase.getInstance().getConfigPath(), 1920, 960, buffer, fx, fy);
		
		if (ret > 1000) return false;
		
		return result;
	
	}
	
	public List<MediaInfo> getFileList(MediaType type) {
		List<MediaInfo> result = null;
		try {
			result = camera.getFileList(type);
		} catch (Exception e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(FileManager.class.getName(), "getFileList failed " + e.getLocalizedMessage());
		}
		return result;
	}
	
	/**
	 * Whether the camera still lists the file; false when the list can't be read.
	 */
	public boolean exists(MediaInfo file) {
		List<MediaInfo> files = getFileList(MediaType.ICH_TYPE_ALL);
		if (files != null) {
			for (MediaInfo listed : files) {
				// Matches by file path equality rather than object identity, so a MediaInfo
				// rebuilt with the same path counts as present.
				if (listed.getFilePath().equals(file.getFilePath())) return true;
			}
		}
		return false;
	}
	
	public FrameData getQuickview(MediaInfo file) {
		FrameData result = null;
		try {
			result = camera.getQuickview(file);
		} catch (Exception e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(FileManager.class.getName(), "getQuickview failed " + e.getLocalizedMessage());
		}
		return result;
	}
	
	public FrameData getThumbnail(MediaInfo file) {
		FrameData result = null;
		try {
			result = camera.getThumbnail(file);
		} catch (Exception e) {
			e.printStackTrace();
			app.media.cache.MediaUtils.logWarning(FileManager.class.getName(), "getThumbnail failed " + e.getLocalizedMessage());
		}
		return result;
	}
	
	
	
}
