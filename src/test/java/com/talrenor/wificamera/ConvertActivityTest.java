/*
 * Robolectric tests that drive ConvertActivity on the gallery's current item. They check how it
 * trims a video range, turns and re-encodes the video or writes a photo, shows progress and the
 * time left, stops after a confirmation, and shares the result through a FileProvider URI. Each
 * video test builds a fake clip with clip(), which registers shadow extractor tracks and codecs.
 * open() then starts the activity, fires the preview renderer's surface callback and waits for
 * loading to end. The encoder callback blocks on the frames semaphore, so a test releases permits
 * to move the conversion forward by a known number of frames and reads the screen in between.
 */
package com.talrenor.wificamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import app.gl.view.VideoView;
import com.talrenor.camarama.R;
import com.talrenor.medialibrary.LocalMediaItem;
import com.talrenor.medialibrary.MediaListCallback;
import com.talrenor.medialibrary.MediaRepositoryImpl;
import com.talrenor.model.MediaConverterTest;
import com.talrenor.model.MediaItem;
import com.talrenor.model.MediaType;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import panorama.render.GlRenderer;

/**
 * The TimedExtractor shadow from MediaConverterTest is installed for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaConverterTest.TimedExtractor.class)
public class ConvertActivityTest {
    /** Frames the encoder may take, so a test sees the conversion while it runs. */
    private final Semaphore frames = new Semaphore(0);
    /**
     * Only open() sets controller, so a test that pauses and resumes the screen must start it
     * through open(); the photo-failure test sets activity directly.
     */
    private ConvertActivity activity;
    private ActivityController<ConvertActivity> controller;

    /** FileProvider keeps the folders it first saw, but each test here has new ones. */
    @Before
    public void setUp() {
        // The cache is a private static map, so it is cleared by reflection before each test.
        // Otherwise a later test's share URI could resolve against an earlier test's folders.
        ReflectionHelpers.<HashMap<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @After
    public void tearDown() {
        // A large batch of permits unblocks any encoder callback still waiting in
        // acquireUninterruptibly. A conversion a test left running can then end instead of parking
        // its thread for good.
        frames.release(1000);
    }

    /**
     * A 16x8 clip in the video folder as a device reads it: forty 4-byte H.264 frames and eighty
     * 2-byte AAC frames over its length, decoded to 192-byte pictures and encoded back.
     */
    private File clip(int millis) throws Exception {
        // Reuses the player test's fake file with its retriever and player metadata, then adds the
        // extractor tracks and codecs that conversion reads.
        File file = GLMediaPlayerActivityTest.clip("trip.mp4", millis);
        DataSource source = DataSource.toDataSource(file.getPath());
        MediaFormat videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 16, 8);
        // The video track's 160 bytes, cut at a 4-byte maximum input size, give the forty video
        // samples; the audio's 2-byte maximum gives eighty.
        videoFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4);
        // The long literal is needed: the 3725000 ms clip in the second test times 1000 is
        // 3,725,000,000 µs, past the int maximum of about 2.147 billion.
        videoFormat.setLong(MediaFormat.KEY_DURATION, millis * 1000L);
        MediaFormat audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
        audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 2);
        audioFormat.setLong(MediaFormat.KEY_DURATION, millis * 1000L);
        ShadowMediaExtractor.addTrack(source, videoFormat, new byte[160]);
        ShadowMediaExtractor.addTrack(source, audioFormat, new byte[160]);
        // The decoder takes 4-byte inputs and writes 48 bytes per input byte, so each 4-byte frame
        // becomes 192 bytes, which is 16 × 8 pixels at 1.5 bytes per pixel.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new CodecConfig(4, 192, (in, out) -> out.put(new byte[48 * in.remaining()])));
        // Each encoded frame first takes one permit, so the encoder produces exactly as many
        // frames as the test has released and then stalls.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new CodecConfig(192, 4, (in, out) -> {
            frames.acquireUninterruptibly();
            out.put(new byte[4]);
        }));
        return file;
    }

    /** Opens the editor as LocalMediaBrowser's operation button does, on the gallery's current item. */
    private void open(MediaType type, File file) throws Exception {
        // The item is set before the activity is built, just as the browser hands it over before
        // the editor starts.
        MediaRepositoryImpl.getInstance().setCurrent(new LocalMediaItem(type, file));
        // setup() takes the activity through create, start, resume and visible before open() goes
        // on.
        controller = Robolectric.buildActivity(ConvertActivity.class, new Intent(RuntimeEnvironment.getApplication(), ConvertActivity.class)).setup();
        activity = controller.get();
        // the GL thread's first callback once the window has its surface
        ((GlRenderer) ReflectionHelpers.getField(preview(), "renderer")).onSurfaceCreated(null, null);
        GLMediaPlayerActivityTest.loaded(activity);
        // the preview plays a moment after it is prepared, then pauses
        Launcher.run(1500);
    }

    /**
     * Looked up afresh on each call, so it returns whatever view the container holds at that
     * moment.
     */
    private VideoView preview() {
        return (VideoView) ((FrameLayout) activity.findViewById(R.id.convert_gl_container)).getChildAt(0);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Advances only the main looper's clock, running the tasks that fall due in that window; 0
     * runs just those due now.
     */
    private void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Drags a thumb of the range bar from one share of its width to another. */
    private void drag(float from, float to) {
        View bar = activity.findViewById(R.id.convert_range_slider);
        long t = SystemClock.uptimeMillis();
        int w = bar.getWidth();
        // Down, move and up share the down time t and come 50 ms apart, so the bar reads them as
        // one gesture. The x values are shares of the bar's width, e.g. 0.75 on a 4 s clip lands
        // on 3 s.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from * w, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, to * w, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to * w, 10, 0));
    }

    /** Picks an entry of the dialog the button opens. */
    private void choose(int button, int which) {
        // The click opens a list dialog. The item click passes a row view built from the adapter
        // for the chosen index, and idleFor(0) runs whatever the choice posts back to the main
        // looper.
        activity.findViewById(button).performClick();
        ListView list = dialog().getListView();
        list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
        idleFor(0);
    }

    private AlertDialog dialog() {
        // The latest dialog any code showed, so it must be called right after the click that opens
        // the one wanted.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private void waitFor(int progress) throws InterruptedException {
        ProgressBar bar = (ProgressBar) activity.findViewById(R.id.convert_progress_bar);
        // Polls for up to 500 rounds of 10 ms for this exact value. A progress that jumps past it
        // and never equals it fails the assertion, which then reports the value actually reached.
        for (int i = 0; i < 500 && bar.getProgress() != progress; i++)
            Launcher.run(10);
        assertEquals(progress, bar.getProgress());
    }

    /** Lets the conversion end and its result show, a second after it ends. */
    private void finish() throws InterruptedException {
        Button convert = (Button) activity.findViewById(R.id.convert_controll_btn);
        // Up to 500 rounds, each letting 10 ms pass through Launcher and moving the main looper 50
        // ms, so up to 25 s of main-looper time. It returns silently on timeout and leaves the
        // checks to the caller.
        for (int i = 0; i < 500 && !convert.getText().toString().equals("Convert"); i++) {
            Launcher.run(10);
            idleFor(50);
        }
    }

    @Test
    public void cutsTheRangeOfAVideoIntoTheStitchFolderAndSharesIt() throws Exception {
        // A 4000 ms clip shows its full range as "00:00:04" and a length of "4s".
        open(MediaType.LOCAL_VIDEO, clip(4000));
        assertEquals("trip.mp4", text(R.id.convert_file_name_label));
        assertEquals("00:00:04", text(R.id.max_label));
        assertEquals("4s", text(R.id.convert_video_length_label));

        // the range 1 s to 3 s
        drag(1f, 0.75f);
        drag(0f, 0.25f);
        assertEquals("00:00:01", text(R.id.min_label));
        assertEquals("00:00:03", text(R.id.max_label));
        assertEquals("2s", text(R.id.convert_video_length_label));

        // the preview plays the range and stops at its end
        Button play = (Button) activity.findViewById(R.id.convert_play_btn);
        play.performClick();
        assertTrue(preview().isPlaying());
        assertEquals(View.GONE, play.getVisibility());
        // 2500 ms covers the 2 s range with margin. By then playback has stopped at the range end
        // and the play button shows again.
        idleFor(2500);
        assertFalse(preview().isPlaying());
        assertEquals(View.VISIBLE, play.getVisibility());

        // Index 1 of the angle list is expected to read "90°", and index 2 of the quality list
        // "High".
        choose(R.id.convert_angle_btn, 1);
        assertEquals("90°", text(R.id.convert_angle_label));
        choose(R.id.convert_quality_btn, 2);
        assertEquals("High", text(R.id.convert_quality_label));

        Button convert = (Button) activity.findViewById(R.id.convert_controll_btn);
        convert.performClick();
        // Exactly ten frames may be encoded, so the conversion stalls at a known point where the
        // label, red text and endless animation can be checked.
        frames.release(10);
        waitFor(45);
        assertEquals("Stop(45%)", convert.getText().toString());
        assertEquals(activity.getColor(R.color.red), convert.getCurrentTextColor());
        assertEquals(android.view.animation.Animation.INFINITE, convert.getAnimation().getRepeatCount());

        // Enough permits for every remaining frame. The output gets the source name with a "_0"
        // suffix in the stitch folder.
        frames.release(1000);
        finish();
        File output = new File(AppBase.getInstance().getStitchDir(), "trip_0.mp4");
        assertTrue(output.exists());
        assertEquals("Convert", convert.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.convert_share_btn).getVisibility());
        // The started intent carries the share intent in EXTRA_INTENT, as a chooser intent does,
        // so the type and stream are read from the inner one.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.talrenor.camarama.fileProvider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/trip_0.mp4"));
        // the preview plays again once the conversion is done
        Launcher.run(1500);
        assertTrue(play.isEnabled());
        play.performClick();
        assertTrue(preview().isPlaying());

        // the gallery lists it as converted
        MediaRepositoryImpl repo = MediaRepositoryImpl.getInstance();
        boolean[] refreshed = {false};
        // The listener only flags refresh(); canReplaceItems returns true and load progress is
        // ignored. The loop below waits up to 500 × 10 ms for that flag.
        repo.setListener(new MediaListCallback() {
            public boolean canReplaceItems() { return true; }
            public void refresh() { refreshed[0] = true; }
            public void onLoadProgress(int amt) {}
        });
        repo.load();
        for (int i = 0; i < 500 && !refreshed[0]; i++)
            Launcher.run(10);
        // get() throws if the converted file is not listed, which fails the test as surely as the
        // assertion after it.
        MediaItem listed = repo.getItems().stream().filter(m -> m.getName().equals("trip_0.mp4")).findFirst().get();
        assertTrue(listed.stitched);

        // a screen denser than its density bucket: the range bar is sized by the bucket alone
        View bar = activity.findViewById(R.id.convert_range_slider);
        // measure(0, 0) passes UNSPECIFIED for both sides, so the height comes from the bar alone.
        // Doubling xdpi then must not change it.
        bar.measure(0, 0);
        int height = bar.getMeasuredHeight();
        activity.getResources().getDisplayMetrics().xdpi *= 2;
        bar.requestLayout();
        bar.measure(0, 0);
        assertEquals(height, bar.getMeasuredHeight());
    }

    @Test
    public void refusesShortClipsEstimatesTheTimeLeftAndStopsOnConfirm() throws Exception {
        // 3,725,000 ms is 3725 s = 1 h 2 min 5 s, shown both as a clock and as a compact length.
        open(MediaType.LOCAL_VIDEO, clip(3725000));
        assertEquals("01:02:05", text(R.id.max_label));
        assertEquals("1h2min5s", text(R.id.convert_video_length_label));
        Button convert = (Button) activity.findViewById(R.id.convert_controll_btn);

        // the start thumb on the end: nothing is converted, the preview still plays
        drag(0f, 1f);
        assertEquals("0s", text(R.id.convert_video_length_label));
        // With a 0 s range, Convert only opens the clip_time_too_short dialog, and the button
        // keeps its "Convert" label.
        convert.performClick();
        assertEquals(activity.getString(R.string.clip_time_too_short), message(dialog()));
        assertEquals("Convert", convert.getText().toString());
        // Dragging from the right edge back to the left edge gives the range a length again before
        // the preview is played.
        drag(1f, 0f);
        activity.findViewById(R.id.convert_play_btn).performClick();
        assertTrue(preview().isPlaying());

        // 2 % after a second: about 49 s left, counted down while it stalls, estimated anew as it moves
        convert.performClick();
        // The output already exists before any frame is released, so it is created as soon as
        // conversion starts.
        File output = new File(AppBase.getInstance().getStitchDir(), "trip_0.mp4");
        assertTrue(output.exists());
        frames.release(2);
        // At 2 % after one second, the whole would take 1 / 0.02 = 50 s, which leaves the 49 s
        // checked below; a further idle second without progress brings it to 48.
        waitFor(2);
        idleFor(1000);
        assertEquals("00:00:49", text(R.id.convert_left_time_label));
        idleFor(1000);
        assertEquals("00:00:48", text(R.id.convert_left_time_label));
        frames.release(8);
        waitFor(22);
        idleFor(1000);
        assertEquals("00:00:10", text(R.id.convert_left_time_label));

        // stop, confirmed: the partial output is removed and no failure is told
        convert.performClick();
        assertEquals(activity.getString(R.string.converting_alert), message(dialog()));
        // The negative button is the one that confirms stopping in this dialog.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleFor(0);
        frames.release(1000);
        finish();
        assertFalse(output.exists());
        // No toast at all is expected, so a stop chosen by the user is not reported as a failure.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertEquals("Convert", convert.getText().toString());
        assertEquals("00:00:00", text(R.id.convert_left_time_label));

        // back while converting asks the same, then stops and leaves
        convert.performClick();
        // Back during a conversion opens the same confirmation. Confirming both finishes the
        // activity and, once the encoder is unblocked, removes the partial output.
        activity.findViewById(R.id.backBtn).performClick();
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleFor(0);
        assertTrue(activity.isFinishing());
        frames.release(1000);
        Launcher.run(300);
        assertFalse(output.exists());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoThatCannotBeDecodedClosesTheEditor() throws Exception {
        File photo = new File(AppBase.getInstance().getPhotoDir(), "cut.jpg");
        Files.write(photo.toPath(), new byte[16]);
        MediaRepositoryImpl.getInstance().setCurrent(new LocalMediaItem(MediaType.LOCAL_PHOTO, photo));
        // Built without open(), since only what setup itself does to the screen is checked here.
        activity = Robolectric.buildActivity(ConvertActivity.class, new Intent(RuntimeEnvironment.getApplication(), ConvertActivity.class)).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.get_image_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void convertsAPhotoTurnedAndSharesIt() throws Exception {
        File photo = new File(AppBase.getInstance().getPhotoDir(), "view.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A real 400 × 200 JPEG at quality 90, so the photo path can load it.
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        open(MediaType.LOCAL_PHOTO, photo);
        // For a photo the range bar, play button and loading circle are all expected to be hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.convert_slider_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.convert_play_btn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        choose(R.id.convert_angle_btn, 2);
        assertEquals("180°", text(R.id.convert_angle_label));
        choose(R.id.convert_quality_btn, 1);
        assertEquals("Medium", text(R.id.convert_quality_label));

        activity.findViewById(R.id.convert_controll_btn).performClick();
        // Back is unclickable while the photo is written and clickable again after it, as checked
        // below.
        assertFalse(activity.findViewById(R.id.backBtn).isClickable());
        finish();
        File output = new File(AppBase.getInstance().getStitchDir(), "view_0.jpg");
        // The saved file is expected to match the source photo byte for byte, with the turn and
        // quality chosen above.
        assertTrue(Arrays.equals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(output.toPath())));
        assertTrue(activity.findViewById(R.id.backBtn).isClickable());
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
        assertTrue(share.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath().endsWith("/view_0.jpg"));
    }

    @Test
    public void playTappedAsTheVideoReturnsIsNotPausedByItsPreview() throws Exception {
        open(MediaType.LOCAL_VIDEO, clip(4000));
        // back from another app the preview is prepared anew, and play is tapped within its second
        controller.pause().resume();
        Launcher.until(() -> preview().isPlaying(), 5000);
        activity.findViewById(R.id.convert_play_btn).performClick();
        // 1500 covers the moment after preparing when the preview would pause itself. It must
        // still be playing, because the user's tap came after.
        Launcher.run(1500);
        assertTrue(preview().isPlaying());
    }
}
