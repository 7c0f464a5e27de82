/*
 * Runs the connection probe against a simulated camera and checks what the shared CameraManager
 * builds from it. Before each test the camera.storage system property is pointed at a fresh
 * temporary folder, which the camera uses as its memory card. probe() starts a CameraProbeTask
 * with a mode and waits until its listener has heard two results. After a mode 0 probe, the
 * manager is expected to be connected, initialisable and filled with option lists read from the
 * camera. A mode 1 probe is expected to empty the card.
 */
package com.talrenor.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.camera.control.CameraManager;
import app.sdk.wificam.api.InfoApi;
import app.sdk.wificam.api.MediaSourceFactory;

import com.talrenor.wificamera.AppBase;
import com.talrenor.wificamera.Launcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraProbeTaskTest {
    @Rule
    public TemporaryFolder card = new TemporaryFolder();

    @Before
    public void insertCard() {
        // Set before each test so the camera reads and writes its card in this test's own folder,
        // which the rule deletes afterwards.
        System.setProperty("camera.storage", card.getRoot().getPath());
    }

    /** Probes as the screens do and returns what the listener heard. */
    static List<Integer> probe(int mode) throws InterruptedException {
        final List<Integer> results = new ArrayList<>();
        new CameraProbeTask(new CameraProbeTask.ProbeListener() {
            public void onProbeResult(int result) { results.add(result); }
        }).execute(mode);
        // Waits, through Launcher.until with a 5000 argument, for at least two callbacks. The
        // tests compare them with 0 followed by 1.
        Launcher.until(() -> results.size() >= 2, 5000);
        return results;
    }

    @Test
    public void connectsAndBuildsTheOptionsFromTheCamera() throws Exception {
        // Mode 0 is the plain connect probe. The listener is expected to hear 0 and then 1, and
        // the manager to stay connected afterwards.
        assertEquals(Arrays.asList(0, 1), probe(0));
        CameraManager manager = CameraManager.getInstance();
        assertTrue(manager.isConnected());
        assertTrue(manager.initialize());

        assertEquals(5, manager.getWhiteBalanceOptions().size());
        assertEquals("Daylight", manager.getWhiteBalanceOptions().get(1).displayText);
        assertEquals("FULL 30fps", manager.getVideoSizeOptions().get(1).displayText);
        assertEquals("2.7K 15fps(no pv)", manager.getVideoSizeOptions().get(2).displayText);
        assertEquals(7, manager.getImageSizeValue("3840x1920"));
        assertEquals("Date and time", manager.getDateStampOptions().get(2).label);
        assertEquals(2, manager.getTimeLapseTypeOptions().size());
        assertEquals("Unlimited", manager.getTimeLapseDurationOptions().get(0).label);
        assertEquals("Off", manager.getTimeLapseIntervalOptions().get(0).label);
        assertEquals("5s", manager.getTimeLapseIntervalOptions().get(3).label);
        // Connecting is expected to store the camera's name in the app preferences under
        // last_camera_name, the key the camera screen test also reads.
        assertEquals(manager.getCameraInfo().getCameraName(),
                AppBase.getInstance().getPrefs().getString("last_camera_name", ""));
        assertTrue(manager.isConfigDownloaded());
    }

    @Test
    public void aCameraThatGivesNoNameIsSetUpAllTheSame() throws Exception {
        CameraManager manager = CameraManager.getInstance();
        // Swaps the manager's private cameraSdk field for a factory whose InfoApi reports a null
        // name. Connect, initialize and the config download are still expected to succeed without
        // a name.
        ReflectionHelpers.setField(manager, "cameraSdk", new MediaSourceFactory() {
            public InfoApi getInfoApi() {
                return new InfoApi() {
                    public String getCameraName() { return null; }
                };
            }
        });
        assertTrue(manager.connect());
        assertTrue(manager.initialize());
        assertTrue(manager.isConfigDownloaded());
        // Ends the session this test opened on the singleton manager, so later tests don't start
        // connected.
        manager.disconnect();
    }

    @Test
    public void formatsTheMemoryCard() throws Exception {
        probe(0);
        CameraManager.getInstance().initialize();
        // Puts a file on the card so formatting has something to remove. The camera is then
        // expected to report the card as present (1), and after a mode 1 probe the folder must be
        // empty.
        card.newFile("IMG_1.JPG");

        assertEquals(1, CameraManager.getInstance().getCameraControl().isSDCardExist());
        assertEquals(Arrays.asList(0, 1), probe(1));
        assertEquals(0, card.getRoot().list().length);
    }
}
