package app.media.cache;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import app.camera.control.CameraManager;
import app.model.MediaType;

import com.talrenor.medialibrary.RemoteMediaItem;
import com.talrenor.model.AsyncImageView;
import com.talrenor.wificamera.AppBase;
import com.talrenor.wificamera.Launcher;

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
        System.setProperty("camera.storage", card.getRoot().getPath());
        CameraManager.getInstance().connect();
        CameraManager.getInstance().initialize();
        card.newFile("VID_1.MP4");
        ThumbnailCache.getInstance().init(AppBase.getInstance());
        RemoteMediaItem item = new RemoteMediaItem(CameraManager.getInstance().getMediaManager().getFileList(MediaType.ICH_TYPE_ALL).get(0));
        AsyncImageView view = new AsyncImageView(AppBase.getInstance(), null);

        ThumbnailLoader.getInstance().displayRemoteThumbnail(view, item, false);
        Launcher.until(() -> ThumbnailCache.getInstance().getThumb(item.getFileName()) != null, 3000);
        Bitmap thumb = ThumbnailCache.getInstance().getThumb(item.getFileName());
        assertNotNull(thumb);

        AsyncImageView again = new AsyncImageView(AppBase.getInstance(), null);
        ThumbnailLoader.getInstance().displayRemoteThumbnail(again, item, true);
        assertSame(thumb, ((BitmapDrawable) again.getDrawable()).getBitmap());
    }
}
