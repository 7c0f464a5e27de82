package com.talrenor.medialibrary;

/**
 * Hears a download or delete task end: onFinished with its result, or onCancelled when it was
 * cancelled.
 */
public interface LoadCallback {
    void onCancelled();

    /**
     * A download passes its success count, a delete 1 when every item was deleted and 0 otherwise.
     */
    void onFinished(int result);
}
