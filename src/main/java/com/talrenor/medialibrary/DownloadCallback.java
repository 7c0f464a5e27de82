/*
 * Reports the end of a batch download back to the library screen through the listener's library
 * reference. Finishing leaves edit mode and shows the total against the succeeded count.
 * Cancelling clears the selection and resets the batch button and counter. Both paths clear the
 * library's downloadTask.
 */
package com.talrenor.medialibrary;

class DownloadCallback implements LoadCallback {
	final DownloadConfirmListener confirmListener;

    DownloadCallback(DownloadConfirmListener listener) {
        confirmListener = listener;
    }

	@Override
	public void onFinished(int succeeded) {
        confirmListener.library.setEditMode(false);
        // The success count is shown against the number selected at confirm time.
        confirmListener.library.showDownloadResult(confirmListener.size, succeeded);
        confirmListener.library.downloadTask = null;
	}

	@Override
	public void onCancelled() {
		confirmListener.library.currentFragment.getMediaList().selectAll(false);
        confirmListener.library.batchButton.setImageLevel(0);
        // Update selection text.
        confirmListener.library.chooseCountView.setText(String.format("0/%d", confirmListener.library.currentFragment.getMediaList().getCount() - confirmListener.library.currentFragment.getMediaList().getTotal()));
        confirmListener.library.downloadTask = null;
	}
	
}
