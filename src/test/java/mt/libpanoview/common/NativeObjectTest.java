/*
 * Checks that NativeObject.findSpsPpsRange returns the lengths of the parameter sets at a frame's
 * start: 8 and 7 here, and {0, 0} for a frame without an SPS.
 */
package mt.libpanoview.common;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeObjectTest {
    @Test
    public void findsSpsAndPpsLengthsAtTheFrameStart() {
        byte[] frame = {0, 0, 0, 1, 0x67, 0x42, (byte) 0x80, 0x1f, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c,
                0, 0, 0, 1, 0x65, (byte) 0x88, 0x10};
        assertArrayEquals(new int[] {8, 7}, NativeObject.getInstance().findSpsPpsRange(frame, frame.length));

        // a frame of the parameter sets alone: the PPS runs to its end
        byte[] setsOnly = Arrays.copyOf(frame, 15);
        assertArrayEquals(new int[] {8, 7}, NativeObject.getInstance().findSpsPpsRange(setsOnly, setsOnly.length));

        byte[] noSps = {0, 0, 1, 0x65, (byte) 0x88, 0, 0, 1, 0x67, 0x42};
        assertArrayEquals(new int[] {0, 0}, NativeObject.getInstance().findSpsPpsRange(noSps, noSps.length));
    }
}
