/*
 * Checks that a photo capture reaches a Handler as message codes while the relay's listeners are
 * registered, and that no further codes arrive once they are removed. The handler runs on the main
 * looper and appends each msg.what to a list, which the test compares in order.
 */
package app.camera.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.sdk.wificam.api.SimulatedCamera;

import com.talrenor.wificamera.Launcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventRelayTest {
    @Rule
    public TemporaryFolder card = new TemporaryFolder();

    @Test
    public void theCaptureEventsReachTheHandlerAsTheirCodes() throws Exception {
        System.setProperty("camera.storage", card.getRoot().getPath());
        CameraManager.getInstance().connect();
        CameraManager.getInstance().initialize();
        final List<Integer> codes = new ArrayList<>();
        // The anonymous Handler is bound to the main looper, so codes is only added to when that
        // looper runs its queue.
        EventRelay relay = new EventRelay(new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) { codes.add(msg.what); }
        });
        relay.registerMainListeners();
        // the stream group also listens for the disconnect
        relay.registerStreamListeners();

        // One capture yields exactly three codes, in this order: 4101, 4102, then 4100.
        // Launcher.until waits up to 3000 ms for the third.
        assertTrue(CameraManager.getInstance().getCameraControl().triggerCapturePhoto());
        Launcher.until(() -> codes.size() >= 3, 3000);
        assertEquals(Arrays.asList(4101, 4102, 4100), codes);

        relay.unregisterMainListeners();
        relay.unregisterStreamListeners();
        assertTrue(CameraManager.getInstance().getCameraControl().triggerCapturePhoto());
        // Event 74 is fired directly through SimulatedCamera. The sleep and the idle then run
        // anything already posted to the main looper, so a count still at 3 shows that no listener
        // remained.
        SimulatedCamera.fire(74, 0, 0);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, codes.size());
    }
}
