/*
 * Keeps the app-wide media list for the grid: a flat list of date headers, each followed by that
 * day's local files, plus the selected items and a current item. load starts an AsyncTask that
 * scans the video, photo and stitch folders on a background thread, groups the files by
 * modification day and sorts them. Back on the main thread, the task swaps the result into the
 * list only when the listener allows it, then calls refresh.
 */
package com.talrenor.medialibrary;

import android.os.AsyncTask;

import com.talrenor.model.HeaderItem;
import com.talrenor.model.MediaItem;
import com.talrenor.model.MediaType;
import com.talrenor.wificamera.AppBase;

import app.media.cache.MediaUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class MediaRepositoryImpl implements MediaSource {
    private static MediaRepositoryImpl instance;

    private List<MediaItem> items = new ArrayList<>();

    private MediaItem current;
    private LinkedList<MediaItem> selected = new LinkedList<>();

    private int total;
    private boolean loading;
    private MediaListCallback listener;

    /**
     * Created on the first call; every later call returns that same object.
     */
    public static MediaRepositoryImpl getInstance() {
        if (instance == null)
            instance = new MediaRepositoryImpl();
        return instance;
    }

    @Override
    public boolean isSelectable(int position) {
        if (position >= 0 && position < items.size()) {
            // Headers carry MediaType.UNKNOWN, so this is false for them and for any position
            // outside the list.
            return items.get(position).type != MediaType.UNKNOWN;
        }
        return false;
    }

    @Override
    public void setListener(MediaListCallback listener) {
        this.listener = listener;
    }

    @Override
    public void selectAll(boolean selected) {
        // Selecting rebuilds the list from scratch. With three cells and one header,
        // selectAll(true) leaves three entries and selectAll(false) leaves none, clearing each
        // cell's flag as well. PREVIEW items are skipped both ways.
        this.selected.clear();
        for (MediaItem mi : this.items) {
            if (mi.type != MediaType.UNKNOWN && mi.type!= MediaType.PREVIEW) {
                mi.selected = selected;
                if (selected)
                    this.selected.add(mi);
            }
        }
        //  通知监听者,数据变了。
        MediaListCallback lsn = this.listener;
        if (lsn != null)
            lsn.refresh();
    }

    @Override
    public int getTotal() {
        return total;
    }

    @Override
    public MediaItem getItem(int index) {
        if (index < 0 || index >= items.size()) {
            return null;
        }
        return items.get(index);
    }

    @Override
    public MediaItem getCurrent() {
        return current;
    }

    @Override
    public void setCurrent(MediaItem current) {
        this.current = current;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public LinkedList<MediaItem> getSelected() {
        return selected;
    }

    @Override
    public int toggleSelection(MediaItem mediaItem) {
        // Only the selected list changes; the item's own selected flag is left to the caller.
        // Returns the new count, so toggling a fourth item after three gives 4.
        if (!selected.isEmpty() && this.selected.contains(mediaItem)) {
            selected.remove(mediaItem);
        } else {
            selected.add(mediaItem);
        }
        return selected.size();
    }

    @Override
    public void load() {
        // Each call starts a new task with its own groups, so overlapping loads each finish
        // separately and each may replace the list.
        new LoadMediaTask().execute();
    }

    @Override
    public List<MediaItem> getItems() {
        return items;
    }

    class LoadMediaTask extends AsyncTask<Void, Integer, Integer> {
        /**
         * Day groups built in the background and read on the main thread in onPostExecute.
         */
        private List<MediaGroup> groups = new ArrayList<>();

        public LoadMediaTask() {
        }

        private Comparator<MediaItem> byDate = new Comparator<MediaItem>() {
            public int compare(MediaItem m1, MediaItem m2) {
                // Descending string order of the yyyyMMddHHmmss stamps puts the newest file first.
                return m2.getDate().compareTo(m1.getDate()); //  根据时间戳排序
            }
        };

        private Comparator<MediaGroup> byGroupName = new Comparator<MediaGroup>() {
            public int compare(MediaGroup mg1, MediaGroup mg2) {
                // Group names are yyyyMMdd day stamps, so descending order puts the newest day
                // first.
                return mg2.name.compareTo(mg1.name);
            }
        };

        private FileFilter videoFilter = new FileFilter() {
            public boolean accept(File file) {
                if (file.isFile()) {
                    String name = file.getName().toLowerCase();
                    return MediaUtils.isVideoFile(name);
                }
                return false;
            }
        };

        private FileFilter imageFilter = new FileFilter() {
            public boolean accept(File file) {
                if (file.isFile()) {
                    String name = file.getName().toLowerCase();
                    return MediaUtils.isImageFile(name);
                }
                return false;
            }
        };

        @Override
        protected Integer doInBackground(Void... data) {
            File ocsVideoDir = new File(AppBase.getInstance().getVideoDir());
            if (ocsVideoDir.exists()) {
                // This flag, not the returned count, tells onPostExecute whether a scan ran. The
                // photo and stitch folders are scanned only when the video folder exists.
                loading = true;
                MediaItem mi;
                // listFiles returns null on an I/O error or for a path that is no folder; such a
                // folder adds nothing.
                File[] videoFiles = ocsVideoDir.listFiles(videoFilter);
                if (videoFiles != null && videoFiles.length > 0) {
                    for (File file : videoFiles) {
                        // Files modified on the same day share a group keyed by its yyyyMMdd
                        // stamp.
                        MediaGroup group = getOrCreateGroup(MediaUtils.formatDate(file.lastModified(), "yyyyMMdd"));
                        mi = new LocalMediaItem(MediaType.LOCAL_VIDEO, file);
                        group.add(mi);
                    }
                }
                File ocsPhotoDir = new File(AppBase.getInstance().getPhotoDir());
                if (ocsPhotoDir.exists()) {
                    File[] imageFiles = ocsPhotoDir.listFiles(imageFilter);
                    if (imageFiles != null && imageFiles.length > 0) {
                        for (File file : imageFiles) {
                            MediaGroup group = getOrCreateGroup(MediaUtils.formatDate(file.lastModified(), "yyyyMMdd"));
                            mi = new LocalMediaItem(MediaType.LOCAL_PHOTO, file);
                            group.add(mi);
                        }
                    }
                }
                File stitchDir = new File(AppBase.getInstance().getStitchDir());
                if (stitchDir.exists()) {
                    File[] stitchVideos = stitchDir.listFiles(videoFilter);
                    if (stitchVideos != null && stitchVideos.length > 0) {
                        for (File file : stitchVideos) {
                            MediaGroup group = getOrCreateGroup(MediaUtils.formatDate(file.lastModified(), "yyyyMMdd"));
                            // Stitch folder items are flagged stitched. MediaGroup drops any whose
                            // name matches a file already added for that day, so the copy from the
                            // earlier video or photo folder wins.
                            mi = new LocalMediaItem(MediaType.LOCAL_VIDEO, true, file);
                            group.add(mi);
                        }
                    }
                    File[] stitchPhotos = stitchDir.listFiles(imageFilter);
                    if (stitchPhotos != null && stitchPhotos.length > 0) {
                        for (File file : stitchPhotos) {
                            MediaGroup group = getOrCreateGroup(MediaUtils.formatDate(file.lastModified(), "yyyyMMdd"));
                            mi = new LocalMediaItem(MediaType.LOCAL_PHOTO, true, file);
                            group.add(mi);
                        }
                    }
                }
                //  排序：按组名倒序排序；再组内按日期倒序排序
                Collections.sort(groups, byGroupName);
                for (MediaGroup group : groups) {
                    group.sort(byDate);
                }
                // The result counts day groups, not files; onPostExecute stores it as total.
                return groups.size();
            }
            loading = false;
            return 0;
        }

        @Override
        protected void onPostExecute(Integer count) {
            super.onPostExecute(count);
            // No scan ran, so the list stays as it was and the listener only hears
            // onLoadProgress(0).
            if (!loading) {
                listener.onLoadProgress(0);
                return;
            }
            // canReplaceItems returns true when the activity is not selecting.
            // The list is only replaced then, so a selection in progress is never changed while it
            // is in use.
            if (listener.canReplaceItems()) {
                items.clear();
                total = count;
                if (total > 0) {
                    for (MediaGroup group : groups) {
                        // Flattening two day groups of two files and one file gives five entries:
                        // header, two files, header, one file, with total 2.
                        items.add(new HeaderItem(MediaType.UNKNOWN, group.name));
                        items.addAll(group.items);
                    }
                    // Groups are cleared only after a non-empty copy, since their items now sit in
                    // the main list.
                    groups.clear();
                }
                if (listener != null)
                    listener.refresh();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected MediaGroup getOrCreateGroup(String groupName) {
            // Group names are unique here, because a group is created only when no match is found;
            // the scan still visits every group.
            MediaGroup result = null;
            if (!groups.isEmpty()) {
                for (MediaGroup group : groups) {
                    if (group.name.equals(groupName))
                        result = group;
                }
            }
            if (result == null) {
                result = new MediaGroup(groupName);
                groups.add(result);
            }
            return result;
        }

    }

}
