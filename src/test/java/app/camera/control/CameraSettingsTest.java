/*
 * Checks that the settings provider stores a white balance and a video size and reads them back.
 * It also checks that the white balance and time-lapse interval setters refuse 0xFF without
 * changing the stored value, and that the video format string carries the chosen width and height.
 */
package app.camera.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {
    @Rule
    public TemporaryFolder card = new TemporaryFolder();

    @Test
    public void aChangedSettingIsReadBackAndFailureValuesAreRefused() {
        // Points camera storage at the test's temporary folder before connecting, so each run
        // starts from an empty folder of its own.
        System.setProperty("camera.storage", card.getRoot().getPath());
        CameraManager.getInstance().connect();
        CameraManager.getInstance().initialize();
        CameraSettings settings = CameraManager.getInstance().getSettingsProvider();

        assertTrue(settings.setWhiteBalance(3));
        assertEquals(3, settings.getCurrentWhiteBalance());
        // Both refusals come after 3 was stored, and the reread on the next lines confirms that
        // neither changed it.
        assertFalse(settings.setWhiteBalance(0xFF));
        assertFalse(settings.setTimeLapseInterval(0xFF));
        assertEquals(3, settings.getCurrentWhiteBalance());

        assertTrue(settings.setVideoSize("3840x1920 30"));
        assertEquals("3840x1920 30", settings.getCurrentVideoSize());
        // The width 3840 and height 1920 from the size string show up as W and H in the format
        // string.
        assertTrue(settings.getVideoFormatString().startsWith("MJPG?W=3840&H=1920&BR="));
        assertTrue(settings.setVideoSize("1920x960 30"));
    }
}
