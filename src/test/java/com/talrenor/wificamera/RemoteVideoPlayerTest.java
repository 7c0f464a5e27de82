/*
 * Plays a camera video in RemoteVideoPlayer under Robolectric, using a temporary folder as the
 * simulated camera's card. play opens the camera's video in MediaBrowser through
 * MediaBrowserTest.browse, presses its play control and follows the started intent into the
 * player. The tests then drive the player with the MediaSetLibraryTest helpers, fire events
 * through SimulatedCamera, and run the main looper with Launcher.run and until. The last two tests
 * take their activities through pause, stop and destroy before finishing.
 */
package com.talrenor.wificamera;

import static com.talrenor.medialibrary.MediaSetLibraryTest.message;
import static com.talrenor.medialibrary.MediaSetLibraryTest.tap;
import static com.talrenor.medialibrary.MediaSetLibraryTest.text;
import static com.talrenor.medialibrary.MediaSetLibraryTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import app.gl.view.NativeVideoView;
import app.sdk.wificam.api.SimulatedCamera;

import com.talrenor.camarama.R;
import com.talrenor.medialibrary.MediaBrowser;
import com.talrenor.medialibrary.MediaBrowserTest;
import com.talrenor.medialibrary.MediaSetLibraryTest;

import java.io.File;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RemoteVideoPlayerTest {
    /**
     * The rule gives each test a fresh folder, removed afterwards, which is passed to browse as
     * the card.
     */
    @Rule
    public TemporaryFolder card = new TemporaryFolder();

    /** The camera's video, played from its viewer's play button. */
    public static RemoteVideoPlayer play(File card, int videoBytes) throws Exception {
        MediaBrowser browser = MediaBrowserTest.browse(card, videoBytes, 1);
        // Pressing the browser's player control starts the player, which follow then builds.
        browser.findViewById(R.id.bowser_player_controller).performClick();
        return MediaSetLibraryTest.follow(browser, RemoteVideoPlayer.class);
    }

    @Test
    public void streamsACameraVideoToItsEnd() throws Exception {
        // 4 MB at the camera's 5.5 Mbit/s: a 6 s video
        RemoteVideoPlayer player = play(card.getRoot(), 4 << 20);
        View window = player.getWindow().getDecorView();
        NativeVideoView view = (NativeVideoView) ((ViewGroup) player.findViewById(R.id.video_gl_container)).getChildAt(0);
        ImageView controller = (ImageView) player.findViewById(R.id.video_controller);
        SeekBar seekBar = (SeekBar) player.findViewById(R.id.video_seekbar);
        View spinner = player.findViewById(R.id.progress_bar);
        // Waits for the first decoded frame before checking the screen.
        until(() -> view.getBitmap() != null);
        assertEquals("VID_1.MP4", text(window, R.id.video_title));
        assertEquals("00:00:06", text(window, R.id.video_total_time));
        // Secondary progress at the seek bar's max means the whole stream is buffered. The
        // controller drawable is at level 1 while playing, and frames are 1920 pixels wide.
        assertEquals(seekBar.getMax(), seekBar.getSecondaryProgress());
        assertEquals(View.GONE, spinner.getVisibility());
        assertEquals(1, controller.getDrawable().getLevel());
        assertEquals(1920, view.getBitmap().getWidth());

        // Pausing: after 100 ms to settle, the current time stays exactly the same over another
        // 300 ms.
        controller.performClick();
        Launcher.run(100);
        double paused = view.getCurrentTime();
        Launcher.run(300);
        assertEquals(paused, view.getCurrentTime(), 0);
        // buffering shows the spinner until ready, but not while paused
        SimulatedCamera.fire(70, 1, 0);
        Launcher.run(100);
        assertEquals(View.GONE, spinner.getVisibility());
        // Resuming brings the controller back to level 1. Now the same camera event shows the
        // spinner, and the second event hides it.
        controller.performClick();
        assertEquals(1, controller.getDrawable().getLevel());
        SimulatedCamera.fire(70, 1, 0);
        Launcher.run(100);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        SimulatedCamera.fire(70, 2, 0);
        Launcher.run(100);
        assertEquals(View.GONE, spinner.getVisibility());

        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        // Dragging to 300 and releasing seeks; 200 ms later playback is at 3 s or later.
        seekBar.setProgress(300);
        drag.onStopTrackingTouch(seekBar);
        Launcher.run(200);
        assertTrue(view.getCurrentTime() >= 3);

        tap(player, "Download");
        assertEquals("Download this file to the phone?", message());
        tap(null, "OK");
        // Confirming the download puts the controller at level 0. The copy in the app's video
        // folder ends up with the full 4 << 20 bytes.
        assertEquals(0, controller.getDrawable().getLevel());
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Download finished.", ShadowToast.getTextOfLatestToast());
        assertEquals(4 << 20, new File(AppBase.getInstance().getVideoDir(), "VID_1.MP4").length());

        // Two single taps toggle the top bar twice, leaving it visible; 7 s of looper time then
        // hide it without a tap.
        player.onSingleTap();
        player.onSingleTap();
        assertEquals(View.VISIBLE, player.findViewById(R.id.video_top).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(View.GONE, player.findViewById(R.id.video_top).getVisibility());

        // Pressing the controller again must lead the player to finish by itself, with no back
        // press.
        controller.performClick();
        until(player::isFinishing);
        assertTrue(player.isFinishing());
    }

    @Test
    public void leavesAVideoGoneFromTheCardThatNeverPlayed() throws Exception {
        MediaBrowser browser = MediaBrowserTest.browse(card.getRoot(), 4 << 20, 1);
        // The video leaves the card after the browser listed it, so the player opens a file that
        // is no longer there. Back must still finish it, and the full teardown must run.
        new File(card.getRoot(), "VID_1.MP4").delete();
        browser.findViewById(R.id.bowser_player_controller).performClick();
        ActivityController<RemoteVideoPlayer> shown = Robolectric.buildActivity(RemoteVideoPlayer.class, shadowOf(browser).getNextStartedActivity()).setup();
        shown.get().onBackPressed();
        until(shown.get()::isFinishing);
        shown.pause().stop().destroy();
    }

    @Test
    public void backWhilePlayingStopsTheProgressPolling() throws Exception {
        RemoteVideoPlayer player = play(card.getRoot(), 4 << 20);
        // The player's private handler is read by reflection; message 1 is the message this test
        // treats as the progress poll.
        Handler handler = ReflectionHelpers.getField(player, "handler");
        until(() -> handler.hasMessages(1));
        player.onBackPressed();
        until(player::isFinishing);
        // The controller held in MediaSetLibraryTest's static field shown goes through pause, stop
        // and destroy before the check, after which no message 1 may remain queued.
        ReflectionHelpers.<ActivityController<?>>getStaticField(MediaSetLibraryTest.class, "shown").pause().stop().destroy();
        assertFalse(handler.hasMessages(1));
    }
}
