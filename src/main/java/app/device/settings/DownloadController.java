/*
 * Downloads a queue of remote camera media items one at a time on a background thread, behind a
 * modal progress dialog that has a cancel button, and reports how many files were kept to a
 * listener. startTask builds a new DownloadTask, whose constructor inflates the dialog and
 * prepares a timer. onPreExecute shows the dialog and starts that timer, which each second
 * publishes how much of the current file is on disk. doInBackground consumes the shared queue from
 * its head, so the caller's list shrinks as items are handled. cancelDownload stops the camera
 * transfer, deletes the partial file and dismisses the dialog.
 */
package app.device.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.model.MediaInfo;
import app.model.MediaType;
import app.camera.control.CameraManager;

import com.talrenor.camarama.R;
import com.talrenor.medialibrary.LoadCallback;
import com.talrenor.medialibrary.RemoteMediaItem;
import com.talrenor.model.MediaItem;
import com.talrenor.model.VideoOperation;
import com.talrenor.wificamera.AppBase;

import java.io.File;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadController {
    private Activity activity;
    private DownloadTask task;
    /**
     * Shared with the caller and changed in place: the background thread removes each handled item
     * from its head.
     */
    private LinkedList<MediaItem> queue;
    /**
     * May stay null; every callback checks it before use.
     */
    private LoadCallback listener;

    public DownloadController(Activity activity, LinkedList<MediaItem> queue) {
        this.activity = activity;
        this.queue = queue;
    }

    public void setListener(LoadCallback listener) {
        this.listener = listener;
    }

    /**
     * Each call replaces the task field, so cancelTask reaches only the most recent task; the
     * constructor inflates views, so call this on the main thread.
     */
    public void startTask() {
        task = new DownloadTask();
        task.execute();
    }

    /**
     * Does nothing before startTask has been called.
     */
    public void cancelTask() {
        if (task != null) {
            task.cancelDownload();
        }
    }

    // param ,progress , result
    private class DownloadTask extends AsyncTask<Void, Integer, Integer> {

        private String filePath;
        /**
         * totalCount is the queue size when the task is built, and doneCount is the 1-based
         * position of the item in progress; skipped items still advance doneCount.
         */
        private int successCount, totalCount, doneCount;
        Dialog progressDialog;
        private ProgressBar progressBar;
        private TextView titleView, percentView;
        private Timer timer;
        /**
         * Runs on the Timer's own thread; publishProgress hands each value to onProgressUpdate on
         * the UI thread.
         */
        private TimerTask progressTimer;
        private long fileSize;

        /**
         * Read once, when the task is built, so a preference change during a download has no
         * effect on it.
         */
        boolean transcodeEnabled = AppBase.getInstance().getPrefs().getBoolean("user_enable_audio_transcode", false);

        public DownloadTask() {
            initDialog();
            totalCount = queue.size();
            progressTimer = new TimerTask() {
                @Override
                public void run() {
                    int progress = 0;
                    // A file the camera reports with size 0 stays at 0 percent.
                    if (filePath != null && fileSize > 0) {
                        File file = new File(filePath);
                        // For example, 3,000,000 bytes written of 12,000,000 expected gives
                        // 300,000,000 / 12,000,000 = 25; the multiplication is done in long, so it
                        // does not overflow.
                        progress = (int) ((file.length() * 100) / fileSize);
                    }
                    publishProgress(progress);
                }
            };
            // Created here but scheduled only in onPreExecute.
            timer = new Timer();
        }

        private void initDialog() {
            View root = LayoutInflater.from(activity).inflate(R.layout.loading_dialog_progress, null);
            progressBar = root.findViewById(R.id.progress_dialog_progress);
            percentView = root.findViewById(R.id.progress_dialog_percent);
            titleView = root.findViewById(R.id.progress_dialog_title);
            titleView.setText(activity.getString(R.string.downloading));
            root.findViewById(R.id.progress_dialog_cancel)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cancelDownload();
                        }
                    });
            progressDialog = new Dialog(activity, R.style.dialog);
            // The back key cannot close the dialog; it ends only through the cancel button,
            // completion or cancelDownload.
            progressDialog.setCancelable(false);
            progressDialog.setContentView(root);
            progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // Resets a bar that may still show old state, and shows the wait text until
                    // the first timer tick.
                    progressBar.setProgress(0);
                    percentView.setText(activity.getString(R.string.please_wait));
                }
            });
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // A do-while runs the body at least once, so the queue must be non-empty: getFirst on
            // an empty LinkedList throws NoSuchElementException.
            do {
                doneCount++;
                // Every queued item must be a RemoteMediaItem, or the cast throws.
                RemoteMediaItem remoteItem = (RemoteMediaItem) queue.getFirst();
                MediaInfo info = remoteItem.remoteInfo;
                fileSize = info.getFileSize();
                String outputDir = null;
                if (info.getFileType() == MediaType.ICH_TYPE_VIDEO) {
                    outputDir = AppBase.getInstance().getVideoDir();
                } else {
                    outputDir = AppBase.getInstance().getPhotoDir();
                }
                // A name that could leave outputDir is dropped without a download and is not
                // counted; continue jumps to the loop condition, so an empty queue or a cancel
                // still ends the loop.
                if (!isPlainFileName(info.getFileName())) {
                    filePath = null;
                    queue.removeFirst();
                    continue;
                }
                // The directory is joined by plain concatenation, so it must end with a separator.
                filePath = outputDir + info.getFileName().trim();
                if (CameraManager.getInstance().getMediaManager().downloadFile
                        (info, filePath)) {
                    successCount++;
                    if (info.getFileType() == MediaType.ICH_TYPE_VIDEO && transcodeEnabled) {
                        // transcode the audio track, save as mp4
                        String path = outputDir + info.getFileName().trim() + ".mp4";
                        boolean exist = new File(path).exists();
                        int i = 0;
                        // Picks the first unused name. For example, if clip.mov.mp4 exists, it
                        // tries clip.mov_0.mp4, then clip.mov_1.mp4, and so on.
                        while (exist) {
                            path = outputDir + info.getFileName().trim() + "_" + i + ".mp4";
                            exist = new File(path).exists();
                            i++;
                        }
                        // On success the downloaded original is deleted and only the new mp4 kept.
                        if (new VideoOperation(null).transcodeAudio(filePath, path)) {
                            //del original file
                            File originalFile = new File(filePath);
                            if (originalFile.exists()) {
                                originalFile.delete();
                            }
                        } else {
                            File newVideo = new File(path);
                            if (newVideo.exists()) {
                                newVideo.delete();
                            }
                        }
                    }
                    // After a successful transcode the original is gone and this check is skipped.
                    // Otherwise a file shorter than expected is dropped: a 1000-byte file that
                    // arrived with 800 bytes is deleted and uncounted.
                    File file = new File(filePath);
                    if (file.exists() && file.length() < fileSize) {
                        file.delete();
                        successCount--;
                    }
                } else {
                    // A failed transfer leaves no truncated file behind. A file that reached full
                    // size stays but is not counted.
                    File file = new File(filePath);
                    if (file.exists() && file.length() < fileSize) {
                        file.delete();
                    }
                }
                // Removal happens only after the item is handled, so getFirst above always refers
                // to the item in progress; a handled file is no longer the one a cancel deletes.
                queue.removeFirst();
                filePath = null;
            } while (!(queue.isEmpty() || isCancelled()));
            // The result is unused; onPostExecute reports successCount instead.
            return null;
        }

        /**
         * Rejects null, blank, "." and ".." names and any containing a slash, a backslash or a
         * NUL, so "../x" or "a/b" never form a path.
         */
        private boolean isPlainFileName(String name) {
            if (name == null) {
                return false;
            }
            String trimmed = name.trim();
            return !trimmed.isEmpty()
                    && !trimmed.equals(".")
                    && !trimmed.equals("..")
                    && trimmed.indexOf('/') < 0
                    && trimmed.indexOf('\\') < 0
                    && trimmed.indexOf('\0') < 0;
        }


        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);

            // Stops the progress ticks, so nothing is published after the task has finished.
            if (timer != null) {
                timer.cancel();
            }
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (listener != null) {
                // onFinished delivers the final success count, not a percentage.
                listener.onFinished(successCount);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Shows the item position, such as 2/5, while the bar carries the percentage of that
            // item.
            percentView.setText(String.format("%d/%d", doneCount, totalCount));
            progressBar.setProgress(values[0]);
            // A full bar with transcoding on means the next step for a video is the transcode, so
            // the title changes ahead of it.
            if (values[0] == 100 && transcodeEnabled) {
                titleView.setText(activity.getString(R.string.transcoding));
            } else {
                titleView.setText(activity.getString(R.string.downloading));
            }
        }

        /**
         * Called from the dialog's cancel button or through cancelTask, both on the UI thread,
         * while doInBackground runs on another thread.
         */
        public void cancelDownload() {
            // Marked cancelled before the transfer stops, so the loop can't go on to the next item.
            cancel(true);
            boolean result = false;
            int i = 0;
            // cancelFileDownload is attempted at most three times, stopping at the first true.
            while (!result && i < 3) {
                result = CameraManager.getInstance().getMediaManager().cancelFileDownload();
                i++;
            }
            // Deletes the partly written current file; filePath is null once an item is handled.
            if (filePath != null) {
                File tmpFile = new File(filePath);
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
            }
            // Dismissed here because onCancelled does not close the dialog.
            progressDialog.dismiss();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (listener != null) {
                // A cancelled task reports through onCancelled instead of onFinished, so the
                // success count is not delivered.
                listener.onCancelled();
            }
            if (timer != null) {
                timer.cancel();
            }
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
            // First tick after 500 ms, then one every 1000 ms until the timer is cancelled.
            timer.schedule(progressTimer, 500, 1000);
        }


    }

}
