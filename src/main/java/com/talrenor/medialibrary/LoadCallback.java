package com.talrenor.medialibrary;

/**
 * A callback for load completion and progress reporting.
 */
public interface LoadCallback {
    void onComplete();

    /**
     * The count passed here means progress so far.
     */
    void onProgress(int count);
}
