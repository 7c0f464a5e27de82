/*
 * Tests the camera-file viewer, reached the same way the files page opens it: through
 * MediaSetLibraryTest's open, a grid click and follow. browse is public and static, so other tests
 * can open a camera item too. The single test pages between the card's photo and video, switches
 * display modes, mirrors the view and resets a drag. It then downloads the photo to the phone and
 * deletes it from the card, leaving the video as the only item.
 */
package com.talrenor.medialibrary;

import static com.talrenor.medialibrary.MediaSetLibraryTest.message;
import static com.talrenor.medialibrary.MediaSetLibraryTest.tap;
import static com.talrenor.medialibrary.MediaSetLibraryTest.text;
import static com.talrenor.medialibrary.MediaSetLibraryTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import app.gl.view.BitmapView;
import app.globe.GlobeView;

import com.talrenor.camarama.R;
import com.talrenor.wificamera.AppBase;
import com.talrenor.wificamera.Launcher;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import panorama.render.DisplayMode;
import panorama.render.GlRenderer;

@RunWith(RobolectricTestRunner.class)
public class MediaBrowserTest {
    @Rule
    public TemporaryFolder card = new TemporaryFolder();

    /** The camera item at the grid's position, opened as a tap on the files page does. */
    public static MediaBrowser browse(File card, int videoBytes, int position) throws Exception {
        MediaSetLibrary library = MediaSetLibraryTest.open(card, videoBytes);
        // The position counts the date header. Because the video is newer than the photo, 0 is the
        // header, 1 the video and 2 the photo.
        MediaSetLibraryTest.grid(library).getChildAt(position).performClick();
        return MediaSetLibraryTest.follow(library, MediaBrowser.class);
    }

    @Test
    public void showsPagesTurnsDownloadsAndDeletesACameraFile() throws Exception {
        // 1 << 20 makes the card's video 1,048,576 bytes long.
        MediaBrowser browser = browse(card.getRoot(), 1 << 20, 2);
        View window = browser.getWindow().getDecorView();
        BitmapView view = (BitmapView) ((ViewGroup) browser.findViewById(R.id.bowser_gl_container)).getChildAt(0);
        assertEquals("2/2", text(window, R.id.bowser_number_label));
        // Opened at position 2, the 64x32 photo is the second of two items and has no player
        // controller.
        assertEquals(64, view.getBitmap().getWidth());
        assertEquals(View.GONE, browser.findViewById(R.id.bowser_player_controller).getVisibility());

        // Next from the last item wraps round to the first, the video. Each tap is followed by 500
        // ms for the page turn to complete before the label and bitmap are checked.
        tap(browser, "Next");
        Launcher.run(500);
        assertEquals("1/2", text(window, R.id.bowser_number_label));
        assertEquals(640, view.getBitmap().getWidth());
        assertEquals(View.VISIBLE, browser.findViewById(R.id.bowser_player_controller).getVisibility());
        tap(browser, "Prev");
        Launcher.run(500);
        assertEquals("2/2", text(window, R.id.bowser_number_label));

        tap(browser, "Planet");
        assertEquals(DisplayMode.MODEL_PLANET_TYPE, view.getDisplayMode());
        tap(browser, "Glass");
        assertTrue(view.isSensorEnabled());
        tap(browser, "Ball");
        assertFalse(view.isSensorEnabled());
        browser.findViewById(R.id.bowser_upside_down_switcher).performClick();
        assertTrue(view.isMirrored());
        // The renderer's current globe model is reached by reflection so its angle can be set and
        // read directly.
        GlobeView model = ReflectionHelpers.<GlRenderer>getField(view, "renderer").currentModel;
        float home = model.getXAngle();
        model.dragX(100);
        tap(browser, "Reset view");
        // dragX moves the angle without any touch events; Reset view must bring it back exactly,
        // hence the zero tolerance.
        assertEquals(home, model.getXAngle(), 0f);

        browser.findViewById(R.id.bowser_operation_btn).performClick();
        assertEquals("Download this file to the phone?", message());
        tap(null, "OK");
        // Waits up to 10 s for the first toast after the download is confirmed.
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Download finished.", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(AppBase.getInstance().getPhotoDir(), "IMG_1.JPG").exists());

        tap(browser, "Delete");
        assertEquals("Delete this file?", message());
        tap(null, "OK");
        Launcher.run(1000);
        assertFalse(new File(card.getRoot(), "IMG_1.JPG").exists());
        // After the photo is deleted, the one remaining item is the video, so the label reads 1/1
        // and the player controller shows.
        assertEquals("1/1", text(window, R.id.bowser_number_label));
        assertEquals(View.VISIBLE, browser.findViewById(R.id.bowser_player_controller).getVisibility());
    }
}
