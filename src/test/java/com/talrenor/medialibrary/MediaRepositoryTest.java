/*
 * Loads the camera-side media repository from a temporary card served through CameraManager. The
 * test checks the same layout as the phone list: dated headers, with camera photos and videos
 * newest first under each. A listener counts refreshes, and the test waits up to 3000 ms for the
 * first one before reading the items.
 */
package com.talrenor.medialibrary;

import static org.junit.Assert.assertEquals;

import app.camera.control.CameraManager;

import com.talrenor.model.MediaItem;
import com.talrenor.model.MediaType;
import com.talrenor.wificamera.Launcher;

import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaRepositoryTest {
    @Rule
    public TemporaryFolder card = new TemporaryFolder();

    @Test
    public void listsTheCameraFilesUnderDateHeadersNewestFirst() throws Exception {
        System.setProperty("camera.storage", card.getRoot().getPath());
        CameraManager.getInstance().connect();
        CameraManager.getInstance().initialize();
        // Noon of the date parsed in the default time zone, so the day's header is named
        // 2024-03-05.
        long now = new SimpleDateFormat("yyyyMMddHHmmss").parse("20240305120000").getTime();
        String dir = card.getRoot().getPath();
        MediaRepositoryImplTest.put(dir, "IMG_old.JPG", now - 3 * MediaRepositoryImplTest.DAY);
        MediaRepositoryImplTest.put(dir, "VID_new.MP4", now);
        MediaRepositoryImplTest.put(dir, "IMG_new.JPG", now + 1000);
        // notes.TXT is created to show that non-media files are left out of the list.
        MediaRepositoryImplTest.put(dir, "notes.TXT", now);

        final int[] refreshes = {0};
        MediaRepository repo = MediaRepository.getInstance();
        repo.setListener(new MediaListCallback() {
            public boolean canReplaceItems() { return true; }
            public void refresh() { refreshes[0]++; }
            public void onLoadProgress(int amt) { }
        });
        repo.load();
        Launcher.until(() -> refreshes[0] != 0, 3000);

        List<MediaItem> items = repo.getItems();
        // Five rows: two date headers and three media files. IMG_new at now + 1 s comes before
        // VID_new at now.
        assertEquals(5, repo.getCount());
        assertEquals(2, repo.getTotal());
        assertEquals("2024-03-05", items.get(0).getName());
        assertEquals("IMG_new.JPG", items.get(1).getFileName());
        assertEquals(MediaType.REMOTE_PHOTO, items.get(1).type);
        assertEquals(MediaType.REMOTE_VIDEO, items.get(2).type);
        assertEquals(MediaType.UNKNOWN, items.get(3).type);
        assertEquals("IMG_old.JPG", items.get(4).getFileName());
    }
}
