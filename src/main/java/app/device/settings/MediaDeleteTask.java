/*
 * Runs a batch delete as an AsyncTask. startTask executes it, and taskListener hears onStart on
 * the main thread before the loop begins. When the loop completes, both listeners get the same
 * result, listener first. cancelTask stops the loop before the next item and leads to onCancelled
 * instead of onPostExecute, so only listener hears a cancel.
 */
package app.device.settings;

import android.app.Activity;
import android.os.AsyncTask;

import app.camera.control.CameraManager;

import com.talrenor.medialibrary.LoadCallback;
import com.talrenor.medialibrary.RemoteMediaItem;
import com.talrenor.medialibrary.TaskListener;
import com.talrenor.model.MediaItem;

import java.util.List;

/**
 * Deletes the given items off the main thread: a local item removes its file, a camera item is
 * deleted on the camera. The result is 1 when every item was deleted and 0 otherwise; a
 * cancelled task reports through onCancelled instead, as DownloadController does.
 */
public class MediaDeleteTask extends AsyncTask<Void, Integer, Integer> {
    private List<MediaItem> items;
    private LoadCallback listener;
    private TaskListener taskListener;

    public MediaDeleteTask(Activity activity, List<MediaItem> items) {
        this.items = items;
    }

    public void setListener(LoadCallback listener) {
        this.listener = listener;
    }

    public void setTaskListener(TaskListener taskListener) {
        this.taskListener = taskListener;
    }

    public void startTask() {
        execute();
    }

    public void cancelTask() {
        cancel(true);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (taskListener != null) {
            taskListener.onStart();
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // Starts true and is ANDed with each item's outcome, so one failed item gives 0. An empty
        // list leaves it true and gives 1.
        boolean deleted = true;
        for (MediaItem item : items) {
            if (isCancelled()) {
                break;
            }
            if (item.isLocal()) {
                // The non-short-circuit &= still evaluates the right side after a failure, so
                // later items are deleted too.
                deleted &= item.delete();
            } else {
                // Any item that is not local is cast to RemoteMediaItem to reach its remoteInfo.
                deleted &= CameraManager.getInstance().getMediaManager()
                        .deleteFile(((RemoteMediaItem) item).remoteInfo);
            }
        }
        return deleted ? 1 : 0;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onFinished(result);
        }
        if (taskListener != null) {
            taskListener.onFinish(result);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (listener != null) {
            listener.onCancelled();
        }
    }
}
