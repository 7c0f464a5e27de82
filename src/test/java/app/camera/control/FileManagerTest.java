/*
 * Checks the camera file manager end to end. A video written into the card folder is listed,
 * downloaded byte for byte into the app's video folder, and then deleted from the camera. After
 * the delete, exists reports false and a further download fails.
 */
package app.camera.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.model.MediaInfo;
import app.model.MediaType;

import com.talrenor.wificamera.AppBase;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
    @Rule
    public TemporaryFolder card = new TemporaryFolder();

    @Test
    public void downloadsACameraFileAndDeletesIt() throws Exception {
        System.setProperty("camera.storage", card.getRoot().getPath());
        CameraManager.getInstance().connect();
        CameraManager.getInstance().initialize();
        byte[] video = new byte[300000];
        // Seed 1 gives the same 300000 bytes on every run. Random content makes a truncated or
        // shuffled copy fail the array compare.
        new Random(1).nextBytes(video);
        Files.write(card.newFile("VID_1.MP4").toPath(), video);
        // An empty photo sits beside the video. get(0) on the video list must still be the video,
        // or the byte compare below fails.
        card.newFile("IMG_1.JPG");

        FileManager files = CameraManager.getInstance().getMediaManager();
        MediaInfo info = files.getFileList(MediaType.ICH_TYPE_VIDEO).get(0);
        // The local copy keeps the camera's file name inside AppBase's video folder.
        File local = new File(AppBase.getInstance().getVideoDir(), info.getFileName());
        assertTrue(files.downloadFile(info, local.getPath()));
        assertArrayEquals(video, Files.readAllBytes(local.toPath()));

        assertTrue(files.exists(info));
        assertTrue(files.deleteFile(info));
        assertFalse(files.exists(info));
        // After the delete, downloading to a new path (".2" added) returns false.
        assertFalse(files.downloadFile(info, local.getPath() + ".2"));
    }
}
