/*
 * Lets a grid cell read select mode and report clicks.
 */
package com.talrenor.medialibrary;

import com.talrenor.model.MediaItem;

public interface CellActionListener {
    boolean isSelectMode();

    void onLongClick(MediaItem item);

    void onItemClick(MediaItem item);
}
