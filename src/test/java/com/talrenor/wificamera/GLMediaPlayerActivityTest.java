/*
 * Robolectric tests for GLMediaPlayerActivity, opened with the same path and name extras the
 * browser's play button sets, on a fake clip whose metadata and player info are registered with
 * the shadows. open() finds the StreamView in the GL container, fires its renderer's surface
 * callback by reflection and waits for the loading circle to hide. Tests then move the main looper
 * with idleFor, send touch events, and read the MediaPlayer field by reflection. clip() and
 * loaded() are static so ConvertActivityTest can reuse them for its own clips and screens.
 */
package com.talrenor.wificamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.gl.view.StreamView;
import app.globe.GlobeView;
import app.media.cache.MediaUtils;
import com.talrenor.camarama.R;
import com.talrenor.medialibrary.LocalMediaItem;
import com.talrenor.model.MediaType;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import panorama.render.DisplayMode;
import panorama.render.GlRenderer;

@RunWith(RobolectricTestRunner.class)
public class GLMediaPlayerActivityTest {
    private GLMediaPlayerActivity player;
    private StreamView view;

    /** A 2:1 clip in the video folder, as the device's retriever and player read it. */
    static File clip(String name, int millis) throws Exception {
        // The file's sixteen bytes are never decoded; the shadows answer from entries keyed by the
        // file's path.
        File file = new File(AppBase.getInstance().getVideoDir(), name);
        Files.write(file.toPath(), new byte[16]);
        DataSource source = DataSource.toDataSource(file.getPath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "16");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "8");
        // The retriever hands metadata back as strings, so the duration is registered as text.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + millis);
        // MediaInfo takes the duration and a preparation delay; a delay of 0 prepares at once.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(millis, 0));
        return file;
    }

    /** Opens the player with the intent LocalMediaBrowser's play button builds. */
    private ActivityController<GLMediaPlayerActivity> open(File file) throws Exception {
        // The item supplies the same path and name the browser would put in the extras.
        LocalMediaItem item = new LocalMediaItem(MediaType.LOCAL_VIDEO, file);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GLMediaPlayerActivity.class);
        intent.putExtra("video_path", item.getPath());
        intent.putExtra("video_name", item.getName());
        ActivityController<GLMediaPlayerActivity> controller = Robolectric.buildActivity(GLMediaPlayerActivity.class, intent).setup();
        player = controller.get();
        // The player view is the first child of the GL container.
        view = (StreamView) ((FrameLayout) player.findViewById(R.id.gl_container)).getChildAt(0);
        // the GL thread's first callback once the window has its surface
        renderer().onSurfaceCreated(null, null);
        loaded(player);
        return controller;
    }

    /** Waits till the screen has opened its media and hidden its loading circle. */
    static void loaded(Activity activity) throws InterruptedException {
        // Up to 1000 rounds of 10 ms. It returns silently if the circle never hides, leaving the
        // callers' checks to fail.
        for (int i = 0; i < 1000 && activity.findViewById(R.id.progress_bar).getVisibility() != View.GONE; i++)
            Launcher.run(10);
    }

    private GlRenderer renderer() {
        // Read by reflection; the generic return type of getField is inferred as GlRenderer.
        return ReflectionHelpers.getField(view, "renderer");
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private MediaPlayer mediaPlayer() {
        return ReflectionHelpers.getField(player, "mediaPlayer");
    }

    private void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Down and up at one spot 50 ms apart, with no move, so the view reads a tap, not a drag.
     */
    private void tap() {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    @Test
    public void playsAVideoWithItsControlsAndLeavesAtTheEnd() throws Exception {
        ActivityController<GLMediaPlayerActivity> controller = open(clip("walk.mp4", 65000));
        assertEquals("walk.mp4", text(R.id.player_title));
        // 65000 ms is 65 s, shown as one minute five.
        assertEquals("00:01:05", text(R.id.player_total_time));
        assertEquals(View.GONE, player.findViewById(R.id.progress_bar).getVisibility());
        assertTrue(mediaPlayer().isPlaying());

        // controls hide 2 s after prepare, the time runs on, a tap brings them back
        idleFor(3500);
        assertEquals(View.GONE, player.findViewById(R.id.player_top).getVisibility());
        assertEquals("00:00:03", text(R.id.player_current_time));
        assertTrue(3000 <= ((SeekBar) player.findViewById(R.id.player_seekbar)).getProgress());
        tap();
        assertEquals(View.VISIBLE, player.findViewById(R.id.player_bottom).getVisibility());

        ImageView play = (ImageView) player.findViewById(R.id.player_controller);
        play.performClick();
        assertFalse(mediaPlayer().isPlaying());
        // Level 0 of the play button's drawable is the paused state.
        assertEquals(0, play.getDrawable().getLevel());
        play.performClick();
        assertTrue(mediaPlayer().isPlaying());

        player.findViewById(R.id.player_mode_planet).performClick();
        assertEquals(DisplayMode.MODEL_PLANET_TYPE, view.getDisplayMode());
        player.findViewById(R.id.player_mode_glass).performClick();
        assertEquals(DisplayMode.MODEL_GLASS_TYPE, view.getDisplayMode());
        // The sensor is on by default and one click turns it off; the upside-down switch sets
        // mirroring.
        assertTrue(view.isSensorEnabled());
        player.findViewById(R.id.player_sensor_switcher).performClick();
        assertFalse(view.isSensorEnabled());
        player.findViewById(R.id.player_upside_down_switcher).performClick();
        assertTrue(view.isMirrored());
        // a drag turns the view, the reset button brings it back
        player.findViewById(R.id.player_mode_ball).performClick();
        GlobeView model = renderer().currentModel;
        float angle = model.getXAngle();
        long t = SystemClock.uptimeMillis();
        // A 200-pixel drag to the left in two moves must turn the model by more than 1 degree. The
        // third child of the top bar's first row then resets the angle exactly.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 200, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, 100, 100, 0));
        assertNotEquals(angle, model.getXAngle(), 1f);
        ((ViewGroup) ((ViewGroup) player.findViewById(R.id.player_top)).getChildAt(0)).getChildAt(2).performClick();
        assertEquals(angle, model.getXAngle(), 0f);

        // the thumb dragged to three quarters seeks there
        SeekBar seekBar = (SeekBar) player.findViewById(R.id.player_seekbar);
        t = SystemClock.uptimeMillis();
        // Three quarters of 65 s is 48.75 s. The check only asks for more than 40 s, and compares
        // the bar, the player and the label in whole seconds.
        float x = seekBar.getWidth() * 3 / 4f;
        seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 5, 0));
        idleFor(0);
        int dragged = seekBar.getProgress();
        assertTrue(dragged > 40000);
        assertEquals(dragged / 1000, mediaPlayer().getCurrentPosition() / 1000);
        assertEquals(MediaUtils.formatDuration(dragged / 1000), text(R.id.player_current_time));

        // paused and resumed: playback goes on from there
        idleFor(2000);
        int at = mediaPlayer().getCurrentPosition();
        // The screen is paused and stopped, then started and resumed. The surface callback is
        // fired again, and playback must go on within 50 ms of where it was.
        controller.pause().stop();
        controller.start().resume();
        renderer().onSurfaceCreated(null, null);
        loaded(player);
        assertEquals(at, mediaPlayer().getCurrentPosition(), 50);
        // paused by the user, then left and resumed: it stays paused at the spot paused at
        idleFor(2000);
        // Paused by the user before leaving, so it must come back still paused at that spot, with
        // the play drawable at level 0.
        play.performClick();
        at = mediaPlayer().getCurrentPosition();
        controller.pause().stop();
        controller.start().resume();
        renderer().onSurfaceCreated(null, null);
        loaded(player);
        assertEquals(at, mediaPlayer().getCurrentPosition(), 50);
        assertFalse(mediaPlayer().isPlaying());
        assertEquals(0, play.getDrawable().getLevel());
        // Playback resumes, and 15 more seconds carry it past the 65 s end, so the screen
        // finishes.
        play.performClick();

        idleFor(15000);
        assertTrue(player.isFinishing());
    }

    @Test
    public void aFileThatCannotBePlayedShowsTheErrorDialog() throws Exception {
        File file = clip("broken.mp4", 10000);
        // the device's player fails on the first frame it decodes
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(file.getPath())).scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
        open(file);
        idleFor(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(player.getString(R.string.player_account_error), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button of the error dialog closes the player.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleFor(0);
        assertTrue(player.isFinishing());
    }
}
