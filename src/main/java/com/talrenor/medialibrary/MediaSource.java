/*
 * Exposes a flat list of headers and media items by position, with selection tracking and a
 * current item. load refreshes the list and reports through the registered callback.
 */
package com.talrenor.medialibrary;

import com.talrenor.model.MediaItem;

import java.util.LinkedList;
import java.util.List;

public interface MediaSource {

    boolean isSelectable(int position);

    void setListener(MediaListCallback cb);

    void selectAll(boolean selected);

    public int getTotal();

    public MediaItem getItem(int index);

    public MediaItem getCurrent();

    public void setCurrent(MediaItem mediaItem);

    int getCount();

    LinkedList<MediaItem> getSelected();

    int toggleSelection(MediaItem item);

    void load();

    List<MediaItem> getItems();
}
