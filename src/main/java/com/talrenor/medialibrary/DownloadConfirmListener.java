/*
 * Answers the download confirmation dialog. On yes it downloads the current fragment's selected
 * items and hands itself to a DownloadCallback, which later reads library and size back from it;
 * on no nothing happens.
 */
package com.talrenor.medialibrary;

import app.device.settings.DownloadController;

import com.talrenor.wificamera.BaseActivity;

class DownloadConfirmListener implements BaseActivity.ConfirmCallback {
	final MediaSetLibrary library;
    final int size;

    DownloadConfirmListener(MediaSetLibrary lib, int count) {
    	library = lib;
        size = count;
    }

	@Override
	public void onResult(boolean confirmed) {
		if (confirmed) {
			library.downloadTask = new DownloadController(library, library.currentFragment.getMediaList().getSelected());
			library.downloadTask.setListener(new DownloadCallback(this));
			library.downloadTask.startTask();
		}
	}
}
