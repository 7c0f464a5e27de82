/*
 * Checks MediaConverter's trimming of a clip into the stitch folder, using Robolectric's media
 * shadows. setUp registers a tiny two-track clip with the shadow extractor, plus a fake H.264
 * decoder and encoder that pass each frame through unchanged. The two shadows declared here add
 * what the stock ones lack: sample times and the orientation hint. Listener records progress and
 * finished callbacks and releases a latch on finish. Each test starts a conversion, waits on the
 * latch, then compares the callbacks and the bytes the muxer shadow wrote.
 */
package com.talrenor.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import com.talrenor.wificamera.AppBase;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaConverterTest.TimedExtractor.class, MediaConverterTest.OrientedMuxer.class})
public class MediaConverterTest {
    /** Robolectric's extractor has no sample times: a device's gives them, here spread evenly over the track. */
    @Implements(MediaExtractor.class)
    public static class TimedExtractor extends ShadowMediaExtractor {
        /**
         * Computes the next sample's time from the track's read offset in bytes: position ×
         * duration / track length. For example, the video track at byte 12 of 40 with a 1 000 000
         * µs duration gives 300 000 µs. Past the end it returns -1, the platform's value when no
         * sample is left. It reads ShadowMediaExtractor's private fields by name.
         */
        @Implementation
        protected long getSampleTime() {
            int track = getSampleTrackIndex();
            int position = ((int[]) ReflectionHelpers.getField(this, "trackSampleReadPositions"))[track];
            byte[] data = ReflectionHelpers.getField(((List<?>) ReflectionHelpers.getField(this, "tracks")).get(track), "sampleData");
            return position < data.length ? position * getTrackFormat(track).getLong(MediaFormat.KEY_DURATION) / data.length : -1;
        }
    }

    /** Robolectric's muxer drops the orientation hint that a device writes into the mp4. */
    @Implements(MediaMuxer.class)
    public static class OrientedMuxer extends ShadowMediaMuxer {
        /**
         * Last hint passed to any muxer. It is static because the native hook is static, and it
         * holds -1 until a hint is set.
         */
        static int orientation = -1;

        @Implementation
        protected static void nativeSetOrientationHint(long muxer, int degrees) {
            orientation = degrees;
        }
    }

    // Collects callbacks in copy-on-write lists, so the test thread can read them while another
    // thread adds to them. done opens on the first onFinished.
    static class Listener implements MediaConverter.ConvertListener {
        final List<Integer> progress = new CopyOnWriteArrayList<>();
        final List<Boolean> finished = new CopyOnWriteArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * When set, each progress report cancels this converter, so the job ends after its first
         * report.
         */
        MediaConverter cancelOnProgress;

        @Override
        public void onProgress(int percent) {
            progress.add(percent);
            if (cancelOnProgress != null)
                cancelOnProgress.cancel();
        }

        @Override
        public void onFinished(boolean success) {
            finished.add(success);
            // Every call is still recorded in finished, so a second onFinished would show up as an
            // extra entry in the list the tests compare.
            done.countDown();
        }
    }

    private final Listener listener = new Listener();
    private String input;
    private String stitchDir;

