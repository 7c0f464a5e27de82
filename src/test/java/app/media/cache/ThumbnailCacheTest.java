/*
 * Checks the thumbnail cache singleton under Robolectric. Bitmaps put with a true flag survive
 * clearMemory and come back from disk, while bitmaps put with false do not. clearDiskCache drops
 * the disk copies, and the separate putThumb store is emptied by clearThumbs.
 */
package app.media.cache;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import com.talrenor.wificamera.AppBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailCacheTest {
    @Test
    public void keepsThumbnailsInMemoryAndOnDisk() {
        ThumbnailCache cache = ThumbnailCache.getInstance();
        cache.init(AppBase.getInstance());
        Bitmap photo = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        Bitmap video = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        cache.put("/dcim/p.jpg", photo, true);
        cache.put("/dcim/v.mp4", video, false);

        assertSame(photo, cache.get("/dcim/p.jpg", false));
        cache.clearMemory();
        assertNull(cache.get("/dcim/p.jpg", false));
        assertNull(cache.get("/dcim/v.mp4", true));
        assertNotNull(cache.get("/dcim/p.jpg", true));
        // The disk hit on the line above puts the bitmap back in memory, so the memory-only lookup
        // now finds it. Only a non-null result is asserted here, not the same instance.
        assertNotNull(cache.get("/dcim/p.jpg", false));

        cache.clearMemory();
        cache.clearDiskCache();
        assertNull(cache.get("/dcim/p.jpg", true));

        cache.putThumb("a.JPG", photo);
        assertSame(photo, cache.getThumb("a.JPG"));
        cache.clearThumbs();
        assertNull(cache.getThumb("a.JPG"));
    }
}
