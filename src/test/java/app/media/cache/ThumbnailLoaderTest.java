/*
 * Drives the thumbnail loader against a temporary camera card and the app's photo folder, and
 * reads results back through the shared ThumbnailCache singleton. One test loads a camera
 * thumbnail in the background and waits for it to be stored under the file's name. It then shows
 * that a cache-only request fills a second view at once. The other test rebinds a view before its
 * photo has loaded, and checks that the late result leaves the newer item's image in place.
 */
package app.media.cache;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static com.talrenor.model.MediaType.LOCAL_PHOTO;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import app.camera.control.CameraManager;
import app.model.MediaType;

import com.talrenor.medialibrary.LocalMediaItem;
import com.talrenor.medialibrary.RemoteMediaItem;
import com.talrenor.model.AsyncImageView;
import com.talrenor.wificamera.AppBase;
import com.talrenor.wificamera.Launcher;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailLoaderTest {
    @Rule
    public TemporaryFolder card = new TemporaryFolder();

    @Test
    public void showsACameraThumbnailAndThenFindsItInTheCache() throws Exception {
        // Points the camera's storage at the fresh temporary folder. The empty VID_1.MP4 created
        // below is then the only file in the camera's list, so get(0) picks it.
        System.setProperty("camera.storage", card.getRoot().getPath());
        CameraManager.getInstance().connect();
        CameraManager.getInstance().initialize();
        card.newFile("VID_1.MP4");
        ThumbnailCache.getInstance().init(AppBase.getInstance());
        RemoteMediaItem item = new RemoteMediaItem(CameraManager.getInstance().getMediaManager().getFileList(MediaType.ICH_TYPE_ALL).get(0));
        AsyncImageView view = new AsyncImageView(AppBase.getInstance(), null);

        ThumbnailLoader.getInstance().displayRemoteThumbnail(view, item, false);
        // Waits up to 3000 ms for the background load to store the thumbnail under the item's file
        // name.
        Launcher.until(() -> ThumbnailCache.getInstance().getThumb(item.getFileName()) != null, 3000);
        Bitmap thumb = ThumbnailCache.getInstance().getThumb(item.getFileName());
        assertNotNull(thumb);

        AsyncImageView again = new AsyncImageView(AppBase.getInstance(), null);
        ThumbnailLoader.getInstance().displayRemoteThumbnail(again, item, true);
        // There is no wait here: with the cache-only flag set, the cached bitmap must already be
        // on the new view when the call returns.
        assertSame(thumb, ((BitmapDrawable) again.getDrawable()).getBitmap());
    }

    @Test
    public void aViewReusedBeforeItsPhotoLoadsKeepsTheNewItemsImage() throws Exception {
        ThumbnailCache.getInstance().init(AppBase.getInstance());
        File photo = new File(AppBase.getInstance().getPhotoDir(), "reused.jpg");
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ImageView view = new ImageView(AppBase.getInstance());
        ThumbnailLoader.getInstance().displayThumbnail(view, new LocalMediaItem(LOCAL_PHOTO, photo), false);
        // scrolled on at once: the view shows another photo, from the cache only
        ThumbnailLoader.getInstance().displayThumbnail(view, new LocalMediaItem(LOCAL_PHOTO, new File(photo.getParent(), "b.jpg")), true);
        Drawable placeholder = view.getDrawable();
        // The first request still finishes and caches the photo under its path. The extra 100 ms
        // lets anything it posts to the view run before the drawable is compared.
        Launcher.until(() -> ThumbnailCache.getInstance().get(photo.getPath(), false) != null, 3000);
        Launcher.run(100);
        assertSame(placeholder, view.getDrawable());
    }
}
