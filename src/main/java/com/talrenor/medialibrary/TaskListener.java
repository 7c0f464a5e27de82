package com.talrenor.medialibrary;

/**
 * Hears a task start and finish. For a delete, result 1 means every item was deleted.
 */
public interface TaskListener {
    void onStart();

    void onFinish(int result);
}
