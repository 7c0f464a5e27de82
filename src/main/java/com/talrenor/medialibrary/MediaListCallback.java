/*
 * Lets a media source ask before replacing items, and report progress.
 */
package com.talrenor.medialibrary;

public interface MediaListCallback {
    boolean canReplaceItems();
    void refresh();
    void onLoadProgress(int amt);
}
