/*
 * Wraps a file on the device as a MediaItem whose name, path, date and deletion all come from that
 * file. Each falls back to an empty string or false when the file is null.
 */
package com.talrenor.medialibrary;

import com.talrenor.model.MediaItem;
import com.talrenor.model.MediaType;

import app.media.cache.MediaUtils;

import java.io.File;

public class LocalMediaItem extends MediaItem {
    public File file;

    public LocalMediaItem(MediaType type, File file) {
        super(type);
        this.file = file;
        this.stitched = false;
    }

    public LocalMediaItem(MediaType type, File file, boolean flagged) {
        super(type);
        this.file = file;
        this.stitched = false;
        this.flagged = flagged;
    }

    /**
     * Only this constructor sets stitched to true; the others leave it false.
     */
    public LocalMediaItem(MediaType type, boolean stitched, File file) {
        super(type);
        this.file = file;
        this.stitched = stitched;
    }

    @Override
    public boolean delete() {
        if (file != null && file.exists()) {
            return file.delete();
        }
        return false;
    }

    @Override
    public String getDate() {
        if (file != null) {
            // The fixed-width yyyyMMddHHmmss stamp makes plain string order match time order.
            return MediaUtils.formatDate(file.lastModified(), "yyyyMMddHHmmss");
        }
        return "";
    }

    @Override
    public String getName() {
        if (file != null) {
            return file.getName();
        }
        return "";
    }

    @Override
    public String getPath() {
        if (file != null) {
            return file.getPath();
        }
        return "";
    }

    /**
     * Always true here, so bind takes the local thumbnail path.
     */
    @Override
    public boolean isLocal() {
        return true;
    }
}
