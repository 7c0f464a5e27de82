/*
 * Runs the ModeChecker task on a background thread, retrying it, and reports status codes to an
 * optional listener: 0 before the work starts, then 1, 2 or 3 when it ends.
 */
package com.talrenor.model;

import android.os.AsyncTask;

import app.camera.control.ModeChecker;

public class CameraProbeTask extends
		AsyncTask<Integer, Integer, Integer> {

	private ProbeListener listener;

	public interface ProbeListener {
		void onProbeResult(int result);
	}

	public CameraProbeTask(ProbeListener listener) {
		this.listener = listener;
	}

	@Override
	protected Integer doInBackground(Integer... params) {

		boolean bSuccess = false;
		int i;
		// up to 5 attempts, one second apart; 1 = success, 2 = failure, 3 = error
		for (i = 0; i < 5 && !bSuccess; i++) {

			try {
				// Only params[0] is used, and an empty call throws inside the try, which returns
				// 3.
				bSuccess = ModeChecker.getInstance().runTask(params[0]);

				// After a success there is no sleep, and the loop condition then ends the retries.
				if (!bSuccess)
					Thread.sleep(1 * 1000);
			} catch (InterruptedException e) {
				// An interrupted sleep is reported as a plain failure, not as an error.
				return 2;
			} catch (Exception e) {
				return 3;
			}
		}

		if (bSuccess) {
			return 1;
		} else {
			return 2;
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		if (listener != null) {
			listener.onProbeResult(result);
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}


	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (listener != null) {
			listener.onProbeResult(0);
		}
	}
}
