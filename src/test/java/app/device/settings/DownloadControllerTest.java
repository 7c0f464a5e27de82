/*
 * Checks DownloadController as the files page drives it. It counts saved files, skips missing ones
 * and unsafe names, drops the queue on cancel, and shows progress for a file the camera reports
 * with no size. A second test turns on audio transcoding and feeds Robolectric's extractor and
 * codec shadows fixed bytes. The saved MP4 must then hold the video samples unchanged and the
 * audio samples decoded and encoded again. Each download reports through the shared heard list.
 */
package app.device.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaFormat;

import app.model.MediaInfo;
import app.model.MediaType;

import com.talrenor.camarama.R;
import com.talrenor.medialibrary.LoadCallback;
import com.talrenor.medialibrary.MediaSetLibraryTest;
import com.talrenor.medialibrary.RemoteMediaItem;
import com.talrenor.model.MediaItem;
import com.talrenor.wificamera.AppBase;
import com.talrenor.wificamera.Launcher;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class DownloadControllerTest {
    @Rule
    public TemporaryFolder card = new TemporaryFolder();
    /**
     * Collects every LoadCallback result across one test's downloads, in order: a count from
     * onFinished or -1 from onCancelled.
     */
    private final List<Integer> heard = new ArrayList<>();

    /** Downloads the card's files as the files page does; heard gets the count, or -1 for a cancel. */
    private void download(Activity screen, String... names) {
        // A name ending in .MP4 becomes a video and anything else an image. The size is the card
        // file's length, which File.length reports as 0 for a name not on the card.
        LinkedList<MediaItem> queue = new LinkedList<>();
        for (String name : names) {
            MediaType type = name.endsWith(".MP4") ? MediaType.ICH_TYPE_VIDEO : MediaType.ICH_TYPE_IMAGE;
            queue.add(new RemoteMediaItem(new MediaInfo(1, type, "/" + name, "20240305120000",
                    new File(card.getRoot(), name).length())));
        }
        DownloadController controller = new DownloadController(screen, queue);
        controller.setListener(new LoadCallback() {
            public void onCancelled() { heard.add(-1); }
            public void onFinished(int count) { heard.add(count); }
        });
        controller.startTask();
    }

    @Test
    public void countsTheSavedFilesAndACancelDropsTheRest() throws Exception {
        // 8 << 20 is 8,388,608.
        Activity screen = MediaSetLibraryTest.open(card.getRoot(), 8 << 20);
        String videos = AppBase.getInstance().getVideoDir(), photos = AppBase.getInstance().getPhotoDir();
        // a file gone from the card and a name leaving the folder don't count
        download(screen, "IMG_1.JPG", "IMG_9.JPG", "..");
        // Only IMG_1 is saved, so onFinished reports 1.
        Launcher.run(500);
        assertEquals(Arrays.asList(1), heard);
        assertTrue(new File(photos, "IMG_1.JPG").exists());
        assertFalse(new File(photos, "IMG_9.JPG").exists());

        new File(photos, "IMG_1.JPG").delete();
        download(screen, "VID_1.MP4", "IMG_1.JPG");
        Launcher.run(300);
        // Cancel is pressed 300 ms in, while VID_1 is still being saved. Neither file is left, and
        // the second entry is -1, not a count.
        MediaSetLibraryTest.tap(null, "Cancel");
        Launcher.run(1500);
        assertEquals(Arrays.asList(1, -1), heard);
        assertFalse(new File(videos, "VID_1.MP4").exists());
        assertFalse(new File(photos, "IMG_1.JPG").exists());

        // the camera reports no size for a file: the progress still counts it
        LinkedList<MediaItem> queue = new LinkedList<>();
        // A size of 0 from the camera. No listener is set, so heard is not changed.
        queue.add(new RemoteMediaItem(new MediaInfo(1, MediaType.ICH_TYPE_VIDEO, "/VID_1.MP4", "20240305120000", 0)));
        new DownloadController(screen, queue).startTask();
        Dialog progress = ShadowDialog.getLatestDialog();
        Launcher.run(800);
        // The progress text still reads "1/1" for the one file, and the wait that follows checks
        // that the dialog closes.
        assertEquals("1/1", MediaSetLibraryTest.text(progress.getWindow().getDecorView(), R.id.progress_dialog_percent));
        MediaSetLibraryTest.until(() -> !progress.isShowing());
    }

    @Test
    public void theTranscodeKeepsEachVideoAsAnMp4WithItsAudioEncodedAgain() throws Exception {
        // Here the open call takes 100 as its second value, not the 8,388,608 of the first test.
        Activity screen = MediaSetLibraryTest.open(card.getRoot(), 100);
        Files.write(card.newFile("VID_2.MP4").toPath(), new byte[100]);
        // commit writes the preference before returning, so the downloads below see audio
        // transcoding on.
        AppBase.getInstance().getPrefs().edit().putBoolean("user_enable_audio_transcode", true).commit();
        // VID_1 as a device reads it: three 4-byte video frames, two 2-byte AAC frames
        String videos = AppBase.getInstance().getVideoDir(), downloaded = videos + "VID_1.MP4";
        // With a maximum input size of 4, the 12 video bytes form three 4-byte samples. The audio
        // tracks use 2, so its 4 bytes form two samples.
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 16, 8);
        video.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4);
        MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
        audio.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 2);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(downloaded), video, new byte[] {1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3});
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(downloaded), audio, new byte[] {10, 11, 12, 13});
        // the decoder doubles each byte, the encoder takes every other one and adds 100
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, new CodecConfig(2, 4, (in, out) -> {
            // The decoder turns each 2-byte input into 4 bytes by writing every byte twice. For
            // example, {10, 11} becomes {10, 10, 11, 11}.
            while (in.hasRemaining()) {
                byte b = in.get();
                out.put(b).put(b);
            }
        }));
        // Absolute get leaves the buffer position as it was. Stepping by 2 through {10, 10, 11,
        // 11} gives 10 and 11, which are written as 110 and 111.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new CodecConfig(4, 2, (in, out) -> {
            for (int k = in.position(); k < in.limit(); k += 2)
                out.put((byte) (in.get(k) + 100));
        }));

        // VID_2 has no tracks the extractor can read: it is kept as downloaded
        download(screen, "VID_1.MP4", "VID_2.MP4", "IMG_1.JPG");
        // All three files count, including VID_2, which is kept as it was downloaded, so heard
        // gets 3.
        MediaSetLibraryTest.until(() -> !heard.isEmpty());
        assertEquals(Arrays.asList(3), heard);
        assertFalse(new File(downloaded).exists());
        // every sample has the time 0 here: the copied video follows the first audio frame
        byte[] expected = {110, 111, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 112, 113};
        // The output is the first re-encoded audio frame, then the three video frames unchanged,
        // then the second audio frame, {12, 13} turned into {112, 113}. The downloaded VID_1.MP4
        // is replaced by a copy ending in ".mp4".
        assertArrayEquals(expected, Files.readAllBytes(new File(downloaded + ".mp4").toPath()));
        assertEquals(100, new File(videos, "VID_2.MP4").length());
        assertFalse(new File(videos, "VID_2.MP4.mp4").exists());
    }
}
