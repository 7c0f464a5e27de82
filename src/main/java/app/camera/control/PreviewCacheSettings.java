/*
 * Reads and sets the preview cache time on the shared BaseActivity instance captured at
 * construction, logging each read.
 */
package app.camera.control;

import app.sdk.wificam.api.BaseActivity;

public class PreviewCacheSettings {

	private BaseActivity state;
	
	public PreviewCacheSettings() {
		state = BaseActivity.getInstance();
	}
	
	public int getPreviewCacheTime() {
		int result = state.getPreviewCacheTime();
		app.media.cache.MediaUtils.logInfo(PreviewCacheSettings.class.getName(), "getPreviewCacheTime " + result);
		return result;
		
	}
	
	public void setPreviewCacheTime(int time) {
		// The second argument is always the fixed value 200.
		state.setPreviewCacheTime(time, 200);
		
	}
	
}
