/*
 * Loads the phone-side media repository from the app's photo, video and stitch folders, and checks
 * the flat list it builds. The list has a date header row for each day, and files newest first
 * under each header. put creates empty files with chosen modification times. load attaches a
 * listener that records refreshes as -1 and progress as its amount, and load is reused by
 * MediaRepositoryTest's sibling tests. Besides ordering, the tests check which rows can be
 * selected, and what the first event is when the video folder is missing or replaced by a file.
 */
package com.talrenor.medialibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talrenor.model.MediaItem;
import com.talrenor.model.MediaType;
import com.talrenor.wificamera.AppBase;
import com.talrenor.wificamera.Launcher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaRepositoryImplTest {
    /**
     * One day in milliseconds: 24 * 3600 * 1000 = 86,400,000. The long literal keeps the product
     * in long arithmetic.
     */
    static final long DAY = 24L * 3600 * 1000;

    static File put(String dir, String name, long time) throws IOException {
        File f = new File(dir, name);
        f.createNewFile();
        // The list is ordered by this modification time, not by file name.
        f.setLastModified(time);
        return f;
    }

    /** Loads the repository as the grid does and waits for its list on the main looper. */
    static List<Integer> load(MediaRepositoryImpl repo) throws InterruptedException {
        final List<Integer> events = new ArrayList<>();
        repo.setListener(new MediaListCallback() {
            public boolean canReplaceItems() { return true; }
            public void refresh() { events.add(-1); }
            public void onLoadProgress(int amt) { events.add(amt); }
        });
        repo.load();
        // Waits up to 2000 ms for the first event; the caller checks which kind came first.
        Launcher.until(() -> !events.isEmpty(), 2000);
        return events;
    }

    @Test
    public void listsTheFoldersUnderDateHeadersNewestFirstAndSelects() throws Exception {
        AppBase app = AppBase.getInstance();
        long now = System.currentTimeMillis();
        put(app.getPhotoDir(), "old.jpg", now - 3 * DAY);
        put(app.getVideoDir(), "new.mp4", now);
        put(app.getPhotoDir(), "newer.jpg", now + 1000);
        // made.mp4 sits one second after old.jpg, three days back, so it lands in the older group
        // but above old.jpg. notes.txt is not media and is left out.
        put(app.getStitchDir(), "made.mp4", now - 3 * DAY + 1000);
        put(app.getPhotoDir(), "notes.txt", now);

        MediaRepositoryImpl repo = MediaRepositoryImpl.getInstance();
        load(repo);

        List<MediaItem> items = repo.getItems();
        // Six rows: two date headers and four media files.
        assertEquals(6, repo.getCount());
        assertEquals(2, repo.getTotal());
        assertEquals(MediaType.UNKNOWN, items.get(0).type);
        assertEquals("newer.jpg", items.get(1).getName());
        assertEquals("new.mp4", items.get(2).getName());
        assertEquals(MediaType.UNKNOWN, items.get(3).type);
        // The newer day's header name compares greater than the older day's header name.
        assertTrue(items.get(0).getName().compareTo(items.get(3).getName()) > 0);
        assertEquals("made.mp4", items.get(4).getName());
        assertTrue(items.get(4).stitched);
        assertEquals(MediaType.LOCAL_PHOTO, items.get(5).type);
        assertFalse(repo.isSelectable(0));
        assertTrue(repo.isSelectable(1));

        // toggleSelection returns the number selected after the toggle: 1 when selecting, then 0
        // when deselecting the same item.
        assertEquals(1, repo.toggleSelection(items.get(1)));
        assertEquals(0, repo.toggleSelection(items.get(1)));
        repo.selectAll(true);
        // selectAll marks only the four files, so headers stay unselected.
        assertEquals(4, repo.getSelected().size());
        assertTrue(items.get(2).selected);
        assertFalse(items.get(0).selected);
        repo.selectAll(false);
        assertTrue(repo.getSelected().isEmpty());
    }

    @Test
    public void missingVideoFolderReportsNothingToShow() throws Exception {
        new File(AppBase.getInstance().getVideoDir()).delete();
        // With the video folder gone, the first event is a progress report of 0 instead of a
        // refresh.
        assertEquals(0, (int) load(MediaRepositoryImpl.getInstance()).get(0));
        // a file in its place lists nothing of its own: the photos are still shown
        new File(AppBase.getInstance().getVideoDir()).createNewFile();
        put(AppBase.getInstance().getPhotoDir(), "a.jpg", System.currentTimeMillis());
        assertEquals(-1, (int) load(MediaRepositoryImpl.getInstance()).get(0));
        // Index 0 is the date header, so the photo is at 1.
        assertEquals("a.jpg", MediaRepositoryImpl.getInstance().getItems().get(1).getName());
    }
}