    @Before
    public void setUp() throws Exception {
        // A 1 s clip as a device's extractor reads it: ten 4-byte H.264 frames (frame i holds i) and
        // twenty 2-byte AAC frames (frame j holds 100 + j).
        stitchDir = AppBase.getInstance().getStitchDir();
        input = AppBase.getInstance().getVideoDir() + "clip.mp4";
        byte[] video = new byte[40];
        byte[] audio = new byte[40];
        // Video byte i holds i / 4 and audio byte i holds 100 + i / 2. For example, byte 13 lies
        // in video frame 3 and audio frame 6 (value 106).
        for (int i = 0; i < 40; i++) {
            video[i] = (byte) (i / 4);
            audio[i] = (byte) (100 + i / 2);
        }
        Files.write(new File(input).toPath(), video);
        MediaFormat videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 16, 8);
        videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 10);
        videoFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4);
        // The track is 40 bytes over 1 000 000 µs, so under TimedExtractor each 4-byte video frame
        // starts 100 ms after the previous one.
        videoFormat.setLong(MediaFormat.KEY_DURATION, 1000000);
        MediaFormat audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
        audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 2);
        // The audio track is also 40 bytes over one second, so each 2-byte frame starts 50 ms
        // after the previous one: frame j falls at 50·j ms.
        audioFormat.setLong(MediaFormat.KEY_DURATION, 1000000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(input), videoFormat, video);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(input), audioFormat, audio);
        // The decoder turns a frame into a 16x8 YUV 4:2:0 picture of 192 bytes, the encoder back.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new CodecConfig(4, 192, (in, out) -> {
            while (in.hasRemaining()) {
                byte b = in.get();
                for (int k = 0; k < 48; k++)
                    out.put(b);
            }
        }));
        // Takes every 48th byte of the 192-byte picture, giving back the frame's 4 bytes. A frame
        // therefore survives decoding and re-encoding unchanged, and the output can be compared
        // byte by byte.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new CodecConfig(192, 4, (in, out) -> {
            for (int k = in.position(); k < in.limit(); k += 48)
                out.put(in.get(k));
        }));
    }

    @Test
    public void convertsTheRangeIntoAnMp4InTheStitchFolder() throws Exception {
        String output = stitchDir + "clip_0.mp4";
        MediaConverter converter = new MediaConverter(RuntimeEnvironment.getApplication(), listener);
        // Starts at 300 ms and spans 400 ms (the 300-700 ms range named below) with a rotation of
        // 90. The last argument is 1 here and 0 in the other test.
        converter.startConvert(input, output, 300, 400, 90, 1);

        assertTrue(listener.done.await(10, TimeUnit.SECONDS));
        assertEquals(Arrays.asList(true), listener.finished);
        assertFalse(converter.isConverting());
        // These match (frame time − 300) / 400 × 100 for the frames at 300, 400, 500 and 600 ms;
        // for example, 500 ms gives 50. No 100 is expected.
        assertEquals(Arrays.asList(0, 25, 50, 75), listener.progress);
        assertEquals(90, OrientedMuxer.orientation);
        // The muxer shadow keeps the samples in the order written: video frames 3-6 of 300-700 ms,
        // each followed by the audio frames up to its time.
        byte[] expected = {3, 3, 3, 3, 106, 106, 4, 4, 4, 4, 107, 107, 108, 108, 5, 5, 5, 5, 109, 109, 110, 110,
                6, 6, 6, 6, 111, 111, 112, 112, 113, 113};
        assertArrayEquals(expected, Files.readAllBytes(new File(output).toPath()));
    }

    @Test
    public void cancelAndUnreadableInputFinishOnceAsFailed() throws Exception {
        // Cancelled as ConvertActivity's dialog does: the listener stays, finished(false) comes once
        // and the partial output is left for ConvertActivity to delete.
        String output = stitchDir + "clip_1.mp4";
        MediaConverter converter = new MediaConverter(RuntimeEnvironment.getApplication(), listener);
        // Cancels at the first progress report, so only 0 is heard before the single failed
        // finish.
        listener.cancelOnProgress = converter;
        converter.startConvert(input, output, 0, 1000, 0, 0);
        assertTrue(listener.done.await(10, TimeUnit.SECONDS));
        assertEquals(Arrays.asList(0), listener.progress);
        assertEquals(Arrays.asList(false), listener.finished);
        assertFalse(converter.isConverting());
        // The cancelled job leaves its partial output file on disk.
        assertTrue(new File(output).exists());

        // A missing input fails in prepare: the toast shows the code, and the job, never started,
        // still finishes once so the screen resets.
        Listener failed = new Listener();
        // The same converter is reused with a fresh listener, so only this second job's callbacks
        // are counted.
        converter.setListener(failed);
        converter.startConvert(stitchDir + "gone.mp4", stitchDir + "gone_0.mp4", 0, 1000, 0, 0);
        // The toast text begins with the failure prefix followed by the error code.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Convert failed(ErrCode:"));
        assertEquals(Arrays.asList(false), failed.finished);
        assertFalse(converter.isConverting());
        // A job that fails before starting creates no output file.
        assertFalse(new File(stitchDir + "gone_0.mp4").exists());
    }
}
