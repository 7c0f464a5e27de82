/*
 * Plain JUnit checks of the media list items. HeaderItem turns an eight-digit date string into its
 * title. LocalMediaItem takes its name, date and video flag from a file and type, and deletes that
 * file. A TemporaryFolder supplies real files, so the modification time and deletion act on disk.
 */
package com.talrenor.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talrenor.medialibrary.LocalMediaItem;

import java.io.File;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MediaItemTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void headerTitleIsItsDate() {
        HeaderItem header = new HeaderItem(MediaType.UNKNOWN, "20240105");
        // 20240105 is shown as 2024-01-05, while a seven-digit string falls back to the fixed
        // unknown-date text.
        assertEquals("2024-01-05", header.getName());
        assertEquals("unkown date", new HeaderItem(MediaType.UNKNOWN, "2024015").getName());
        assertFalse(header.isVideo());
    }

    @Test
    public void localItemNamesDatesAndDeletesItsFile() throws Exception {
        File file = folder.newFile("clip.mp4");
        Calendar time = Calendar.getInstance();
        time.set(2023, Calendar.MARCH, 4, 5, 6, 7);
        // The item's date is expected as yyyyMMddHHmmss of the file's last-modified time in the
        // default time zone, here 20230304050607.
        file.setLastModified(time.getTimeInMillis());
        LocalMediaItem item = new LocalMediaItem(MediaType.LOCAL_VIDEO, file);

        assertEquals("clip.mp4", item.getName());
        assertEquals("20230304050607", item.getDate());
        assertTrue(item.isVideo());
        assertFalse(new LocalMediaItem(MediaType.LOCAL_PHOTO, file).isVideo());
        assertTrue(item.delete());
        assertFalse(file.exists());
        // A second delete returns false because the file is already gone.
        assertFalse(item.delete());
    }

    @Test
    public void galleryPickIsFlaggedAndStitchedOnlyByItsOwnConstructor() {
        File file = new File("a.jpg");
        // The two three-argument constructors differ by argument order. (type, file, true) is
        // expected to set flagged and leave stitched false, while (type, true, file) sets
        // stitched. The file need not exist for either.
        LocalMediaItem picked = new LocalMediaItem(MediaType.LOCAL_PHOTO, file, true);
        assertTrue(picked.flagged);
        assertFalse(picked.stitched);
        assertTrue(new LocalMediaItem(MediaType.LOCAL_PHOTO, true, file).stitched);
    }
}
